package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.common.Preferences;

/**
 * The Cisco inspector against a loopback SNMP v1 agent that echoes each request as the response,
 * optionally with error-status noSuchName.
 */
class SNMPNasConnectionCheckObserverTest {

    @Test
    void checkSwitchesStatusByAnswerAndKillSendsSet() throws Exception {
        try (DatagramSocket agent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            agent.setSoTimeout(3000);
            Preferences params = new Preferences();
            params.set("nas.inspector.snmp.port", String.valueOf(agent.getLocalPort()));
            params.set("nas.inspector.snmp.community", "priv");
            params.set("nas.inspector.snmp.check.oid", "1.3.6.1.4.1.9.9.150.1.1.3.1.2");
            params.set("nas.inspector.snmp.kill.oid", "1.3.6.1.4.1.9.9.150.1.1.3.1.5");
            // Acct-Session-Id "1A" is row 26 in hex mode.
            NasConnection<TestNasSession> con = new NasConnection<>(new TestNasSession("user1", "1A", "7", 0), null, null, 1);
            con.setStatus(NasConnection.Status.working);
            SNMPNasConnectionInspectorCisco inspector = new SNMPNasConnectionInspectorCisco(null,
                    InetAddress.getLoopbackAddress(), new byte[0], Map.of("7", con), params, null);
            try {
                inspector.sendCheckRequest(con);
                byte[] request = answer(agent, 2);
                assertTrue(new String(request, "ISO-8859-1").contains("priv"));
                // the OID ends with the row 26, followed by the NULL value of a GET
                assertArrayEquals(new byte[] { 26, 5, 0 }, Arrays.copyOfRange(request, request.length - 3, request.length));
                awaitStatus(con, NasConnection.Status.suspended);

                inspector.sendCheckRequest(con);
                answer(agent, 0);
                awaitStatus(con, NasConnection.Status.working);

                inspector.sendKillRequest(con);
                request = answer(agent, 0);
                assertEquals((byte) 0xA3, request[7 + request[6]]);
                // row 26 set to INTEGER 1
                assertArrayEquals(new byte[] { 26, 2, 1, 1 }, Arrays.copyOfRange(request, request.length - 4, request.length));
            } finally {
                inspector.preDestroy();
            }
        }
    }

    /**
     * Receives one request and sends it back as a GetResponse with the given error-status.
     * Layout (short lengths): 30 L 02 01 ver 04 cl community, pdu tag, L, 02 rl reqid, 02 01 err ...
     */
    private static byte[] answer(DatagramSocket agent, int errorStatus) throws Exception {
        DatagramPacket in = new DatagramPacket(new byte[1500], 1500);
        agent.receive(in);
        byte[] request = Arrays.copyOf(in.getData(), in.getLength());
        byte[] response = request.clone();
        int pdu = 7 + request[6];
        response[pdu] = (byte) 0xA2;
        response[pdu + 4 + request[pdu + 3] + 2] = (byte) errorStatus;
        agent.send(new DatagramPacket(response, response.length, in.getSocketAddress()));
        return request;
    }

    private static void awaitStatus(NasConnection<?> con, NasConnection.Status status) throws InterruptedException {
        for (int i = 0; i < 300 && con.getStatus() != status; i++) {
            Thread.sleep(10);
        }
        assertEquals(status, con.getStatus());
    }
}
