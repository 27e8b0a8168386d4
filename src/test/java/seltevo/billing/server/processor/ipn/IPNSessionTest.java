/*
 * Checks that the script NAS inspector puts an IPN session's login, session id and port, together
 * with the NAS id, into its configured shell commands. The check command is a test expression that
 * succeeds only for ipn1/A1/12/nas1. The connection therefore stays working while the session id
 * is A1 and becomes suspended once it changes to B2. The kill command touches a file named from
 * the same values, and the test polls for that file.
 */
package seltevo.billing.server.processor.ipn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.seltevo.bgbilling.kernel.network.radius.inspectors.ScriptNasConnectionInspector;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;

class IPNSessionTest {

    /** The script inspector of a NAS "nas1", its check and kill called by the test. */
    private static class Inspector extends ScriptNasConnectionInspector {

        /**
         * The raw ConcurrentHashMap handed to the Nas constructor needs these suppressions.
         */
        @SuppressWarnings({ "rawtypes", "unchecked" })
        Inspector(ParameterMap params) {
            super(null, InetAddress.getLoopbackAddress(), new byte[0], Map.of(), params, null);
            // The Nas is built after the super call, with this inspector and the name nas1, which
            // the check command expects in place of NAS_ID.
            nas = new Nas(new Preferences(), null, 1, null, InetAddress.getLoopbackAddress(), "nas1", 0, params, new byte[0],
                new ConcurrentHashMap(), null, this);
        }

        /**
         * These two methods give the test direct calls to sendCheckRequest and sendKillRequest.
         */
        void check(NasConnection<?> con) {
            sendCheckRequest(con);
        }

        void killNow(NasConnection<?> con) {
            sendKillRequest(con);
        }
    }

    @Test
    void theNasScriptsCheckAndKillAnIpnSessionByItsLoginSessionAndPort(@TempDir Path dir) throws Exception {
        IPNSession session = new IPNSession("ipn1");
        session.setNasPort("12");
        session.setAcctSessionID("A1");
        Preferences params = new Preferences();
        params.set("nas.inspector.check.command", "test ${USER_LOGIN}/${USER_SESSION}/${USER_PORT}/${NAS_ID} = ipn1/A1/12/nas1");
        params.set("nas.inspector.kill.command", "touch " + dir + "/${USER_LOGIN}-${USER_SESSION}-${USER_PORT}");
        Inspector inspector = new Inspector(params);
        NasConnection<IPNSession> con = new NasConnection<IPNSession>(session, null, null, 1);

        // With session A1 the test expression holds, and the status stays working.
        inspector.check(con);
        assertEquals(NasConnection.Status.working, con.getStatus());
        session.setAcctSessionID("B2");
        inspector.check(con);
        assertEquals(NasConnection.Status.suspended, con.getStatus());

        inspector.killNow(con);
        Path killed = dir.resolve("ipn1-B2-12");
        // The file is polled for up to 50 × 100 ms = 5 s, since it may appear only after killNow
        // has returned.
        for (int i = 0; i < 50 && !Files.exists(killed); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(killed));
    }
}
