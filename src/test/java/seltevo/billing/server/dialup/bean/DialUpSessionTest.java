/*
 * Checks that a dial-up session of module 91 starting on 31 January 2025 gets monthly table names
 * made of the module id and the year-month 202501, and that initTables creates those tables or
 * keeps them if they already exist. It then writes to two of the tables the way the session does:
 * a positional insert into login_account and an upsert into session_detail. The finally block
 * drops every table the test may leave behind, including calculate_period_91, so that a failed
 * assertion does not disturb the next run.
 */
package seltevo.billing.server.dialup.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.server.radius.RadiusSetup;

public class DialUpSessionTest {

    @Test
    void monthlyTablesOfStartMonth() throws Exception {
        RadiusSetup setup = new RadiusSetup("radius");
        DialUpSession session = new DialUpSession();
        session.setMid(91);
        // GregorianCalendar counts months from 0, so month 0 is January, and 23:59 on the 31st is
        // the last minute of that month; the expected suffix is therefore still 202501 and not
        // 202502.
        session.setStartTime(new GregorianCalendar(2025, 0, 31, 23, 59));
        try (Connection con = setup.getDBConnectionFromPool(); Statement st = con.createStatement()) {
            try {
                session.initTables(setup, con);
                assertTrue(ServerUtils.tableExists(con, "log_session_91_202501"));
                assertEquals("session_detail_91_202501", session.sessionDetailTableName);
                assertEquals("session_account_91_202501", session.sessionAccountTableName);
                assertEquals("login_account_91_202501", session.loginAccountTableName);
                assertEquals("session_net_91_202501", session.sessionNetTableName);

                // the dial-up session inserts login_account without a column list
                st.executeUpdate("INSERT INTO login_account_91_202501 VALUES (31, 23, 5, 7, 100, 1.5)");
                // The columns are selected by name, so the check below confirms that the
                // positional VALUES list lines up with dm, hh, lid, sid, amount and sum in that
                // order.
                ResultSet rs = st.executeQuery("SELECT dm, hh, lid, sid, amount, sum FROM login_account_91_202501");
                rs.next();
                // The sum 1.5 comes back as 1.50000, which shows the column keeps five decimal
                // places; joining all six values into one string checks them in a single
                // assertion.
                assertEquals("31 23 5 7 100 1.50000", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " "
                    + rs.getString(4) + " " + rs.getString(5) + " " + rs.getString(6));
                // and upserts session_detail per (session_id, sid, dtime)
                for (int i = 0; i < 2; i++) {
                    st.executeUpdate("INSERT INTO session_detail_91_202501 (session_id, sid, cid, dtime, amount)"
                        + " VALUES (1, 7, 9, '2025-01-31 23:00:00', 10) ON DUPLICATE KEY UPDATE amount=amount+10");
                }
                rs = st.executeQuery("SELECT COUNT(*), SUM(amount) FROM session_detail_91_202501");
                rs.next();
                // One row with amount 20 (10 from the first insert plus 10 from the duplicate-key
                // update) proves that (session_id, sid, dtime) is a unique key of the table.
                assertEquals("1 20", rs.getString(1) + " " + rs.getString(2));
                session.initTables(setup, con);                      // existing tables are kept
                // Still one row after the second initTables, so the row inserted above survived
                // the call.
                rs = st.executeQuery("SELECT COUNT(*) FROM session_detail_91_202501");
                rs.next();
                assertEquals(1, rs.getInt(1));
            } finally {
                st.executeUpdate("DROP TABLE IF EXISTS log_session_91_202501, session_detail_91_202501, session_account_91_202501,"
                    + " login_account_91_202501, session_net_91_202501, calculate_period_91");
            }
        }
    }
}
