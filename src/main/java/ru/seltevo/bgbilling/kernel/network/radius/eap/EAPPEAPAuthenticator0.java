package ru.seltevo.bgbilling.kernel.network.radius.eap;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.util.Arrays;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.Utils;

/**
 * PEAP протокол версии 0
 */
public final class EAPPEAPAuthenticator0<N extends Nas<?, ?, ?>, P> extends EAPTLSAuthenticator<N, P> {
    public static final byte[] PEAPv0_START_A = { TLS_START };

    /**
     * TLV type-length-value
     */
    protected static final class TLV {
        /**
         * Mandatory type 3 with value {0, 1} encodes as 0x80 0x03 0x00 0x02 0x00 0x01. The failure
         * form ends in 0x02 instead.
         */
        public static final byte[] tlvResultSuccess = TLV.getBytesData(true, 3, new byte[] { 0, 1 });
        public static final byte[] tlvResultFailure = TLV.getBytesData(true, 3, new byte[] { 0, 2 });

        public final boolean mandatory;
        public final int type;
        public final byte[] value;

        protected TLV(boolean mandatory, int type, byte[] value) {
            this.mandatory = mandatory;
            this.type = type;
            this.value = value;
        }

        /**
         * The first two bytes are the type, with bit 0x40 cleared and bit 0x80 set only when
         * mandatory. Next comes the 2-byte value length, then the value.
         */
        public byte[] getBytesData() {
            byte[] result = new byte[value.length + 4];
            result[0] = (byte) (type >> 8);
            result[1] = (byte) type;
            result[0] = (byte) (result[0] & 0xBF);
            if (mandatory)
                result[0] = (byte) (result[0] | 0x80);
            else
                result[0] = (byte) (result[0] & 0x7F);
            result[2] = (byte) (value.length >> 8);
            result[3] = (byte) value.length;
            System.arraycopy(value, 0, result, 4, value.length);
            return result;
        }

        public static byte[] getBytesData(boolean mandatory, int type, byte[] value) {
            byte[] result = new byte[value.length + 4];
            result[0] = (byte) (type >> 8);
            result[1] = (byte) type;
            result[0] = (byte) (result[0] & 0xBF);
            if (mandatory)
                result[0] = (byte) (result[0] | 0x80);
            else
                result[0] = (byte) (result[0] & 0x7F);
            result[2] = (byte) (value.length >> 8);
            result[3] = (byte) value.length;
            System.arraycopy(value, 0, result, 4, value.length);
            return result;
        }
    }

    enum State {
        none, auth, accepting, rejectingNAK
    }

    private State state = State.none;

    private EAPAuthenticator<N, P> authenticator = null;

    public EAPPEAPAuthenticator0(EAPSession<N, P> session) {
        super(session);
    }

    @Override
    public EAPMessage start() {
        // Pre-increments the session identifier, so the start request carries a new id.
        return new EAPMessage(EAPMessage.CODE_REQUEST, ++session.identifier, EAPMessage.TYPE_PEAP, ByteBuffer.wrap(PEAPv0_START_A));
    }

    @Override
    protected byte tunneledAuthentificating(EAPMessage _eap, RadiusSession<N, P> radiusSession,
            RadiusProcessor<?, N, P> processor, N nas, RadiusPacket request, RadiusPacket response, Connection con,
            Connection conSlave, int logRecordId) throws Exception {
        EAPMessage out;
        final byte[] in = tunnel.getAppBuffer();

        if (log.isDebugEnabled())
            log.debug(new StringBuilder("tunnel in:").append(Utils.bytesToString(in)).toString());

        EAPMessage eap;
        // Empty tunnel data becomes a message of type 0 with no payload.
        if (in.length > 0)
            eap = new EAPMessage(_eap.code, _eap.identifier, in[0], ByteBuffer.wrap(Arrays.copyOfRange(in, 1, in.length)));
        else
            eap = new EAPMessage(_eap.code, _eap.identifier, (byte) 0, null);
        switch (state) {
        case auth:
            // The first message in auth, the client's identity reply, is not examined. It only
            // triggers the inner challenge.
            if (authenticator == null) {
                authenticator = new EAPMSChapV2Authentificator<N, P>(session);
                out = authenticator.start();
            } else if (eap.type != authenticator.getAuthentificatorType() && eap.type != EAPMessage.TYPE_NOTIFICATION) {
                if (eap.type == EAPMessage.TYPE_NAK) {
                    log.debug("Recieve NAK");
                    out = new EAPMessage(EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_EAP_TLV,
                            ByteBuffer.wrap(TLV.tlvResultFailure));
                    // After a NAK the failure TLV is sent, and the next call returns -1.
                    state = State.rejectingNAK;
                } else {
                    out = reject();
                }
            } else {
                out = authenticator.authenticate(eap, radiusSession, processor, nas, request, response, con, conSlave,
                        logRecordId);
                switch (out.code) {
                // A Request continues the inner exchange through the common output path below.
                case EAPMessage.CODE_REQUEST:
                    break;
                case EAPMessage.CODE_SUCCESS:
                    // Here the result TLV is sent with a full EAP header from toByteArray(),
                    // unlike the type-and-payload form used for other replies.
                    tunnel.putAppBuffer(new EAPMessage(EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_EAP_TLV, ByteBuffer.wrap(TLV.tlvResultSuccess)).toByteArray());
                    state = State.accepting;
                    return 11;
                default:
                    // Any other code sends the failure TLV and leaves the state at auth.
                    tunnel.putAppBuffer(reject().toByteArray());
                    return 11;
                }
            }
            break;
        case accepting:
            /*
             * проверяем результат: ответ клиента должен заканчиваться TLV с признаком успеха
             */
            if (in.length < TLV.tlvResultSuccess.length) return 3;
            boolean success = true;
            // Compares only the last six bytes of the tunnel data, so any bytes before the TLV are
            // ignored.
            for (int i = in.length - TLV.tlvResultSuccess.length, j = 0; i < in.length; ++i) {
                if (TLV.tlvResultSuccess[j++] != in[i]) {
                    success = false;
                    break;
                }
            }
            if (success) return 2;
            else return 3;
        case rejectingNAK:
            return -1;
        // In the none state an empty identity request is sent and the state moves to auth.
        default:
            log.debug("Identity request");
            out = new EAPMessage(EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_IDENTITY, null);
            state = State.auth;
            break;
        }
        if (log.isDebugEnabled())
            log.debug(new StringBuilder("tunnel out: ").append(Utils.bytesToString(out.toPEAPv0ByteArray())).toString());
        tunnel.putAppBuffer(out.toPEAPv0ByteArray());
        return 11;
    }

    /**
     * Marks the session as rejecting before building the failure TLV.
     */
    private EAPMessage reject() {
        session.rejecting();
        return new EAPMessage(EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_EAP_TLV, ByteBuffer.wrap(TLV.tlvResultFailure));
    }

    @Override
    public byte getAuthentificatorType() {
        return EAPMessage.TYPE_PEAP;
    }

    @Override
    public boolean checkPassword(RadiusPacket request, RadiusPacket response, String openPassw, byte[] secret) {
        // Forwards to the inner method, which exists only after the first auth-state message has
        // created it.
        return authenticator.checkPassword(request, response, openPassw, secret);
    }
}
