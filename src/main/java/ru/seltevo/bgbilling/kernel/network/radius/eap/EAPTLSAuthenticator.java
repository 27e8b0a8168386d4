/*
 * Serves EAP-TLS on the server side. init must run first, since each constructor creates its TLS
 * tunnel from the static context built there. start sends the TLS Start request; then each
 * authenticate call gathers client fragments into input, passes the whole TLS message to the
 * tunnel, and steps the handshake. Replies longer than 1024 bytes are kept and sent one fragment
 * per round through nextFragment. Once the tunnel is established, the overridable
 * tunneledAuthentificating decides whether to accept or reject. getMppeKeys splits the tunnel key
 * material.
 */
package ru.seltevo.bgbilling.kernel.network.radius.eap;

import seltevo.billing.server.radius.auth.eap.tls.AbstractTLSTunnel;
import seltevo.billing.server.radius.auth.eap.tls.TLSTunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.sql.Connection;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.Preferences;

public class EAPTLSAuthenticator<N extends Nas<?, ?, ?>, P> implements EAPAuthenticator<N, P> {
    /**
     * EAP-TLS flags byte bits: Start 0x20, More fragments 0x40, Length included 0x80 (stored as
     * -128).
     */
    protected static final byte TLS_START = 32;
    protected static final byte TLS_MORE_FRAGMENTS = 64;
    protected static final byte TLS_HAS_LENGTH = -128;
    public static final byte[] TLS_START_A = { TLS_START };
    protected static final Logger log = Logger.getLogger(EAPTLSAuthenticator.class);
    /**
     * Shared by all instances and set only by init.
     */
    protected static TLSTunnel.Context tlsContext = null;
    protected final EAPSession<N, P> session;
    protected final TLSTunnel tunnel;
    /**
     * Outgoing TLS data still being sent in fragments; eapFragmentedOffset counts the bytes
     * already sent.
     */
    private byte[] eapFragmentedReply = null;
    private int eapFragmentedOffset = 0;

    /**
     * Collects the payloads of client fragments until the final one arrives.
     */
    private ByteArrayOutputStream input = new ByteArrayOutputStream(512);

    public static void init(Preferences setup) {
        TrustManager[] trustManagers;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            trustManagers = tmf.getTrustManagers();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        tlsContext = new TLSTunnel.Context(setup, trustManagers, false);
    }

    @Override
    public byte getAuthentificatorType() {
        return EAPMessage.TYPE_EAP_TLS;
    }

    protected EAPTLSAuthenticator(EAPSession<N, P> session) {
        this.session = session;
        tunnel = tlsContext.createTunnel();
    }

    @Override
    public EAPMessage start() {
        // Pre-increments so the client's reply, which echoes this identifier, matches
        // checkPacket's comparison.
        return new EAPMessage(EAPMessage.CODE_REQUEST, ++session.identifier, EAPMessage.TYPE_EAP_TLS, ByteBuffer.wrap(TLS_START_A));
    }

    @Override
	public EAPMessage authenticate(EAPMessage eap, RadiusSession<N, P> radiusSession, RadiusProcessor<?, N, P> processor, N nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, int logRecordId) throws SSLException {
		EAPMessage result;
		if ((result = session.checkPacket(eap, response)) != null)
			return result;
		ByteBuffer bb = eap.getData();
		byte dflags;

		// Notification responses carry no EAP-TLS flags byte.
		if (eap.type == EAPMessage.TYPE_NOTIFICATION)
			dflags = 0;
		else
			dflags = bb.get();

		byte flags = 0;
		try {
			// A message holding only the flags byte while more fragments are expected is rejected.
			if (eap.getData().limit() == 1 && session.action == EAPSession.Action.handshaking_waitnext)
				return session.reject();

			// Skips the 4-byte total length field.
			if ((dflags & TLS_HAS_LENGTH) != 0) {
				// skip the TLS message length
				bb.getInt();
			}
			if (bb.hasRemaining()) {
				byte[] b = new byte[bb.remaining()];
				bb.get(b, 0, b.length);
				input.write(b, 0, b.length);
				tunnel.updatePacketBuffer(b);
			} else if (eapFragmentedReply != null)
				return nextFragment();

			if ((dflags & TLS_MORE_FRAGMENTS) != 0) {
				session.action = EAPSession.Action.handshaking_waitnext;
				// Acknowledges a client fragment with a request holding only a zero flags byte.
				return putToResponse(EAPMessage.CODE_REQUEST, session.identifier, flags, null, 0, false);
			} else if (session.action == EAPSession.Action.handshaking_waitnext)
				session.action = EAPSession.Action.handshaking;
			// The complete message goes to the tunnel, and input is replaced so the next message
			// starts empty.
			tunnel.putInputPacket(input.toByteArray());
			input = new ByteArrayOutputStream();
			try {
				switch (tunnel.handshake()) {
				case none:
				case handshaking:
					byte[] data = tunnel.getPacketInputBuffer();
					if (data != null && data.length > 0)
						try {
							tunnel.putPacketBuffer(data);
						} catch (SSLException e) {
							e.printStackTrace();
							return session.reject();
						}
					break;
				case established:
					// Established is valid only after handshaking, which switches the state to
					// messaging, or while messaging; any other state rejects.
					switch (session.action) {
					case handshaking:
						session.action = EAPSession.Action.messaging;
						break;
					case messaging:
						break;
					default:
						return session.reject();
					}
					data = tunnel.getPacketInputBuffer();
					if (data != null && data.length > 0)
						try {
							tunnel.putPacketBuffer(data);
						} catch (SSLException e) {
							// An SSL error whose message ends with access_denied gets a
							// notification text before the reject.
							if (e.getMessage().endsWith("access_denied"))
								return session.rejectWithNotify(response, "\u041a\u043b\u0438\u0435\u043d\u0442 \u043e\u0442\u043a\u043b\u043e\u043d\u0438\u043b \u0441\u0435\u0440\u0442\u0438\u0444\u0438\u043a\u0430\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430!");
							e.printStackTrace();
							return session.reject();
						}
					// 2 accepts, 3 rejects, -1 notifies and then rejects; any other value sends
					// the tunnel's output.
					switch (tunneledAuthentificating(eap, radiusSession, processor, nas, request, response, con, conSlave, logRecordId)) {
					case 2:
						return session.accept();
					case 3:
						return session.reject();
					case -1:
						return session.rejectWithNotify(response, "\u0414\u0430\u043d\u043d\u044b\u0439 \u043c\u0435\u0442\u043e\u0434 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u043f\u043e\u0434\u043b\u0438\u043d\u043d\u043e\u0441\u0442\u0438 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c!");
					default:
					}
					break;
				default:
					return session.reject();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return session.reject();
			}

			byte[] data = tunnel.getPacketOutputBuffer();
			// Example: 2500 bytes of output go out as 1024, 1024 and 452 across three rounds.
			if (data != null && data.length > 1024) {
				eapFragmentedReply = data;
				return nextFragment();
			} else
				return putToResponse(EAPMessage.CODE_REQUEST, session.identifier, flags, data, data.length, false);
		} catch (Exception e) {
			e.printStackTrace();
            return session.reject();
		}
	}

    private EAPMessage nextFragment() {
        // The first fragment carries the Length flag and total length, and each one but the last
        // carries More fragments. For 2500 bytes the offsets are 0, 1024 and 2048, and the state
        // is cleared once the offset reaches 2500.
        int left = eapFragmentedReply.length - eapFragmentedOffset;
        byte flags = 0;
        if (left > 1024) {
            left = 1024;
            flags |= TLS_MORE_FRAGMENTS;
        }
        byte[] data = new byte[left];
        System.arraycopy(eapFragmentedReply, eapFragmentedOffset, data, 0, data.length);
        EAPMessage result = putToResponse(EAPMessage.CODE_REQUEST, session.identifier, flags, data, eapFragmentedReply.length, eapFragmentedOffset == 0);
        eapFragmentedOffset += data.length;
        if (eapFragmentedReply.length == eapFragmentedOffset) {
            eapFragmentedReply = null;
            eapFragmentedOffset = 0;
        }
        return result;
    }

    /**
     * Builds the same payload as the overload below but writes it into the response as EAP-Message
     * attributes.
     */
    protected void putToResponse(RadiusPacket response, byte code, byte id, byte flags, byte[] data, int len, boolean lengthIncluded) {
        final int length;
        byte[] result;
        // Layout: flags byte, then for non-empty data the 4-byte big-endian total length len and
        // the data; without data only the flags byte is written and the Length flag stays off.
        if (lengthIncluded) {
            length = 1;
            if (data != null && data.length > 0) {
                result = new byte[length + data.length + 4];
                flags |= TLS_HAS_LENGTH;
            } else
                result = new byte[length];
            result[0] = flags;
            if (data != null && data.length > 0) {
                // Example: len 2500 (0x09C4) gives bytes 0, 0, 9, 196.
                result[1] = (byte) ((len >> 24) & 0xFF);
                result[2] = (byte) ((len >> 16) & 0xFF);
                result[3] = (byte) ((len >> 8) & 0xFF);
                result[4] = (byte) (len & 0xFF);
                System.arraycopy(data, 0, result, 5, data.length);
            }
            response.setAttributes(-1, 79,
                    new EAPMessage(code, id, getAuthentificatorType(), ByteBuffer.wrap(result)).toRadiusAttributes());
        } else {
        	if (data != null && data.length > 0)
        		length = 1 + data.length;
        	else
        		length = 1;
            result = new byte[length];
            result[0] = flags;
            if (data != null && data.length > 0)
            	System.arraycopy(data, 0, result, 1, data.length);
            response.setAttributes(-1, 79,
                    new EAPMessage(code, id, getAuthentificatorType(), ByteBuffer.wrap(result)).toRadiusAttributes());
        }
    }

    /**
     * Returns the EAP-TLS request instead of writing it; len is the full reply length, not
     * data.length.
     */
    protected EAPMessage putToResponse(byte code, byte id, byte flags, byte[] data, int len, boolean lengthIncluded) {
        final int length;
        byte[] result;
        if (lengthIncluded) {
            length = 1;
            if (data != null && data.length > 0) {
                result = new byte[length + data.length + 4];
                flags |= TLS_HAS_LENGTH;
            } else
                result = new byte[length];
            result[0] = flags;
            if (data != null && data.length > 0) {
                result[1] = (byte) ((len >> 24) & 0xFF);
                result[2] = (byte) ((len >> 16) & 0xFF);
                result[3] = (byte) ((len >> 8) & 0xFF);
                result[4] = (byte) (len & 0xFF);
                System.arraycopy(data, 0, result, 5, data.length);
            }
            return new EAPMessage(code, id, getAuthentificatorType(), ByteBuffer.wrap(result));
        } else {
        	if (data != null && data.length > 0)
        		length = 1 + data.length;
        	else
        		length = 1;
            result = new byte[length];
            result[0] = flags;
            if (data != null && data.length > 0)
            	System.arraycopy(data, 0, result, 1, data.length);
            return new EAPMessage(code, id, getAuthentificatorType(), ByteBuffer.wrap(result));
        }
    }

    /**
     * @param eap
     * @param request
     * @param response
     * @return 2 - accept, 3 - reject, -1 - reject with notification (unsupported method), other - continue
     */
    protected byte tunneledAuthentificating(EAPMessage eap, RadiusSession<N, P> radiusSession, RadiusProcessor<?, N, P> processor, N nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, int logRecordId)
            throws Exception {
        // Default rule: a client message of just the flags byte, meaning an empty TLS payload, is
        // accepted; anything else is rejected. Subclasses override this.
        if (eap.getData().limit() == 1)
            return 2;
        return 3;
    }

    @Override
    public byte[][] getMppeKeys() {
        // The key material is split into a 32-byte receive key (bytes 0–31) and a 32-byte send key
        // (bytes 32–63), returned in that order.
        byte[] key = tunnel.getKeyMaterial();
        byte[] recv = new byte[32];
        byte[] send = new byte[32];
        System.arraycopy(key, 0, recv, 0, 32);
        System.arraycopy(key, 32, send, 0, 32);
        return new byte[][] { recv, send };
    }

	@Override
	public boolean checkPassword(RadiusPacket request, RadiusPacket response, String openPassw, byte[] secret) {
		// Password checks are not supported by this authenticator.
		throw new UnsupportedOperationException();
	}
}
