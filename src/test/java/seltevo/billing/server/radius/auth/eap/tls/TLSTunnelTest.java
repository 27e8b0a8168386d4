/*
 * Runs the server-side TLS tunnel against a Bouncy Castle client protocol in memory, carrying
 * records between them by hand the way an EAP exchange would. Before any test, keytool builds one
 * keystore in a temporary folder, and its path and password go into the shared Preferences that
 * each tunnel Context reads. round() feeds client bytes to the tunnel and returns the server's
 * records, while output() drains the client's pending records. The tests alternate these two
 * helpers to step through the handshake, application data in both directions, exported keys and
 * refusals.
 */
package seltevo.billing.server.radius.auth.eap.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;

import javax.net.ssl.SSLException;

import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ServerOnlyTlsAuthentication;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.seltevo.common.Preferences;
import seltevo.billing.server.radius.auth.eap.tls.AbstractTLSTunnel.HandshakeStatus;

public class TLSTunnelTest {
    @TempDir
    static Path dir;
    /**
     * Filled once in keystore(); failures() passes a fresh empty Preferences instead to get the
     * case with no keystore.
     */
    static Preferences setup = new Preferences();

    @BeforeAll
    static void keystore() throws Exception {
        setup.set("eap.tls.keystore", keystore(dir).toString());
        // Must match the -storepass given to keytool in keystore(<path>).
        setup.set("eap.tls.keystore.password", "secret");
    }

    /** A PKCS12 keystore in the folder with an RSA key and its self-signed certificate, password "secret". */
    public static Path keystore(Path dir) throws Exception {
        Path ks = dir.resolve("eap.p12");
        // keytool is taken from the running JDK's java.home, so nothing depends on PATH; inheritIO
        // makes its output appear in the test log.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "eap", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=radius", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "secret").inheritIO().start();
        // A non-zero keytool exit fails here, before a missing file could be configured.
        assertEquals(0, p.waitFor());
        return ks;
    }

    /** Client with BC's RFC 5705 exporter (no context = client.random || server.random). */
    public static class Client extends DefaultTlsClient {
        /**
         * Stays null until the handshake completes.
         */
        public byte[] key;

        public Client() {
            super(new BcTlsCrypto(new SecureRandom()));
        }

        @Override
        public TlsAuthentication getAuthentication() {
            // notifyServerCertificate is empty, so the self-signed certificate from keystore()
            // does not stop the handshake.
            return new ServerOnlyTlsAuthentication() {
                @Override
                public void notifyServerCertificate(TlsServerCertificate certificate) {
                }
            };
        }

        @Override
        public void notifyHandshakeComplete() throws IOException {
            key = context.exportKeyingMaterial("client EAP encryption", null, 128);
        }
    }

    /** One EAP round as EAPTLSAuthenticator does it: client data in, server records out. */
    static byte[] round(TLSTunnel tunnel, byte[] in) throws SSLException {
        tunnel.putInputPacket(in);
        tunnel.putPacketBuffer(tunnel.getPacketInputBuffer());
        return tunnel.getPacketOutputBuffer();
    }

    static byte[] output(TlsClientProtocol client) {
        // The array is sized from getAvailableOutputBytes(), so a single read drains everything
        // and nothing pending yields an empty array.
        byte[] b = new byte[client.getAvailableOutputBytes()];
        client.readOutput(b, 0, b.length);
        return b;
    }

    @Test
    void handshakeDataAndKeys() throws Exception {
        TLSTunnel tunnel = new TLSTunnel.Context(setup, null, false).createTunnel();
        Client c = new Client();
        TlsClientProtocol client = new TlsClientProtocol();
        // connect() queues the client's first flight in its output buffer; output() then picks it
        // up.
        client.connect(c);
        // The status is none until the tunnel has seen input.
        assertEquals(HandshakeStatus.none, tunnel.handshake());
        client.offerInput(round(tunnel, output(client)));
        // After the first round the handshake is still handshaking; the second round completes it.
        assertEquals(HandshakeStatus.handshaking, tunnel.handshake());
        client.offerInput(round(tunnel, output(client)));
        assertEquals(HandshakeStatus.established, tunnel.handshake());
        assertTrue(client.isConnected());

        // Outgoing application data needs no client input, so the encrypted records are read
        // straight from the packet output without a round.
        tunnel.putAppBuffer("to client".getBytes(StandardCharsets.US_ASCII));
        client.offerInput(tunnel.getPacketOutputBuffer());
        byte[] b = new byte[client.getAvailableInputBytes()];
        client.readInput(b, 0, b.length);
        assertEquals("to client", new String(b, StandardCharsets.US_ASCII));
        client.writeApplicationData("to server".getBytes(StandardCharsets.US_ASCII), 0, 9);
        // Decrypted client data is not echoed; it waits in getAppBuffer().
        assertEquals(0, round(tunnel, output(client)).length);
        assertEquals("to server", new String(tunnel.getAppBuffer(), StandardCharsets.US_ASCII));

        assertEquals(128, tunnel.getKeyMaterial().length);
        assertArrayEquals(c.key, tunnel.getKeyMaterial());
    }

    @Test
    void failures() throws Exception {
        // no keystore: the context is built, the tunnel is refused (EAPSession's "EAP is not enabled")
        TLSTunnel.Context off = new TLSTunnel.Context(new Preferences(), null, false);
        // The Context is still built without a keystore; the refusal comes only from
        // createTunnel().
        assertThrows(IllegalStateException.class, off::createTunnel);

        // a fatal access_denied alert from the client (EAPTLSAuthenticator looks at the message end)
        TLSTunnel tunnel = new TLSTunnel.Context(setup, null, false).createTunnel();
        TlsClientProtocol client = new TlsClientProtocol();
        client.connect(new Client());
        // The server's reply is dropped, so the client never continues and the next record is the
        // hand-built one.
        round(tunnel, output(client));
        // The hand-built record stands in for the client's second flight, and the exception's
        // message ends with the alert name.
        SSLException e = assertThrows(SSLException.class, () -> round(tunnel, new byte[] { 21, 3, 3, 0, 2, 2, 49 }));
        assertTrue(e.getMessage().endsWith("access_denied"), e.getMessage());
        // After the fatal alert the status reads closed.
        assertEquals(HandshakeStatus.closed, tunnel.handshake());
    }
}
