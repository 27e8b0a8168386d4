/*
 * Runs the WiFi inspector against the agent's real packet handler, with one WiFiThread per
 * datagram on a loopback socket. It is backed by a WiFiManager whose liveness check and kill only
 * read and edit its IP table. The test checks a registered address and expects working, then sends
 * a stray reply about another address and confirms the next check still says working. Finally it
 * kills the address and expects a later check to say suspended. The agent's IP table is the only
 * state both sides touch.
 */
package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.common.Preferences;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.wifi.WiFiManager;
import seltevo.billing.server.wifi.WiFiThread;
import seltevo.billing.server.wifi.common.IpInfo;
import seltevo.billing.server.wifi.common.WiFiPacket;
import seltevo.billing.server.wifi.common.WiFiUtil;

/**
 * The WiFi inspector against the agent's own packet handler (WiFiThread) over loopback; the
 * agent's registry is a WiFiManager without its iptables, scripts and RADIUS side.
 */
class WiFiConnectionInspectorTest {

    @Test
    void checkAndKillUseTheAgentProtocol() throws Exception {
        WiFiManager agent = new WiFiManager() {
            @Override
            public boolean isIpAlive(int ip, boolean checkRadius) {
                // An address counts as alive only while it is in the table, so the removal done by
                // kill is what flips the next check.
                return getInfo(ip) != null;
            }

            @Override
            public void kill(int ip) {
                getIpHash().remove(ip);
            }
        };
        int ip = WiFiUtil.getIp("192.168.0.10");
        // Registers the client before any request so that the first check finds it.
        agent.getIpHash().put(ip, new IpInfo(ip, System.currentTimeMillis(), "user1", "s1"));
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Handles each datagram in turn until the socket is closed by try-with-resources,
            // which makes receive throw and ends the loop.
            Thread responder = new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
                        socket.receive(in);
                        WiFiThread handler = new WiFiThread(agent);
                        handler.init(in.getAddress().getHostAddress(), in.getPort(), in.getData(), socket, "s3cret");
                        handler.run();
                    }
                } catch (IOException e) {
                    // socket closed
                }
            });
            // A daemon thread, so a receive still blocked cannot keep the JVM running.
            responder.setDaemon(true);
            responder.start();

            Preferences params = new Preferences();
            params.set("nas.inspector.wifi.host", "127.0.0.1");
            params.set("nas.inspector.wifi.port", String.valueOf(socket.getLocalPort()));
            DialUpSessionRealtime session = new DialUpSessionRealtime(true, false);
            // The dial-up NAS keeps the NAS-Port the agent sends, the client's address, as a signed int.
            session.setNasPort(String.valueOf(ip));
            NasConnection<DialUpSessionRealtime> con = new NasConnection<>(session, null, null, 1);
            // Starting as suspended makes the switch to working after the first check visible.
            con.setStatus(NasConnection.Status.suspended);
            WiFiConnectionInspector inspector = new WiFiConnectionInspector(null, InetAddress.getLoopbackAddress(),
                    "s3cret".getBytes(), Map.of(session.getNasPort(), con), params, null);

            inspector.sendCheckRequest(con);
            // The status is asserted without polling, so the check must finish its exchange before
            // sendCheckRequest returns.
            assertEquals(NasConnection.Status.working, con.getStatus());

            // a reply for another address that came after its request timed out is not this one's
            WiFiPacket late = new WiFiPacket();
            late.setSecret("s3cret");
            late.setType((byte) 5);
            late.add(WiFiUtil.getIp("192.168.0.99"), System.currentTimeMillis());
            byte[] data = late.serialize();
            // Sent straight to the inspector's own socket, so it arrives as an unrequested reply
            // about 192.168.0.99.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), inspector.socket.getLocalPort()));
            // Gives the stray packet time to arrive before the next request is made.
            Thread.sleep(100);
            inspector.sendCheckRequest(con);
            assertEquals(NasConnection.Status.working, con.getStatus());

            inspector.sendKillRequest(con);
            // The table is checked right away, so the agent must have handled the kill before
            // sendKillRequest returned.
            assertNull(agent.getInfo(ip));
            inspector.sendCheckRequest(con);
            assertEquals(NasConnection.Status.suspended, con.getStatus());
        }
    }
}
