/*
 * Checks VoiceIpSessionRealtime against directions, costs and a tariff seeded under module 9108.
 * checkRest decides how many seconds a call may last, or which error code stops it. createSession
 * logs a call into the monthly log table and adds its rounded seconds to the zone traffic cache.
 * seed runs once and uses a single shared connection; every contract it creates is recorded so
 * that clean can delete it together with the seeded rows and the March 2024 log table before
 * closing the connection. call builds a session at START the way each test needs it.
 */
package seltevo.billing.server.processor.voiceip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.SetupTest;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.tariff.TariffTreeSet;

/** checkRest and createSession on directions, zones and prices stored in the database (module MID). */
class VoiceIpSessionRealtimeTest {

    /**
     * The module id under which all directions and costs are stored; clean deletes them by this
     * id.
     */
    private static final int MID = 9108;
    /**
     * Month 2 is March, so every call starts on 10 March 2024 at 10:00 and is logged into the
     * table with suffix 202403.
     */
    private static final Calendar START = new GregorianCalendar(2024, 2, 10, 10, 0);

    private static RadiusSetup setup;
    private static Connection con;
    private static int tree;
    /** contracts: 15.00 above the limit, 1.00 above it, no tariff */
    private static int rich, poor, none;
    private static final List<Integer> contracts = new ArrayList<Integer>();

    /**
     * Returns the first generated key, or 0 when none comes back.
     */
    private static int insert(String sql, Object... values) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            ResultSet rs = ps.getGeneratedKeys();
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    private static void exec(String sql, Object... values) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Creates a contract whose closesumma is its limit, then optionally adds a payment on
     * 2024-03-01 and the seeded tariff tree valid from 2024-01-01.
     */
    private static int contract(String limit, String payment, boolean tariff) throws Exception {
        int cid = insert("INSERT INTO contract (title, date1, closesumma) VALUES ('voip-test', '2024-01-01', ?)", limit);
        contracts.add(cid);
        if (payment != null) {
            insert("INSERT INTO payment (cid, dt, pt, summa) VALUES (?, '2024-03-01', 1, ?)", cid, payment);
        }
        if (tariff) {
            insert("INSERT INTO contract_tariff (cid, tree_id, date1) VALUES (?, ?, '2024-01-01')", cid, tree);
        }
        return cid;
    }

    @BeforeAll
    static void seed() throws Exception {
        setup = new RadiusSetup("radius");
        con = setup.getDBConnectionFromPool();
        SetupTest.createSchema(con);
        // Prefix 7 maps to direction 2, zone 2, and prefix 7495 to direction 1, zone 1; the tests
        // show that a 7495 number takes the longer prefix even though it also matches 7.
        insert("INSERT INTO voice_dest (mid, prefix, dest, zone) VALUES (?, '7', 2, 2), (?, '7495', 1, 1)", MID, MID);
        // Direction 1 costs 1.20 a minute and direction 2 costs 6.00.
        insert("INSERT INTO voice_cost (mid, dest, cost) VALUES (?, 1, 1.2), (?, 2, 6)", MID, MID);
        tree = insert("INSERT INTO tariff_tree (title, changed) VALUES ('voip-test', '2024-01-01 00:00:00')");
        // Only service 1 is priced in this tree, which is why service 2 gets error code 11;
        // quantum=60 rounds the allowed time down to whole minutes.
        insert("INSERT INTO tariff_node (tree_id, type, sid, params) VALUES (?, 'voice', 1, 'price=3 quantum=60 auth=1')", tree);
        // Payment 10 against a limit of −5 leaves 10 − (−5) = 15.00 above the limit; poor has 1 −
        // 0 = 1.00.
        rich = contract("-5", "10", true);
        poor = contract("0", "1", true);
        none = contract("0", "10", false);
    }

    @AfterAll
    static void clean() throws Exception {
        exec("DELETE FROM voice_dest WHERE mid=?", MID);
        exec("DELETE FROM voice_cost WHERE mid=?", MID);
        exec("DELETE FROM tariff_node WHERE tree_id=?", tree);
        exec("DELETE FROM tariff_tree WHERE id=?", tree);
        for (int cid : contracts) {
            exec("DELETE FROM contract_tariff WHERE cid=?", cid);
            exec("DELETE FROM payment WHERE cid=?", cid);
            exec("DELETE FROM contract_balance WHERE cid=?", cid);
            exec("DELETE FROM contract WHERE id=?", cid);
        }
        try (Statement st = con.createStatement()) {
            st.executeUpdate("DROP TABLE IF EXISTS log_session_" + MID + "_202403");
        }
        con.close();
    }

    /**
     * The contract is loaded with its tariff trees as of START, and the login id equals the
     * contract id, which the log row later shows as lid.
     */
    private static VoiceIpSessionRealtime call(int cid, int sid, String phone) {
        Contract contract = new ContractManager(con).getContractByID(cid);
        contract.setTts(TariffTreeSet.load(con, cid, START));
        Login login = new Login();
        login.setId(cid);
        VoiceIpSessionRealtime call = new VoiceIpSessionRealtime();
        call.setMid(MID);
        call.setContract(contract);
        call.setLogin(login);
        call.setStartTime(START);
        call.setServiceId(sid);
        call.setOpponentStation(phone);
        return call;
    }

    /** {error code, allowed seconds, dest, zone} */
    private static List<Number> checkRest(int cid, int sid, String phone) {
        // The four values are returned in the order {error code, allowed seconds, dest, zone}, as
        // the tests expect them.
        VoiceIpSessionRealtime call = call(cid, sid, phone);
        int code = call.checkRest(con, 3600);
        return List.of(code, call.getMaxSessionTime(), call.getDestCode(), call.getZoneCode());
    }

    @Test
    void restFollowsTheDestinationPriceRoundedDownToTheQuantumOrGivesTheErrorCode() {
        // 15.00 at 1.20 a minute: 750 s, 720 in whole minutes; at 6.00: 150 s, 120
        assertEquals(List.of(0, 720, 1, 1), checkRest(rich, 1, "74951234567"));
        assertEquals(List.of(0, 120, 2, 2), checkRest(rich, 1, "79161234567"));
        // 1.00 at 1.20 a minute is 50 s, less than a minute
        assertEquals(15, checkRest(poor, 1, "74951234567").get(0));
        // a number of no direction, a service without price, a contract without tariff
        assertEquals(40, checkRest(rich, 1, "88001234567").get(0));
        assertEquals(11, checkRest(rich, 2, "74951234567").get(0));
        assertEquals(3, checkRest(none, 1, "74951234567").get(0));
    }

    @Test
    void createSessionLogsTheCallAndAddsItsSecondsToTheZone() throws Exception {
        VoiceIpSessionRealtime call = call(rich, 1, "79161234567");
        assertEquals(0, call.checkRest(con, 3600));
        call.setNasID(3);
        call.setCallType(1);
        call.setH323ID("conf-1");
        call.setToNumber("79161234567");
        call.setRequestLogRecordId(77);
        call.setSessionTime(100);
        // 100 seconds were talked and rounded to 120; the rounded figure is what prices the call
        // and what the zone counter grows by.
        call.setRoundSessionTime(120);
        call.setDisconnectCause("10");
        long zoneBefore = call.getItemZoneTrafficCache().getZoneTraffic(rich, 2);
        // Called first so that the monthly log table exists before createSession inserts into it.
        call.initTable(setup, con);
        call.createSession(con);

        try (PreparedStatement ps = con.prepareStatement("SELECT lid, nas_id, type, h323_id, session_start, session_time, dest_code, min_cost,"
                    + " session_cost, sid, from_number, to_number, lr, cid, dc, round_session_time, zone FROM log_session_" + MID
                    + "_202403 WHERE id=?")) {
            ps.setInt(1, call.getLogRecordId());
            ResultSet rs = ps.executeQuery();
            rs.next();
            // The session cost of 12.00 is two 60-second quanta at 6.00 for the 120 rounded
            // seconds; from_number holds "-" because no caller number was set.
            assertEquals(List.of(rich, 3, 1, "conf-1", "2024-03-10 10:00:00.0", 100, 2, "6.00000", "12.00000", 1, "-",
                "79161234567", 77, rich, "10", 120, 2),
                List.of(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getString(4), rs.getTimestamp(5).toString(), rs.getInt(6),
                    rs.getInt(7), rs.getString(8), rs.getString(9), rs.getInt(10), rs.getString(11), rs.getString(12),
                    rs.getInt(13), rs.getInt(14), rs.getString(15), rs.getInt(16), rs.getInt(17)));
        }
        assertEquals(zoneBefore + 120, call.getItemZoneTrafficCache().getZoneTraffic(rich, 2));
    }

    @Test
    void createSessionClosesItsStatementAndThrowsWhenTheInsertFails() throws Exception {
        List<Statement> statements = new ArrayList<Statement>();
        // Wraps the connection so that every statement created through it is collected for the
        // closing checks below.
        Connection watched = SetupTest.recording(con, statements);
        VoiceIpSessionRealtime call = call(rich, 1, "79161234567");
        assertEquals(0, call.checkRest(con, 3600));
        call.setRoundSessionTime(60);
        call.initTable(setup, con);
        long zoneBefore = call.getItemZoneTrafficCache().getZoneTraffic(rich, 2);
        // The first call succeeds and adds its 60 rounded seconds to zone 2.
        call.createSession(watched);
        call.setToNumber("7916123456779161234567791612345677916123456779161234567");   // longer than to_number's 50
        assertThrows(SQLException.class, () -> call.createSession(watched));
        // Only the successful call's 60 seconds were added; the failed insert left the zone
        // counter unchanged.
        assertEquals(zoneBefore + 60, call.getItemZoneTrafficCache().getZoneTraffic(rich, 2));
        assertEquals(3, statements.size());   // two inserts and the last id's query
        for (Statement st : statements) {
            assertTrue(st.isClosed());
        }
    }
}
