/*
 * Checks the login limit checker against one money-limit row seeded for a single login.
 * canLoginComeIn compares the number of open sessions with the login's maximum.
 * limitServiceAndMoney cuts the asked amount and cost of service 7 down to what remains of the
 * limit, and substFromLimits lowers that remainder. The limit row is deleted in the finally block
 * by lid.
 */
package seltevo.billing.server.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.SetupTest;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.radius.RadiusSetup;

class LC_LimitCheckerTest {

    /**
     * Builds the parameter table for canLoginComeIn, holding the current time under the key time.
     */
    private static Hashtable<String, Object> now() {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("time", new GregorianCalendar());
        return params;
    }

    @Test
    void moneyLimitCutsServiceAndOpenSessionsCount() throws Exception {
        RadiusSetup setup = new RadiusSetup("radius");
        int lid = 900001;
        try (Connection con = setup.getDBConnectionFromPool()) {
            SetupTest.createSchema(con);
            LC_LimitChecker checker = new LC_LimitChecker(setup);
            // money limit 10.00 a month on service 7
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO user_login_limit_" + setup.getModuleId()
                    + " (lid, type_con, param1, param2, sid) VALUES (?, 4, '1000', '0', '7')")) {
                ps.setInt(1, lid);
                ps.executeUpdate();
            }
            try {
                // getMaxSession is overridden to 1: with 0 sessions open the login passes (null),
                // and with 1 already open it is refused with code 21.
                Login login = new Login() {
                    @Override
                    public int getMaxSession() {
                        return 1;
                    }
                };
                login.setId(lid);
                assertNull(checker.canLoginComeIn(con, login, 0, now()));
                assertEquals(21, checker.canLoginComeIn(con, login, 1, now()).getCode());
                assertTrue(checker.hasConditions(lid));

                Calendar hour = new GregorianCalendar(2024, 0, 10, 10, 0);
                // Asked for 100 units costing 25.00 at 0.25 each: the 10.00 limit allows 10.00 /
                // 0.25 = 40 units and 10.00 of money.
                assertEquals(Arrays.asList(40L, 10f), checker.limitServiceAndMoney(lid, 7, 100L, 25f, hour, 0.25f));
                // Service 8 has no limit row, so both values come back null.
                assertEquals(Arrays.asList(null, null), checker.limitServiceAndMoney(lid, 8, 100L, 25f, hour, 0.25f));
                // Subtracting 8 units and 2.00 leaves 8.00, so the next request for 100 units is
                // cut to 8.00 / 0.25 = 32 units.
                checker.substFromLimits(lid, 7, hour, 8, 2f);
                assertEquals(Arrays.asList(32L, 8f), checker.limitServiceAndMoney(lid, 7, 100L, 25f, hour, 0.25f));
                assertEquals(Arrays.asList(15L, 15 * 0.3f), checker.limitServiceAndMoney(lid, 7, 15L, 15 * 0.3f, hour, 0.3f));  // within the rest: kept as asked
            } finally {
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM user_login_limit_" + setup.getModuleId() + " WHERE lid=?")) {
                    ps.setInt(1, lid);
                    ps.executeUpdate();
                }
            }
        }
    }
}
