package seltevo.billing.server.radius.auth.eap.tls;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;

/**
 * The server end of one TLS session carried inside EAP (EAP-TLS, PEAP). The network side takes
 * whole TLS messages reassembled from EAP fragments and gives back the TLS records to send; the
 * application side carries the plaintext of the tunnel.
 */
public abstract class AbstractTLSTunnel {
    protected static final Logger log = Logger.getLogger(AbstractTLSTunnel.class);

    /**
     * none: no client data yet; handshaking; established: the handshake is done and application
     * data flows; closed: the session failed or was closed.
     */
    public enum HandshakeStatus {
        none, handshaking, established, closed
    }

    private byte[] packetInput;

    /**
     * One EAP fragment of the client's TLS data. It is only logged: the whole message arrives
     * through {@link #putInputPacket(byte[])}.
     */
    public void updatePacketBuffer(byte[] fragment) {
        if (log.isDebugEnabled())
            log.debug("TLS fragment: " + fragment.length + " bytes");
    }

    /**
     * Keeps the client's whole TLS message until {@link #getPacketInputBuffer()} takes it.
     */
    public void putInputPacket(byte[] packet) {
        packetInput = packet;
    }

    /**
     * Returns the message kept by putInputPacket (null if none) and forgets it.
     */
    public byte[] getPacketInputBuffer() {
        byte[] result = packetInput;
        packetInput = null;
        return result;
    }

    public abstract HandshakeStatus handshake();

    /**
     * Feeds client TLS data to the engine. A fatal alert from the client gives an SSLException
     * whose message ends with the alert name (e.g. "access_denied").
     */
    public abstract void putPacketBuffer(byte[] data) throws SSLException;

    /**
     * TLS records waiting to go to the client; empty, never null.
     */
    public abstract byte[] getPacketOutputBuffer();

    /**
     * Decrypted application data received so far; empty, never null.
     */
    public abstract byte[] getAppBuffer();

    /**
     * Encrypts application data for the client; the records go to the packet output buffer.
     */
    public abstract void putAppBuffer(byte[] data) throws IOException;

    /**
     * RFC 5216 key material (128 bytes), null before the handshake is done.
     */
    public abstract byte[] getKeyMaterial();
}
