package ru.seltevo.bgbilling.kernel.network.radius.eap;

import seltevo.billing.server.radius.MicrosoftVendor;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.sql.Connection;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.Utils;

/**
 * EAP_MS_CHAP_V2 аутентификатор. RFC 2759
 */
public final class EAPMSChapV2Authentificator<N extends Nas<?, ?, ?>, P> implements EAPAuthenticator<N, P> {

    public static byte OPCODE_CHALLENGE = 1;
    public static byte OPCODE_RESPONSE = 2;
    public static byte OPCODE_SUCCESS = 3;
    public static byte OPCODE_FAILURE = 4;

    private static final Logger log = Logger.getLogger(EAPMSChapV2Authentificator.class);
    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Сессия аутентификации
     */
    private EAPSession<N, P> session;

    /**
     * Текущее состояние аутентификации
     */
    private State state = State.challenge;

    /**
     * Generated in start() and refilled in place on each retry; checkPassword() always reads the
     * current contents.
     */
    private byte[] challenge;
    private byte[] authMessage; // последовательность байт, будет отправлена клиенту (success) если пароль верный
    /**
     * MSCHAPv2 identifier, seeded from the EAP session identifier in start() and advanced after
     * each Success or Failure packet.
     */
    private byte msChapV2Id;
    /**
     * Post-incremented on each wrong-password retry. Values 0, 1 and 2 pass the "< 3" test, so at
     * most three new challenges are offered.
     */
    private byte checkPasswordCount = 0; // счетчик проверок пароля
    /**
     * Set by isAuthOk() before the session authentication runs, so checkPassword() sees the
     * response from the current round.
     */
    private byte[] challengeResponse;

    public EAPMSChapV2Authentificator(EAPSession<N, P> session) {
        this.session = session;
    }

    @Override
    public EAPMessage authenticate(EAPMessage eap, RadiusSession<N, P> radiusSession, RadiusProcessor<?, N, P> processor, N nas, RadiusPacket request,
            RadiusPacket response, Connection con, Connection conSlave, int logRecordId) throws SSLException {
        EAPMessage out = null;

        // In the challenge and rejecting states the code falls through to read a new response. The
        // accepting state only waits for the acknowledgement.
        switch (state) {
            case challenge:
                // challenge уже отправлен в {@link #start()}, проверяем ответ
                break;
            case rejecting:
                // EAP+MSChapV2 внутри есть opcode со структурой,
                // надо проверить длину
                if (eap.getData().capacity() < 2) return session.reject();
                break;
            case accepting:
                // проверям успех или нет (в ответе только 1 байт)
                if (eap.getData().capacity() == 1 && eap.getData().get(0) == OPCODE_SUCCESS) {
                    return session.accept();
                } else return session.reject();
            default:
                return session.reject();
        }

        log.debug("Checking password");

        // The peer response is 49 bytes. The payload starts with a 5-byte header: opcode, id, a
        // 2-byte length and a value-size byte. So the payload must be at least 54 bytes.
        byte[] responseBytes = new byte[49];
        ByteBuffer eapData = eap.getData();
        if (eapData.capacity() < 5 + 49) return session.reject();
        eapData.position(5); // пропускаем opcode(1), id(1), длину(2) и размер значения(1)
        eapData.get(responseBytes, 0, 49);

        // Any result other than true goes to the failure branch, including a stored error code
        // that is neither 0 nor 2.
        if (isAuthOk(responseBytes, eap, radiusSession, processor, nas, request, response, con, conSlave, logRecordId)) {
            log.debug("Password OK");
            // Four bytes cover opcode, id and the 2-byte length. For example, a 42-byte
            // authMessage gives length 46, written as 0x00, 0x2E.
            int length = authMessage.length + 4;
            ByteBuffer bb = ByteBuffer.wrap(new byte[length]);
            bb.put(OPCODE_SUCCESS);
            // Writes the current id, then advances it for the next MSCHAPv2 packet.
            bb.put(msChapV2Id++);
            bb.put((byte) (length >> 8));
            bb.put((byte) (length & 0xFF));
            bb.put(authMessage);
            out = new EAPMessage(EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_EAP_MSCHAP_V2, bb);
            state = State.accepting;
        } else {
            log.debug("Password error");
            // A retry happens only when checkPassword() flagged a wrong password. Any other error
            // code rejects at once.
            if (session.errorCode == 2 && checkPasswordCount++ < 3) {
                // новый challenge для повторной попытки
                secureRandom.nextBytes(challenge);
                // 691(error code) + R(повтор) + C(server challenge) + V(версия) далее
                // сообщение
                final StringBuilder sb = new StringBuilder(80);
                // The C field is the new challenge as 32 hex characters, two per byte.
                sb.append("E=691 R=1 C=").append(bytesToString(challenge)).append(" V=3 M=some error");

                byte[] data = sb.toString().getBytes();
                int length = data.length + 4;
                ByteBuffer bb = ByteBuffer.wrap(new byte[length]);
                bb.put(OPCODE_FAILURE);
                bb.put(msChapV2Id++);
                bb.put((byte) (length >> 8));
                bb.put((byte) (length & 0xFF));
                bb.put(data);
                out = new EAPMessage(EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_EAP_MSCHAP_V2, bb);
                state = State.rejecting;
            } else {
                return session.reject();
            }
        }
        return out;
    }

    /**
     * @param challengeResponse 49 байт входящий запрос
     */
    protected final boolean isAuthOk(byte[] challengeResponse, EAPMessage eap, RadiusSession<N, P> radiusSession, RadiusProcessor<?, N, P> processor,
            N nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, int logRecordId) {
        // Kept in a field because checkPassword() needs it and gets no response argument.
        this.challengeResponse = challengeResponse;
        // Authentication runs again only after a clean start (0) or a wrong password (2). Other
        // codes from an earlier round end with false.
        if (session.errorCode == 0 || session.errorCode == 2) {
            session.acceptPacket = new RadiusPacket((byte) 0, (byte) 0); // костыль для радиуса
            int errorCode = radiusSession.authentication(processor, nas, request, response, con, conSlave, logRecordId);
            session.errorCode = errorCode;
            return errorCode == 0;
        }
        return false;
    }

    @Override
    public boolean checkPassword(RadiusPacket request, RadiusPacket response, String openPassw, byte[] secret) {
        // A non-null result is the success message returned to the client in authenticate().
        authMessage = MicrosoftVendor.checkMSChap_V2Password(challenge, challengeResponse, session.userNameAttribute.getValue(), openPassw, null);
        if (authMessage != null) return true;
        // Error code 2 marks a wrong password, which lets authenticate() offer another challenge.
        session.errorCode = 2;
        return false;
    }

    @Override
    public byte getAuthentificatorType() {
        return EAPMessage.TYPE_EAP_MSCHAP_V2;
    }

    /**
     * Writes the high nibble, then the low nibble, of each byte through Utils.HEX. A null array
     * yields an empty string.
     */
    private static final String bytesToString(byte[] value) {
        final StringBuilder sb = new StringBuilder();
        if (value != null) {
            for (int i = 0; i < value.length; i++) {
                sb.append(Utils.HEX[(value[i] & 0xf0) >> 4]);
                sb.append(Utils.HEX[(value[i] & 0xf)]);
            }
        }
        return sb.toString();
    }

    @Override
    public byte[][] getMppeKeys() {
        return null;
    }

    @Override
    public EAPMessage start() {
        msChapV2Id = session.identifier;
        challenge = new byte[16];
        secureRandom.nextBytes(challenge);
        // The 30 bytes are opcode 1, id 1, length 2, value-size 1, challenge 16 and a 9-byte name.
        // The length and value-size bytes written below match these sizes.
        ByteBuffer data = ByteBuffer.wrap(new byte[30]);
        // The message wraps the same buffer, so the bytes written afterwards become its payload.
        EAPMessage out = new EAPMessage(EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_EAP_MSCHAP_V2, data);
        data.put(OPCODE_CHALLENGE);
        data.put(msChapV2Id);
        data.put((byte) 0);
        data.put((byte) 30);
        data.put((byte) 16);
        data.put(challenge);
        data.put((byte) 'B')
                .put((byte) 'G')
                .put((byte) 'B')
                .put((byte) 'i')
                .put((byte) 'l')
                .put((byte) 'l')
                .put((byte) 'i')
                .put((byte) 'n')
                .put((byte) 'g');
        return out;
    }

    enum State {
        /**
         * проверка ответа на challenge
         */
        challenge,
        /**
         * пароль неверный, отправлен новый challenge
         */
        rejecting,
        /**
         * пароль верный, ожидание подтверждения успеха от клиента
         */
        accepting
    }
}
