/*
 * Runs the server side of an EAP TLS tunnel on BouncyCastle's TlsServerProtocol in non-blocking
 * mode: a Context loads the keystore once and hands out tunnels, and each tunnel owns its own
 * protocol and inner Server. Client bytes enter through putPacketBuffer. The protocol's pending
 * records are drained by getPacketOutputBuffer and decrypted application data by getAppBuffer.
 * handshake() derives the state from the protocol flags and whether any input has arrived. When
 * the handshake completes, the Server callback stores the EAP key material on the enclosing
 * tunnel, and getKeyMaterial returns it.
 */
package seltevo.billing.server.radius.auth.eap.tls;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Collections;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SecurityParameters;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsFatalAlertReceived;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.Arrays;

import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * TLS server tunnel on BouncyCastle's non-blocking TlsServerProtocol: TLS 1.0 to 1.2 (the EAP key
 * derivation below is defined for these) with the RSA key and certificate chain of a keystore.
 */
public class TLSTunnel extends AbstractTLSTunnel {

    /**
     * Server key and certificate, shared by all tunnels. Settings: eap.tls.keystore (file path;
     * unset = EAP off), eap.tls.keystore.password (also the key password), eap.tls.keystore.type
     * (PKCS12 or JKS, default PKCS12). The first key entry is used; the key must be RSA.
     */
    public static class Context {
        /**
         * Every tunnel made from this Context shares this one crypto instance and its
         * SecureRandom, because each Server is built on ctx.crypto.
         */
        private final BcTlsCrypto crypto = new BcTlsCrypto(new SecureRandom());
        private final AsymmetricKeyParameter key;
        private final Certificate certificate;

        /**
         * @param tms
         *            would check client certificates, which are not requested
         * @param needClientAuth
         *            true is not supported
         */
        public Context(Preferences setup, TrustManager[] tms, boolean needClientAuth) {
            // This check runs before the keystore is read, so no Context is ever built that asks
            // for client authentication.
            if (needClientAuth)
                throw new UnsupportedOperationException("client certificates are not supported");
            String path = setup.get("eap.tls.keystore", null);
            // A missing or blank path still creates the Context, with a null key and certificate;
            // createTunnel then refuses to make tunnels.
            if (Utils.isBlankString(path)) {
                key = null;
                certificate = null;
                return;
            }
            // The same password opens the keystore here and the private key entry at ks.getKey
            // below.
            char[] password = setup.get("eap.tls.keystore.password", "").toCharArray();
            try (InputStream in = new FileInputStream(path)) {
                KeyStore ks = KeyStore.getInstance(setup.get("eap.tls.keystore.type", "PKCS12"));
                ks.load(in, password);
                // Keeps the first alias, in the keystore's enumeration order, that holds a key
                // entry; later key entries are skipped because alias is no longer null.
                String alias = null;
                for (String a : Collections.list(ks.aliases()))
                    if (alias == null && ks.isKeyEntry(a))
                        alias = a;
                java.security.cert.Certificate[] chain = ks.getCertificateChain(alias);
                // Each certificate of the chain is re-encoded into BouncyCastle's form, in the
                // chain's order, which the resulting Certificate keeps.
                TlsCertificate[] certs = new TlsCertificate[chain.length];
                for (int i = 0; i < chain.length; i++)
                    certs[i] = crypto.createCertificate(chain[i].getEncoded());
                // The JCA private key passes through its encoded form to become the BouncyCastle
                // key parameter that the RSA signer needs.
                key = PrivateKeyFactory.createKey(((PrivateKey) ks.getKey(alias, password)).getEncoded());
                certificate = new Certificate(certs);
            } catch (IOException | GeneralSecurityException e) {
                // Checked keystore and crypto failures are rethrown unchecked, with the path in
                // the message.
                throw new IllegalStateException("EAP TLS keystore " + path + ": " + e, e);
            }
        }

        /**
         * @throws IllegalStateException
         *             when no keystore is set (EAP is not enabled)
         */
        public TLSTunnel createTunnel() {
            if (key == null)
                throw new IllegalStateException("eap.tls.keystore is not set");
            // Each tunnel gets fresh protocol state but shares this context's crypto, key and
            // certificate.
            return new TLSTunnel(this);
        }
    }

    private final Context ctx;
    private final TlsServerProtocol protocol = new TlsServerProtocol();
    /**
     * Separates none from handshaking; the first putPacketBuffer sets it and nothing resets it.
     */
    private boolean started = false;
    /**
     * Filled by Server.notifyHandshakeComplete on this tunnel and null until then.
     */
    private byte[] keyMaterial;

    private TLSTunnel(Context ctx) {
        this.ctx = ctx;
        try {
            // In non-blocking mode accept only registers the Server; the handshake itself advances
            // as offerInput is fed client data.
            protocol.accept(new Server());
        } catch (IOException e) {
            // non-blocking accept only prepares the handshake
            throw new IllegalStateException(e);
        }
    }

    private class Server extends DefaultTlsServer {
        Server() {
            super(ctx.crypto);
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.TLSv12.downTo(ProtocolVersion.TLSv10);
        }

        @Override
        protected TlsCredentialedSigner getRSASignerCredentials() throws IOException {
            // Chooses the hash paired with RSA from the signature algorithms the client listed.
            SignatureAndHashAlgorithm alg = TlsUtils.chooseSignatureAndHashAlgorithm(context,
                    context.getSecurityParametersHandshake().getClientSigAlgs(), SignatureAlgorithm.rsa);
            return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), ctx.crypto, ctx.key,
                    ctx.certificate, alg);
        }

        /**
         * RFC 5216: PRF(master_secret, "client EAP encryption", client.random || server.random).
         * The master secret is cleared once this returns.
         */
        @Override
        public void notifyHandshakeComplete() throws IOException {
            super.notifyHandshakeComplete();
            // The connection parameters hold the negotiated master secret and both hello randoms
            // used as the PRF seed.
            SecurityParameters sp = context.getSecurityParametersConnection();
            keyMaterial = TlsUtils.PRF(sp, sp.getMasterSecret(), "client EAP encryption",
                    Arrays.concatenate(sp.getClientRandom(), sp.getServerRandom()), 128).extract();
        }
    }

    @Override
    public HandshakeStatus handshake() {
        // Closed is tested first, so a session that ended reports closed even if it had connected.
        if (protocol.isClosed())
            return HandshakeStatus.closed;
        if (protocol.isConnected())
            return HandshakeStatus.established;
        return started ? HandshakeStatus.handshaking : HandshakeStatus.none;
    }

    @Override
    public void putPacketBuffer(byte[] data) throws SSLException {
        // started is set before offerInput, so input that fails still moves the tunnel past none.
        started = true;
        try {
            protocol.offerInput(data);
        } catch (TlsFatalAlertReceived e) {
            // Puts the alert name at the end of the message, as the abstract contract promises
            // callers.
            throw new SSLException("Received fatal alert: " + AlertDescription.getName(e.getAlertDescription()), e);
        } catch (IOException e) {
            // Any other protocol or I/O failure keeps its own message.
            throw new SSLException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] getPacketOutputBuffer() {
        // The array is sized to exactly the pending bytes, so one readOutput drains them all; with
        // nothing pending the result is an empty array.
        byte[] result = new byte[protocol.getAvailableOutputBytes()];
        protocol.readOutput(result, 0, result.length);
        return result;
    }

    @Override
    public byte[] getAppBuffer() {
        // Same pattern for decrypted application data: an exact-size read, empty when nothing is
        // waiting.
        byte[] result = new byte[protocol.getAvailableInputBytes()];
        protocol.readInput(result, 0, result.length);
        return result;
    }

    @Override
    public void putAppBuffer(byte[] data) throws IOException {
        // The encrypted records are queued inside the protocol until getPacketOutputBuffer drains
        // them.
        protocol.writeApplicationData(data, 0, data.length);
    }

    @Override
    public byte[] getKeyMaterial() {
        return keyMaterial;
    }
}
