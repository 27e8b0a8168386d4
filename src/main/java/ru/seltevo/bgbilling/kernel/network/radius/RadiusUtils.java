/*
 * Helpers for RADIUS authentication. They hide and recover PAP User-Password values, build and
 * check CHAP passwords, verify two digest-authentication attribute layouts, check the HMAC-MD5
 * Message-Authenticator, and append packet text to monthly per-module log tables in the database.
 * checkPassword runs the clear-text, digest, CHAP, MSCHAPv2 and attribute 103-115 checks in that
 * order and stops at the first match. The only shared state is one SecureRandom, used for
 * challenges and identifiers, and the logEnable flag. decryptPassword rewrites attribute 2 as
 * clear text, which is the form the first step of checkPassword compares; insertToLog returns the
 * row id that addToLog later appends to.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.common.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute.RadiusAttributeString;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Every member is static, so the SecureRandom and logEnable fields are shared by all callers in
 * the process.
 */
public class RadiusUtils {
    /**
     * JAXB adapter that stores a RadiusPacket as its raw wire bytes and rebuilds it with
     * RadiusPacket.parse, so a packet round-trips through XML as a byte array.
     */
    public static class RadiusPacketAdapter extends XmlAdapter<byte[], RadiusPacket> {

        @Override
        public byte[] marshal(RadiusPacket v) throws Exception  {
            // Fixed 4096-byte scratch array; the packet is written into it and only the written
            // prefix is returned.
            byte[] packet = new byte[4096];
            ByteBuffer bb = ByteBuffer.wrap(packet);

            // The second argument is a new 16-byte array, not a value taken from any request.
            v.write(bb, new byte[16]);

            // bb.position() is the number of bytes write produced, e.g. a 38-byte packet yields a
            // 38-byte array.
            return Arrays.copyOf(packet, bb.position());
        }

        @Override
        public RadiusPacket unmarshal(byte[] v) throws Exception {
            // parse reads the wrapped array starting at position 0.
            ByteBuffer bb = ByteBuffer.wrap(v);

            return RadiusPacket.parse(bb);
        }
    }

    private static final Logger log = Logger.getLogger( RadiusUtils.class );

    /**
     * One generator serves next and the CHAP identifier in encodeChapPassword; setChapPassword
     * reaches it through next.
     */
    private static SecureRandom random = new SecureRandom();

    /**
     * Проверка Message-Authenticator (80)
     * @param packet проверяемый пакет/запрос
     * @param bb буфер пакета в котором будет сброшено значение MA. При успешной проверке буфер будет сброшен через reset().
     * @param secret shared secret сервиса
     * @return 0 - плохой, 1 - хороший, -1 - MA атрибут отсутствует
     */
    public static int checkMessageAuthenticator( RadiusPacket packet, ByteBuffer bb, byte[] secret ) throws InvalidKeyException, NoSuchAlgorithmException {
        // The first argument -1 is the same as in every attribute lookup in this file. When
        // attribute 80 is absent, the method returns -1 without touching the buffer.
        RadiusAttribute ma = packet.getAttribute(-1, 80);
        if( ma != null ) {
            // The received value is swapped for RadiusPacket.empty16, the value the HMAC must be
            // computed over. packet.messageAuthenticator keeps the received copy for the
            // comparison and for the restore.
            ma.data.put( RadiusPacket.empty16 );
            ma.data.rewind();

            // getHmacMD5 consumes bb from its current position to its limit, so the caller must
            // have positioned and marked bb at the packet start; bb.reset below returns to that
            // mark.
            byte[] hmac = getHmacMD5( secret, bb );

            // On a mismatch, 0 is returned at once: the attribute still holds the replaced value
            // and bb is left at its limit.
            if( ! Arrays.equals( hmac, packet.messageAuthenticator ) ) {
                log.error( "Invalid message authenticator!" );

                return 0;
            }

            // Puts the received value back so later readers of the attribute see it unchanged.
            ma.data.put( packet.messageAuthenticator );
            ma.data.rewind();

            // Returns bb to the caller's mark; without an earlier mark() this throws
            // InvalidMarkException.
            bb.reset();

            return 1;
        }

        return -1;
    }

    /**
     * Вычисление HMAC-MD5
     */
    public static byte[] getHmacMD5( byte[] key, ByteBuffer data ) throws NoSuchAlgorithmException, InvalidKeyException {
        // A new key and Mac are built on each call, so no digest state carries over between calls.
        SecretKeySpec skey = new SecretKeySpec(key, "HmacMD5");
        Mac mac = Mac.getInstance("HmacMD5");

        mac.init(skey);

        // update(ByteBuffer) reads all remaining bytes and advances data's position to its limit.
        mac.update(data);

        return mac.doFinal();
    }

    /**
     * Возвращает новый массив случайных байтов длиной 16 байт.
     */
    public static byte[] next() {
        return next(16);
    }

    /**
     * Возвращает новый массив случайных байтов длиной num байт.
     *
     * @param num размер массива.
     */
    public static byte[] next(int num) {
        // A num of 0 gives an empty array; a negative num throws NegativeArraySizeException.
        byte[] result = new byte[num];
        random.nextBytes(result);
        return result;
    }

    /**
     * <p>
     * Возвращает CHAP-пароль: идентификатор и MD5-хэш пароля с challenge
     *
     * @param userPassword пароль пользователя.
     * @return закодированный пасс.
     */
    public static byte[] encodeChapPassword(String userPassword, byte[] chapChallenge) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Первым байтом помещаем идентификатор
        byte chapIdentifier = (byte) random.nextInt(256);
        // Result layout: byte 0 is the identifier and bytes 1..16 are the MD5 digest, 17 bytes in
        // all.
        byte[] chapPassword = new byte[17];
        chapPassword[0] = chapIdentifier;
        //Вычисляем хэш пасса
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.reset();
        md5.update(chapIdentifier);
        md5.update(userPassword.getBytes("UTF-8"));
        // digest(chapChallenge) feeds the challenge last, so the hash covers the identifier, the
        // UTF-8 password and then the challenge; checkChapPassword recomputes in the same order.
        byte[] chapHash = md5.digest(chapChallenge);

        System.arraycopy(chapHash, 0, chapPassword, 1, 16);
        return chapPassword;
    }

    public static byte[] encodePapPassword(byte[] userPassword, byte[] secret, byte[] authenticator) throws NoSuchAlgorithmException {
        // 1. Вычисляем паддинг
        byte[] userPassBytes = null;
        // Passwords over 128 bytes are cut to their first 128, e.g. a 140-byte input keeps only
        // bytes 0..127.
        if (userPassword.length > 128) {
            userPassBytes = new byte[128];
            System.arraycopy(userPassword, 0, userPassBytes, 0, 128);
        } else {
            userPassBytes = userPassword;
        }

        byte[] encryptedPass = null;
        // The output length is the input rounded up to a multiple of 16, at least 16 and at most
        // 128. For example, 0 or 16 bytes give 16, 20 bytes give rm=1 and so 32, and 128 bytes
        // give 128.
        if (userPassBytes.length < 128) {
            if (userPassBytes.length % 16 == 0) {
                encryptedPass = new byte[Math.max(16, userPassBytes.length)];
            } else {
                int rm = userPassBytes.length / 16;
                encryptedPass = new byte[16 * rm + 16];
            }
        } else {
            encryptedPass = new byte[128];
        }

        // Copies the password to the front; the remaining bytes are the zero padding.
        System.arraycopy(userPassBytes, 0, encryptedPass, 0, userPassBytes.length);

        for (int i = userPassBytes.length; i < encryptedPass.length; i++) {
            encryptedPass[i] = (byte) 0;
        }

        // 2. Вычисляем первый блок
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // A null secret is skipped, so the first key block is then the MD5 of the authenticator
        // alone.
        if (secret != null) {
            md5.update(secret);
        }
        md5.update(authenticator);
        // First block: p1 XOR MD5(secret + authenticator), the RFC 2865 User-Password hiding.
        byte[] bn = md5.digest();
        for (int i = 0; i < 16; i++) {
            encryptedPass[i] = (byte) (bn[i] ^ encryptedPass[i]);
        }

        // 3. Вычисляем последующие блоки если необходимо
        if (encryptedPass.length > 16) {
            // Each later block is XORed with MD5(secret + previous cipher block). Blocks are
            // processed in order, so the previous block is already encrypted when it is hashed;
            // decryptPassword follows the same chain.
            for (int i = 16; i < encryptedPass.length; i = i + 16) {
                md5.reset();
                if (secret != null) {
                    md5.update(secret);
                }
                md5.update(encryptedPass, i - 16, 16);
                bn = md5.digest();
                for (int j = 0; j < 16; j++) {
                    encryptedPass[i + j] = (byte) (bn[j] ^ encryptedPass[i + j]);
                }

            }
        }

        // The result is a new array of 16, 32 and so on up to 128 bytes.
        return encryptedPass;
    }

    /**
     * <p>
     * Устанавливает CHAP пароль
     *
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static void setChapPassword(RadiusPacket packet, String userPassword) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Генерируем новый challenge
        byte[] chapChallenge = next(16);
        // The challenge and identifier both come from the shared SecureRandom, so every call
        // yields new values for attributes 60 and 3.
        byte[] chapPassword = encodeChapPassword(userPassword, chapChallenge);
        // Добавляем или заменяем chapChallenge (60)
        packet.setAttribute(new RadiusAttribute(-1, 60, ByteBuffer.wrap(chapChallenge)));
        // Добавляем или заменяем chapPassword (3)
        packet.setAttribute(new RadiusAttribute(-1, 3, ByteBuffer.wrap(chapPassword)));
    }

    /**
     * <p>
     * Устанавливает PAP пароль
     *
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static void setPapPassword(RadiusPacket packet, byte[] secret, String userPassword) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // packet.authenticator must be set before this call, because the first block is keyed by
        // it; the password is taken as UTF-8.
        byte[] papPassword = encodePapPassword(userPassword.getBytes("UTF-8"), secret, packet.authenticator);
        // Добавляем или заменяем User-Password (2)
        packet.setAttribute(new RadiusAttribute.RadiusAttributeString(-1, 2, ByteBuffer.wrap(papPassword)));
    }

    public static void decryptPassword(RadiusPacket request, byte[] secret) {
        // Does nothing unless a secret and attribute 2 both exist; the authenticator check
        // follows.
        RadiusAttribute userPassword = request.getAttribute(-1, 2);
        if (null != secret && userPassword != null) {
            byte[] requestAuth = request.authenticator;
            if (null != requestAuth) {
                byte[] encryptedPassw = userPassword.getDataAsByteArray();
                // The buffer is rounded up to a 16-byte multiple, minimum 16: an 18- or 20-byte
                // attribute gives 32, and a 16-byte one gives 16.
                byte[] userPassw = new byte[Math.max(16, (encryptedPassw.length + 15) / 16 * 16)];
                System.arraycopy(encryptedPassw, 0, userPassw, 0, encryptedPassw.length);

                // Holds the secret followed by a 16-byte slot; each round overwrites the slot and
                // hashes the whole array with Utils.getDigestBytes.
                byte[] concattedAuthSec = new byte[secret.length + requestAuth.length];
                System.arraycopy(secret, 0, concattedAuthSec, 0, secret.length);
                // Each 16-byte block is keyed by the authenticator (first block) or the previous cipher block.
                for (int b = 0; b < userPassw.length; b += 16) {
                    System.arraycopy(b == 0 ? requestAuth : encryptedPassw, b == 0 ? 0 : b - 16, concattedAuthSec, secret.length, 16);
                    byte[] hash = Utils.getDigestBytes(concattedAuthSec);
                    for (int i = 0; i < 16; ++i) {
                        userPassw[b + i] ^= hash[i];
                    }
                }
                // The clear text ends at the first zero byte, which drops the padding
                // encodePapPassword adds; when no zero byte is found, the full buffer is kept.
                int pos = -1;
                for (int i = 0; i < userPassw.length; ++i) {
                    if (userPassw[i] == 0) {
                        pos = i;
                        break;
                    }
                }
                if (pos == -1) {
                    pos = userPassw.length;
                }
                byte[] newUserPassword = new byte[pos];
                for (int i = 0; i < pos; ++i) {
                    newUserPassword[i] = userPassw[i];
                }
                // Replaces attribute 2 with the clear text in place, so running this twice on one
                // request would decrypt twice.
                request.setAttribute(new RadiusAttribute.RadiusAttributeString(-1, 2, ByteBuffer.wrap(newUserPassword)));
            }
        }
    }

    /**
     * <p>
     * Проверяет chap пароль
     */
    public static boolean checkChapPassword(RadiusPacket packet, String openPassword) {

        boolean result = false;
        RadiusAttribute chapPassword = packet.getAttribute(-1, 3);
        // The packet authenticator is the default challenge; an attribute 60, when present,
        // replaces it.
        byte[] challengeBytes = packet.authenticator;

        RadiusAttribute challenge = packet.getAttribute(-1, 60);
        if (null != challenge) {
            challengeBytes = challenge.getDataAsByteArray();
        }

        if (null != chapPassword && null != challengeBytes && null != openPassword) {
            try {
                byte[] chap = chapPassword.getDataAsByteArray();
                // Byte 0 of attribute 3 is the identifier, and bytes 1..16 are compared with the
                // computed digest.
                byte ident = chap[0];

                // Here the password is encoded as ISO-8859-1, while encodeChapPassword uses UTF-8;
                // the two give the same bytes for ASCII passwords.
                byte[] passwBytes = openPassword.getBytes("ISO-8859-1");
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(ident);
                md5.update(passwBytes);
                md5.update(challengeBytes);

                byte[] hash = md5.digest();
                result = true;

                // Stops at the first differing byte. An attribute shorter than 17 bytes throws
                // ArrayIndexOutOfBoundsException, which the catch turns into false.
                for (int i = 0; i < hash.length; ++i) {
                    if (hash[i] != chap[i + 1]) {
                        result = false;
                        break;
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Checks the digest response in attribute 206 against fields taken from attribute 207,
     * computing MD5(MD5(user:realm:password):nonce:MD5(method:uri)) with Utils.getDigest; a
     * missing field or any error gives false.
     */
    public static boolean checkDigestMD5Password(RadiusPacket packet, String openPassw) {
        log.debug("try checkDigestMD5Password ");

        boolean result = false;
        try {
            String user = null;
            String realm = null;
            String nonce = null;
            String method = null;
            String uri = null;

            // First layout: each attribute 207 carries one sub-field, with the code in byte 0 and
            // the text from byte 2 onward; the length byte at index 1 is not read.
            List<RadiusAttribute> digestAttributes = packet.getAttributes(-1, 207);

            RadiusAttributeString digestResponseAttribute = (RadiusAttributeString) packet.getAttribute(-1, 206);
            String digestResponse = null;
            if (null != digestResponseAttribute) {
                digestResponse = digestResponseAttribute.getValue();
            }

            if (log.isDebugEnabled()) {
                log.debug("digestAttributes=" + digestAttributes);
                log.debug("digestResponse=" + digestResponse);
            }
            if (null != digestAttributes && Utils.notBlankString(digestResponse)) {
                try {
                    for (RadiusAttribute attr : digestAttributes) {
                        byte[] value = attr.getDataAsByteArray();
                        byte code = value[0];
                        String subValue = new String(value, 2, value.length - 2, "ISO-8859-1");
                        // Code 10 is user, 2 is nonce, 3 is method, 4 is uri and 1 is realm; other
                        // codes are ignored, and a repeated code keeps its last value.
                        switch (code) {
                            case 10:
                                user = subValue;
                                break;
                            case 2:
                                nonce = subValue;
                                break;
                            case 3:
                                method = subValue;
                                break;
                            case 4:
                                uri = subValue;
                                break;
                            case 1:
                                realm = subValue;
                                break;
                        }
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            // если у нас не все поля
            if (log.isDebugEnabled()) {
                log.debug("user =" + user + " realm =" + realm + " nonce = " + nonce + " method = "
                        + method + " uri = " + uri);
            }
            // If the first layout left any field null, all five are cleared so the two layouts
            // never mix. A single attribute 207 is then read as a run of code, length and text
            // sub-fields.
            if (null == user || null == realm || null == nonce || null == method || null == uri) {
                log.debug("try all in one string");
                user = null;
                realm = null;
                nonce = null;
                method = null;
                uri = null;

                RadiusAttributeString digestAttribute = (RadiusAttributeString) packet.getAttribute(-1, 207);
                if (log.isDebugEnabled()) {
                    log.debug("digestAttribute=" + digestAttribute);
                }
                if (null != digestAttribute && Utils.notBlankString(digestResponse)) {
                    try {
                        byte[] value = digestAttribute.getDataAsByteArray();
                        if (log.isDebugEnabled()) {
                            log.debug("value[]=" + Utils.bytesToHexString(value));
                        }

                        // Walks the sub-fields by their own length byte, which counts the two
                        // header bytes: code 10 with length 6 gives 4 text bytes and moves i by 6.
                        // A length below 2, or one running past the end, makes new String throw,
                        // which is logged and leaves the rest unparsed.
                        for (int i = 0; i < value.length; ) {
                            byte code = value[i];
                            if (log.isDebugEnabled()) {
                                log.debug("code=" + code);
                            }
                            byte length = value[i + 1];
                            if (log.isDebugEnabled()) {
                                log.debug("length=" + length);
                            }
                            String subValue = new String(value, i + 2, length - 2, "ISO-8859-1");
                            if (log.isDebugEnabled()) {
                                log.debug("subValue=" + subValue);
                            }

                            switch (code) {
                                case 10:
                                    user = subValue;
                                    break;
                                case 2:
                                    nonce = subValue;
                                    break;
                                case 3:
                                    method = subValue;
                                    break;
                                case 4:
                                    uri = subValue;
                                    break;
                                case 1:
                                    realm = subValue;
                                    break;
                            }
                            i += length;
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("user =" + user + " realm =" + realm + " nonce = " + nonce + " method = "
                                    + method + " uri = " + uri);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
            // All five fields must be present; the lower-cased result is compared case-sensitively
            // with attribute 206 as received.
            if (null != user && null != realm && null != nonce && null != method && null != uri) {
                String a1 = Utils.getDigest(user + ":" + realm + ":" + openPassw).toLowerCase();
                String a2 = Utils.getDigest(method + ":" + uri).toLowerCase();

                String validResult = Utils.getDigest(a1 + ":" + nonce + ":" + a2).toLowerCase();

                result = validResult.equals(digestResponse);

            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        }

        return result;
    }

    /**
     * Verifies digest authentication and, on success only, writes attribute 106 into response; an
     * absent attribute 103 gives false at once.
     */
    public static boolean checkDigestPassword(RadiusPacket packet, RadiusPacket response, String openPassw) {
        RadiusAttributeString digestResponse = (RadiusAttributeString) packet.getAttribute(-1, 103);
        if (digestResponse != null) {
            try {
                // Проверка пакета на правильность
                RadiusAttribute userName = packet.getAttribute(-1, 115);
                RadiusAttribute method = packet.getAttribute(-1, 108);
                RadiusAttribute uri = packet.getAttribute(-1, 109);
                RadiusAttribute realm = packet.getAttribute(-1, 104);
                RadiusAttributeString nonce = (RadiusAttributeString) packet.getAttribute(-1, 105);

                // Проверка на алгоритм использования шифрования
                RadiusAttributeString algoritm = (RadiusAttributeString) packet.getAttribute(-1, 111);
                // An absent attribute 111 counts as md5; any other value stops the check.
                if (algoritm != null && !"md5".equalsIgnoreCase(algoritm.getValue())) {
                    log.warn("Unsupported Digest-Algorithm=" + algoritm.getValue());
                    return false;
                }

                // Attributes 115, 108, 109, 104 and 105 are required; qop, nonce count and cnonce
                // are optional.
                if (userName == null || method == null || uri == null || realm == null || nonce == null) {
                    log.warn("Incorrect Digest-Authentication attributes.");
                    return false;
                }

                RadiusAttributeString qop = (RadiusAttributeString) packet.getAttribute(-1, 110);

                RadiusAttribute nonceCount = packet.getAttribute(-1, 114);

                RadiusAttribute cnonce = packet.getAttribute(-1, 113);

                byte[] colon = ":".getBytes("UTF-8");
                MessageDigest md5 = MessageDigest.getInstance("MD5");

                // Вычисляем A1 = username ":" realm ":" passwd
                md5.update(userName.getDataAsByteArray());
                md5.update(colon);
                md5.update(realm.getDataAsByteArray());
                md5.update(colon);
                md5.update(openPassw.getBytes("UTF-8"));
                byte[] a1 = md5.digest();
                // Переводим в шестнадцатиричную форму
                a1 = Utils.bytesToHexString(a1).toLowerCase().getBytes("UTF-8");

                md5.reset();

                // Вычисяем a2 для client->server = method ":" digest-uri-value
                md5.update(method.getDataAsByteArray());
                md5.update(colon);
                md5.update(uri.getDataAsByteArray());
                byte[] a2 = md5.digest();
                // Переводим в шестнадцатиричную форму
                a2 = Utils.bytesToHexString(a2).toLowerCase().getBytes("UTF-8");

                // Проверяем полученный ответ client -> server
                byte[] nonceBytes = nonce.getValue().getBytes("UTF-8");
                md5.reset();
                md5.update(a1);
                md5.update(colon);
                md5.update(nonceBytes);
                md5.update(colon);
                // With a non-empty qop (110), the hash also covers the nonce count (114), cnonce
                // (113) and qop. If qop is set but 114 or 113 is absent, calling
                // getDataAsByteArray on null throws and the catch leads to false.
                if (qop != null) {
                    byte[] qopData = qop.getDataAsByteArray();
                    if (qopData != null & qopData.length > 0) {
                        md5.update(nonceCount.getDataAsByteArray());
                        md5.update(colon);
                        md5.update(cnonce.getDataAsByteArray());
                        md5.update(colon);
                        md5.update(qopData);
                        md5.update(colon);
                    }
                }
                md5.update(a2);

                byte[] resp = md5.digest();
                // This comparison ignores case, unlike the one in checkDigestMD5Password.
                if (!Utils.bytesToHexString(resp).toLowerCase().equals(digestResponse.getValue().toLowerCase())) {
                    return false;
                }

                // вычисляем значение для дополнительного атрибута (ответ)
                md5.reset();
                md5.update(colon);
                md5.update(uri.getDataAsByteArray());
                a2 = md5.digest();
                // Переводим в шестнадцатиричную форму
                a2 = Utils.bytesToHexString(a2).toLowerCase().getBytes("UTF-8");

                md5.reset();
                md5.update(a1);
                md5.update(colon);
                md5.update(nonceBytes);
                md5.update(colon);
                if (qop != null) {
                    byte[] qopData = qop.getDataAsByteArray();
                    if (qopData != null & qopData.length > 0) {
                        md5.update(nonceCount.getDataAsByteArray());
                        md5.update(colon);
                        md5.update(cnonce.getDataAsByteArray());
                        md5.update(colon);
                        md5.update(qopData);
                        md5.update(colon);
                    }
                }
                md5.update(a2);

                resp = md5.digest();
                response.setAttribute(new RadiusAttributeString(-1, 106, Utils.bytesToHexString(resp).toLowerCase()));

                return true;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        // если аттрибут не null то все плохо, если null то метод не используеться
        return false;
    }

    /**
     * Standalone entry point that prints the hex MD5 of five fixed strings joined by colons;
     * nothing in this class calls it.
     */
    public static void main(String[] args) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] colon = ":".getBytes("UTF-8");

        MessageDigest md5 = MessageDigest.getInstance("MD5");

        md5.update("nextnonce=3bada1a0".getBytes("UTF-8"));
        md5.update(colon);

        md5.update("auth".getBytes("UTF-8"));
        md5.update(colon);

        md5.update("756933f735fcd93f90a4bbdd5467f263".getBytes("UTF-8"));
        md5.update(colon);

        md5.update("56593a80".getBytes("UTF-8"));
        md5.update(colon);

        md5.update("00000001".getBytes("UTF-8"));

        byte[] resp = md5.digest();

        System.out.println(Utils.bytesToHexString(resp));
    }

    /**
     * Tries each scheme in turn and returns true at the first match. The later checks, which may
     * write into response, run only if the earlier ones fail.
     */
    public static boolean checkPassword(Nas<?, ?, ?> nas, String openPassw, RadiusPacket packet, RadiusPacket response, byte[] secret) {
        // 1. Возможно пасс в открытом виде пришел
        RadiusAttributeString pswd = (RadiusAttributeString)packet.getAttribute(-1, 2);
        if( pswd != null ) {
            String userPassw = pswd.getValue();

            // Attribute 2 matches when it equals openPassw or when its Utils.getDigest value does,
            // so openPassw may hold either the clear password or that digest.
            if( userPassw != null && openPassw != null )
                if( userPassw.equals(openPassw) || Utils.getDigest(userPassw).equals(openPassw) )
                    return true;
        }

        // 2.1 Проверим пасс в MD5 Digest
        if (RadiusUtils.checkDigestMD5Password(packet, openPassw)) {
            return true;
        }
        // 3. Проверим пасс в MD5 CHAP
        if (RadiusUtils.checkChapPassword(packet, openPassw)) {
            return true;
        }

        // 4. Проверим пасс в MSCHAPv2
        boolean addTypesAndPolicy = nas.getConf().getInt("add.mppe.enc.types.and.policy", 1) == 1;

        if (MSUtils.checkMSChapV2Password(packet, response, openPassw, secret, addTypesAndPolicy)) {
            return true;
        }

        // 5. Проверим пасс в Digest-аутентификации (атрибуты 103-115)
        if (RadiusUtils.checkDigestPassword(packet, response, openPassw)) {
            return true;
        }

        return false;
    }

    /**
     * Global switch checked on every insertToLog and addToLog call; it is volatile, so a change
     * made by one thread is seen by others without locking.
     */
    public static volatile boolean logEnable = true;

    /**
     * Starts a log row for a packet and returns its generated id, which addToLog takes as recordId
     * to append later packets to the same row. Returns 0 when logging is off or on any error.
     */
    public static int insertToLog(DefaultServerSetup setup, int mid, RadiusPacket packet, Date logMonthDate) {
        int result = 0;

        if( ! logEnable )
            return 0;

        String query = null;

        // There is one table per module mid and month of logMonthDate, so addToLog must get the
        // same mid and date to find the row.
        String tableName = getLogTableName(mid, logMonthDate);

        Connection con = setup.getDBTrashOrMasterConnectionFromPool(tableName);

        try {
            // Makes sure the monthly table exists before the insert, since a new month starts
            // without one.
            checkAndCreateLogTable(setup, tableName, con);

            query = "INSERT INTO " + tableName + " ( requests ) VALUES ( ? )";
            PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            // Each entry begins with a newline, the current day of the month and the time, then
            // the packet text.
            ps.setString(1, "\n" + TimeUtils.format(new Date(), "dd HH:mm:ss") + "\n" + packet.toString());
            ps.executeUpdate();

            // The generated id of the new row; result stays 0 if anything above threw.
            result = ServerUtils.lastInsertId(ps);

            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The connection is returned in finally, on success and on failure.
            ServerUtils.closeConnection(con);
        }

        return result;
    }

    /**
     * Appends a packet's text to row recordId in the monthly table. It does not create the table,
     * and a missing row only produces an error log.
     */
    public static void addToLog(DefaultServerSetup setup, int mid, RadiusPacket packet, Date logMonthDate, int recordId) {
        if (!logEnable)
            return;

        Connection con = null;
        String query = null;
        try {
            String tableName = getLogTableName(mid, logMonthDate);
            con = setup.getDBTrashOrMasterConnectionFromPool(tableName);
            // A null connection skips the update without any log.
            if (con != null) {
                String logString = packet.toString();

                // LOW_PRIORITY and CONCAT follow MySQL syntax. The new entry is joined to the
                // existing text with a space and carries the same timestamp header as in
                // insertToLog.
                query = "UPDATE LOW_PRIORITY " + tableName + " SET requests=CONCAT( requests, ' ', ? ) WHERE id=?";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setString(1, "\n" + TimeUtils.format(new Date(), "dd HH:mm:ss") + "\n" + logString);
                ps.setInt(2, recordId);

                // Zero updated rows means no row with that id exists in the table for this mid and
                // month.
                if( ps.executeUpdate() == 0 ) {
                    log.error( "RadiusUtils.addToLog - can't append: date=" + logMonthDate.getTime() + " tableName=" + tableName + " record_id=" + recordId + " log:\n" + logString );
                }

                ps.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Hands the CREATE statement, with an auto-increment id key and a LONGTEXT requests column, to
     * setup.checkAndCreatePeriodicTableName together with the connection.
     */
    private static void checkAndCreateLogTable(DefaultServerSetup setup, String tableName, Connection con) {
        String query = "CREATE TABLE " + tableName + "("
                + " id int auto_increment primary key NOT NULL, "
                + " requests LONGTEXT NOT NULL )";
        setup.checkAndCreatePeriodicTableName(con, tableName, query);
    }

    /**
     * The name is built by ServerUtils.getModuleMonthTableName from the prefix log_server, the
     * date and mid.
     */
    private static String getLogTableName(int mid, Date date) {
        return ServerUtils.getModuleMonthTableName("log_server", date, mid);
    }
}
