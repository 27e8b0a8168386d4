/*
 * Drives the disconnect inspector against a loopback UDP socket that plays the NAS. A kill request
 * is sent, decoded, and its authenticator recomputed. A signed NAK is then returned, and the idle
 * pass must report the connection to the listener as not killed. The fake NAS, the inspector and
 * the listener all handle one connection object, which the last assertion compares by identity.
 */
package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionListener;
import ru.seltevo.common.Preferences;
import seltevo.billing.server.admin.errorlog.AlarmSender;

class PodNasConnectionInspectorTest {

    /**
     * Used by the inspector to sign and by md5 to check both authenticators, so the two must be
     * the same bytes.
     */
    private static final byte[] SECRET = "s3cret".getBytes();

    @Test
    void disconnectRequestIsSignedAndNakFiresNotKilled() throws Exception {
        // Port 0 lets the system choose a free port, and nas.inspector.pod.port then points the
        // inspector's requests at this socket.
        try (DatagramSocket nas = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // With this timeout, receive fails after three seconds instead of hanging if no
            // request arrives.
            nas.setSoTimeout(3000);
            Preferences params = new Preferences();
            params.set("nas.inspector.pod.port", String.valueOf(nas.getLocalPort()));

            // The kill flag is set by NasConnection.kill(Nas), which needs a whole NAS.
            NasConnection<TestNasSession> con = new NasConnection<TestNasSession>(
                    new TestNasSession("user1", "ABC123", "7", 0x0A000001L), null, null, 1) {
                // Returning true here makes the connection count as still awaiting its kill when
                // the NAK is handled.
                @Override
                public boolean isKill() {
                    return true;
                }
            };
            PodNasConnectionInspector inspector = new PodNasConnectionInspector(null, InetAddress.getLoopbackAddress(),
                    SECRET, Map.of("7", con), params, null);
            AtomicReference<NasConnection<?>> notKilled = new AtomicReference<>();
            inspector.addListener(new NasConnectionListener() {
                @Override
                public void notKilled(NasConnection<?> c) {
                    notKilled.set(c);
                }

                @Override
                public void notModified(NasConnection<?> c) {
                }
            });

            // The returned value is the RADIUS identifier, and it is later compared with the
            // received packet's identifier byte.
            long id = inspector.sendKillRequest(con);
            // a resend keeps the identifier
            assertEquals(id, inspector.sendKillRequest(con));

            DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
            nas.receive(in);
            byte[] data = Arrays.copyOf(in.getData(), in.getLength());
            RadiusPacket request = RadiusPacket.parse(ByteBuffer.wrap(data));
            assertEquals(RadiusPacket.DISCONNECT_REQUEST, request.getCode());
            // The identifier is a signed byte, so masking with 0xFF maps it to 0..255 before
            // comparing; for example, byte -1 becomes 255.
            assertEquals(id, request.identifier & 0xFF);
            // Bytes 2 and 3 hold the packet length big-endian, so 0x00 0x3C reads as 60, and it
            // must equal the datagram size.
            assertEquals(data.length, ((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
            // Attribute types 1, 44, 5 and 8 carry the login, session id, port and address that
            // TestNasSession supplies.
            assertEquals("user1", request.getStringAttribute(-1, 1, null));
            assertEquals("ABC123", request.getStringAttribute(-1, 44, null));
            assertEquals(7, request.getIntAttribute(-1, 5, null));
            assertEquals(0x0A000001, request.getIntAttribute(-1, 8, null));
            // RFC 5176: Request Authenticator = MD5(packet with 16 zero bytes in its place + secret)
            byte[] unsigned = data.clone();
            Arrays.fill(unsigned, 4, 20, (byte) 0);
            assertArrayEquals(md5(unsigned, SECRET), Arrays.copyOfRange(data, 4, 20));

            // The NAK is a bare 20-byte header: the NAK code, the request's identifier, length 20
            // in byte 3, and an authenticator.
            byte[] nak = new byte[20];
            nak[0] = RadiusPacket.DISCONNECT_NAK;
            nak[1] = data[1];
            nak[3] = 20;
            // The reply is first hashed with the request authenticator in bytes 4..19, and the
            // digest then overwrites those bytes, giving the signed response.
            System.arraycopy(data, 4, nak, 4, 16);
            System.arraycopy(md5(nak, SECRET), 0, nak, 4, 16);
            nas.send(new DatagramPacket(nak, nak.length, in.getSocketAddress()));

            // The alarm listener of the base class would look up the NAS, which this test has not.
            AlarmSender.needAlarmSend("radius.dialup.error.session.drop", System.currentTimeMillis(), 0);
            // Once onIdle returns, the NAK must already have reached the listener, since the check
            // below does not wait.
            inspector.onIdle();
            assertSame(con, notKilled.get());
        }
    }

    /**
     * Digest of the data followed by the secret, the order both authenticators use here.
     */
    private static byte[] md5(byte[] data, byte[] secret) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(data);
        return md5.digest(secret);
    }
}
