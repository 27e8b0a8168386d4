/*
 * Loads a RADIUS login row inserted under module 91 and checks Login.load by alias and
 * Login.loadByCid. Loading returns a DialUpLogin with the row's values, returns null for an
 * unknown alias, another module or another contract, and gives a status that turns false once
 * date2 has passed. The finally block deletes every row of module 91.
 */
package seltevo.billing.server.call.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.SetupTest;
import seltevo.billing.server.dialup.bean.DialUpLogin;
import seltevo.billing.server.radius.RadiusSetup;

public class LoginTest {

    @Test
    void loadByNameAndByContract() throws Exception {
        RadiusSetup setup = new RadiusSetup("radius");
        try (Connection con = setup.getDBConnectionFromPool(); Statement st = con.createStatement()) {
            SetupTest.createSchema(con);
            try {
                // The login column holds 17 and login_alias holds the name looked up. A status of
                // 0 is read back below as an active login.
                st.executeUpdate("INSERT INTO login (mid, cid, login, login_alias, pswd, status, max_session)"
                    + " VALUES (91, 9001, 17, 'login-test', 'secret', 0, 2)");
                Login login = Login.load(con, 91, "login-test");
                assertTrue(login instanceof DialUpLogin);          // the dial-up session casts to it
                assertEquals(9001, login.getCid());
                assertEquals(17, login.getLogin());
                assertEquals("secret", login.getPswd());
                assertEquals(2, login.getMaxSession());
                assertTrue(login.getStatus());
                assertEquals(login.getId(), Login.loadByCid(con, 91, 9001).getId());

                assertNull(Login.load(con, 91, "absent"));
                assertNull(Login.load(con, 92, "login-test"));     // another module
                assertNull(Login.loadByCid(con, 91, 9002));

                // Setting date2 to one day ago (86400000 ms) ends the period, so getStatus becomes
                // false even though the status column is unchanged.
                login.setDate2(new Date(System.currentTimeMillis() - 86400000L));
                assertFalse(login.getStatus());                   // period over
            } finally {
                st.executeUpdate("DELETE FROM login WHERE mid=91");
            }
        }
    }
}
