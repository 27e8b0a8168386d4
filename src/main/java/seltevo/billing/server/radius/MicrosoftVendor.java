/*
 * Checks MS-CHAP v2 passwords and handles MPPE keys for RADIUS replies. checkMSChap_V2Password
 * splits the peer's response and recomputes the 24-byte NT response through generateNTResponse,
 * which uses challengeHash, NTPasswordHash and three DES_Encrypt calls keyed through
 * insertParityBits. On a match it builds the authenticator response string with
 * generateAuthenticatorResponse. The two mppeKey overloads derive direction-specific keys by
 * hashing a master key with fixed padding and magic byte arrays. cryptMppeKey salts a key and XORs
 * it with chained digests over the shared secret and request authenticator.
 */
package seltevo.billing.server.radius;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ru.seltevo.common.Utils;

import sun.security.util.BitArray;

/**
 *
 *  Microsoft attributes.
 *
 *
 */

public class MicrosoftVendor {

    ///////////////////////////////////////////////////////////////////////////
    //      debug
    ///////////////////////////////////////////////////////////////////////////


    private static boolean debug = false;

    ///////////////////////////////////////////////////////////////////////////
    //      Microsoft attributes
    ///////////////////////////////////////////////////////////////////////////

    public final static int MS_chap_response                    = 1;
    public final static int MS_chap_error                       = 2;
    public final static int MS_chap_cpw_1                       = 3;
    public final static int MS_chap_cpw_2                       = 4;
    public final static int MS_chap_lm_enc_pw                   = 5;
    public final static int MS_chap_nt_enc_pw                   = 6;
    public final static int MS_mppe_encryption_policy           = 7;
    public final static int MS_mppe_encryption_types            = 8;
    public final static int MS_ras_vendor                       = 9;
    public final static int MS_chap_domain                      = 10;
    public final static int MS_chap_challenge                   = 11;
    public final static int MS_chap_mppe_keys                   = 12;
    public final static int MS_bap_usage                        = 13;
    public final static int MS_link_utilization_threshold       = 14;
    public final static int MS_link_drop_time_limit             = 15;
    public final static int MS_mppe_send_key                    = 16;
    public final static int MS_mppe_recv_key                    = 17;
    public final static int MS_old_arap_password                = 18;
    public final static int MS_ras_version                      = 19;
    public final static int MS_new_arap_password                = 20;
    public final static int MS_arap_password_change_reason      = 21;
    public final static int MS_filter                           = 22;
    public final static int MS_acct_auth_type                   = 23;
    public final static int MS_acct_eap_type                    = 24;
    public final static int MS_chap2_response                   = 25;
    public final static int MS_chap2_success                    = 26;
    public final static int MS_chap2_cpw                        = 27;
    public final static int MS_primary_dns_server               = 28;
    public final static int MS_secondary_dns_server             = 29;
    public final static int MS_primary_nbns_server              = 30;
    public final static int MS_secondary_nbns_server            = 31;
    /**
     * The sequence jumps from 31 to 33, so no constant here has the value 32.
     */
    public final static int MS_arap_challenge                   = 33;
    public final static int MS_framed_encryption_type           = 200;

/*
MS-CHAP-Challenge,            MS / 11
MS-CHAP-Response,             MS / 1
MS-CHAP-Error,                MS / 2
MS-CHAP2-Response,            MS / 25
MS-CHAP2-Success,             MS / 26
MS-CHAP2-CPW,                 MS / 27
MS-CHAP-Domain		      MS / 10
*/


    /*
     * Checks an MS-CHAP v2 response of 49 bytes: the peer challenge is taken
     * from offset 0 (16 bytes), the NT response from offset 24 (24 bytes).
     * Returns the authenticator response on success, otherwise null.
     */
    public static byte[] checkMSChap_V2Password(byte[] challenge, byte[] responseBytes,
            String userName, String userPassword, String welcome) {
        // result stays null when the input is rejected, when hashing or encoding throws, or when
        // the comparison below returns null early.
        byte[] result = null;
        // Exactly 49 response bytes are required. Any other length, or a null challenge, name or
        // response, goes to the stderr branch and returns null. userPassword is not checked here,
        // so a null password throws inside the try below and is caught there.
        if (challenge != null && userName != null && responseBytes != null
                && responseBytes.length == 49) {
            // Only the text after the first backslash is kept, e.g. "WORK\\guest" becomes "guest"
            // and "A\\B\\c" becomes "B\\c". Both the NT response and the authenticator response
            // hash this stripped name.
            int pos = userName.indexOf('\\');
            if (pos >= 0) {
                // drop the domain part of "DOMAIN\\user"
                userName = userName.substring(pos + 1);
            }
            byte[] peerChallenge = new byte[16];
            byte[] ntResponse    = new byte[24];
            // Bytes 16 to 23 and the final byte 48 are not read by this method.
            System.arraycopy(responseBytes,  0, peerChallenge, 0, 16);
            System.arraycopy(responseBytes, 24, ntResponse, 0, 24);
            try {
                // The name is hashed as single-byte ISO-8859-1 text, while the password is hashed
                // with MD4 as UTF-16LE, the encoding generateNTResponse expects. Changing either
                // encoding changes every computed hash.
                byte[] userNameBytes = userName.getBytes("ISO-8859-1");
                byte[] userPasswBytes = userPassword.getBytes("UTF-16LE");
                byte[] myNtResponse = generateNTResponse(challenge, peerChallenge, userNameBytes, userPasswBytes);
                // Both arrays are 24 bytes, so all 24 are compared, and the first differing byte
                // rejects the login.
                for (int i = 0; i < myNtResponse.length && i < ntResponse.length; i++) {
                    if (myNtResponse[i] != ntResponse[i]) {
                        return null;
                    }
                }
                // On a match the reply is "S=" followed by the digest in hex, plus " M=" and the
                // welcome text when welcome is non-null. The whole string is encoded as cp1251
                // bytes.
                result = generateAuthenticatorResponse(challenge, peerChallenge, userNameBytes, userPasswBytes, ntResponse, welcome).getBytes("cp1251");
            } catch (Exception ex) {
                // Any failure here, such as a missing algorithm, an unsupported encoding or a null
                // password, is only printed, and null is returned.
                ex.printStackTrace();
            }
        } else {
            System.err.println("Not valid MS Chap v2 request! [" + challenge + " " + userName + " " + responseBytes + " " + (responseBytes != null ? responseBytes.length : 0) + "]");
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    //     MS Key
    ///////////////////////////////////////////////////////////////////////////

    private static final byte[] magic1 = {
        0x54, 0x68, 0x69, 0x73, 0x20, 0x69, 0x73, 0x20,
        0x74, 0x68, 0x65, 0x20, 0x4d, 0x50, 0x50, 0x45,
        0x20, 0x4d, 0x61, 0x73, 0x74, 0x65, 0x72, 0x20,
        0x4b, 0x65, 0x79
    };

    /**
     * magic2 and magic3 are the two direction constants that mppeKey chooses between. Swapping
     * them swaps the send and receive keys.
     */
    private static final byte[] magic2 = {
        0x4f, 0x6e, 0x20, 0x74, 0x68, 0x65, 0x20, 0x63,
        0x6c, 0x69, 0x65, 0x6e, 0x74, 0x20, 0x73, 0x69,
        0x64, 0x65, 0x2c, 0x20, 0x74, 0x68, 0x69, 0x73,
        0x20, 0x69, 0x73, 0x20, 0x74, 0x68, 0x65, 0x20,
        0x73, 0x65, 0x6e, 0x64, 0x20, 0x6b, 0x65, 0x79,
        0x3b, 0x20, 0x6f, 0x6e, 0x20, 0x74, 0x68, 0x65,
        0x20, 0x73, 0x65, 0x72, 0x76, 0x65, 0x72, 0x20,
        0x73, 0x69, 0x64, 0x65, 0x2c, 0x20, 0x69, 0x74,
        0x20, 0x69, 0x73, 0x20, 0x74, 0x68, 0x65, 0x20,
        0x72, 0x65, 0x63, 0x65, 0x69, 0x76, 0x65, 0x20,
        0x6b, 0x65, 0x79, 0x2e
    };

    private static final byte[] magic3 = {
        0x4f, 0x6e, 0x20, 0x74, 0x68, 0x65, 0x20, 0x63,
        0x6c, 0x69, 0x65, 0x6e, 0x74, 0x20, 0x73, 0x69,
        0x64, 0x65, 0x2c, 0x20, 0x74, 0x68, 0x69, 0x73,
        0x20, 0x69, 0x73, 0x20, 0x74, 0x68, 0x65, 0x20,
        0x72, 0x65, 0x63, 0x65, 0x69, 0x76, 0x65, 0x20,
        0x6b, 0x65, 0x79, 0x3b, 0x20, 0x6f, 0x6e, 0x20,
        0x74, 0x68, 0x65, 0x20, 0x73, 0x65, 0x72, 0x76,
        0x65, 0x72, 0x20, 0x73, 0x69, 0x64, 0x65, 0x2c,
        0x20, 0x69, 0x74, 0x20, 0x69, 0x73, 0x20, 0x74,
        0x68, 0x65, 0x20, 0x73, 0x65, 0x6e, 0x64, 0x20,
        0x6b, 0x65, 0x79, 0x2e
    };

    /**
     * 40 zero bytes (the default array contents), hashed between the master key and the magic.
     */
    private static final byte[] SHSpad1 = new byte[40];

    /**
     * 40 bytes of 0xF2, hashed after the magic.
     */
    private static final byte[] SHSpad2 = {
        (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2,
        (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2,
        (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2,
        (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2,
        (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2
    };

    /*
     * Derives an MPPE key as SHA1(masterKey + SHSpad1 + magic + SHSpad2),
     * truncated to startKeyLen bytes. The magic (magic2 or magic3) depends on
     * the key direction and on the side (server or client).
     */
    public static byte[] mppeKey(byte[] masterKey, int startKeyLen, boolean isSend, boolean isServer) {
        // The server's send key uses magic3 and the client's send key uses magic2. So with the
        // same master key, one side's send key equals the other side's receive key.
        byte[] magic = null;
        if (isSend)
            magic = isServer ? magic3 : magic2;
        else
            magic = isServer ? magic2 : magic3;

        try {
            // The SHA-1 digest is 20 bytes, so startKeyLen 16 keeps the first 16 bytes. A
            // startKeyLen above 20 or below 0 makes arraycopy throw, which is caught and yields
            // null.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(masterKey);
            md.update(SHSpad1);
            md.update(magic);
            md.update(SHSpad2);
            byte[] digest = md.digest();
            byte[] key = new byte[startKeyLen];
            System.arraycopy(digest, 0, key, 0, startKeyLen);

            return key;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Derives a 16-byte MPPE send or receive key from the master key.
     * requestAuth and secret are not used.
     *
     * @param isSend - whether the send key is needed (otherwise the receive key)
     */
    public static byte[] mppeKey(byte[] masterKey, boolean isSend, byte[] requestAuth, byte[] secret) {
        // Same derivation as the server side of the other overload, with the length fixed at 16:
        // isSend picks magic3, otherwise magic2. "SHA" and "SHA1" both name SHA-1 in the standard
        // Java providers.
        byte[] result = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(masterKey);
            md.update(SHSpad1);
            if (isSend) {
                md.update(magic3);
            } else {
                md.update(magic2);
            }
            md.update(SHSpad2);
            result = new byte[16];
            System.arraycopy(md.digest(), 0, result, 0, 16);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null is returned only if hashing throws, e.g. when masterKey is null.
        return result;
    }

    /**
     * The output is the 2 salt bytes followed by one encrypted buffer: a length byte, the key and
     * zero padding, XORed 16 bytes at a time with a digest keystream. Each later block's digest
     * covers the previous ciphertext block, so blocks must be produced in order. Only the first 16
     * bytes of each Utils.getDigestBytes result are used.
     */
    public static final byte[] cryptMppeKey(byte[] key, byte[] secret, byte[] requestAuth) {
        // salt: high bit set, the remaining bits random
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[2];
        // salt[0] is 0x80 | (0..15 << 3) | (0..7), so it ranges from 0x80 to 0xFF with the high
        // bit always set. salt[1] can be any byte.
        salt[0] = (byte) (0x80 | (random.nextInt(16) << 3) | random.nextInt(8));
        salt[1] = (byte) random.nextInt(256);

        int authPassLen = 16;
        // The length byte plus the key is rounded up to a multiple of 16. A 16-byte key gives 17,
        // then 17 + 15 = 32. When the sum is already a multiple of 16, a whole block is added,
        // e.g. a 15-byte key gives 16 + 16 = 32.
        int len = key.length + 1;
        len += 16 - (len % 16);

        byte[] buf = new byte[len];
        // The key length is stored in one byte. The bytes after the key stay zero as padding up to
        // len.
        buf[0] = (byte) key.length;
        System.arraycopy(key, 0, buf, 1, key.length);

        byte[] result = null;
        byte[] b = null;
        byte[] c = null;
        for (int i = 0; i < len; i += 16) {
            if (i == 0) {
                // b(1) = digest(S + RA + salt)
                byte[] hashBase = new byte[secret.length + requestAuth.length + salt.length];
                System.arraycopy(secret, 0, hashBase, 0, secret.length);
                System.arraycopy(requestAuth, 0, hashBase, secret.length, requestAuth.length);
                System.arraycopy(salt, 0, hashBase, secret.length + requestAuth.length, salt.length);
                b = Utils.getDigestBytes(hashBase);
            } else {
                // b(i) = digest(S + c(i-1))
                byte[] secretAndC = new byte[secret.length + c.length];
                System.arraycopy(secret, 0, secretAndC, 0, secret.length);
                System.arraycopy(c, 0, secretAndC, secret.length, c.length);
                b = Utils.getDigestBytes(secretAndC);
            }
            // A fresh c is made on each pass because the next block's digest reads the previous
            // ciphertext. The XOR result also overwrites buf in place.
            c = new byte[authPassLen];
            for (int j = 0; j < authPassLen; j++) {
                c[j] = (byte) (buf[i + j] ^ b[j]);
            }
            System.arraycopy(c, 0, buf, i, 16);
        }
        // The result is 2 + len bytes, e.g. 34 for a 16-byte key.
        result = new byte[salt.length + buf.length];
        System.arraycopy(salt, 0, result, 0, salt.length);
        System.arraycopy(buf, 0, result, salt.length, buf.length);

        return result;
    }

    /**
     * Variant used by main. It runs the same two-round digest as the String overload, but the
     * result starts with ident cast to a char and has no M= part. ident 0 therefore puts a NUL
     * character before "S=".
     */
    private static String generateAuthenticatorResponse(byte[] authenticatorChallenge, byte[] peerChallenge,
            byte[] userName, byte[] userPassword, byte[] ntResponse, byte ident) throws Exception {
        String rc = null;
        byte[] passwordHash = NTPasswordHash(userPassword);

        // The MD4 hash is hashed again with MD4, so the first SHA round covers MD4(MD4(UTF-16LE
        // password)).
        byte[] passwordHashHash = NTPasswordHash(passwordHash);

        byte Magic1[] = {0x4D, 0x61, 0x67, 0x69, 0x63, 0x20, 0x73, 0x65, 0x72, 0x76,
            0x65, 0x72, 0x20, 0x74, 0x6F, 0x20, 0x63, 0x6C, 0x69, 0x65,
            0x6E, 0x74, 0x20, 0x73, 0x69, 0x67, 0x6E, 0x69, 0x6E, 0x67,
            0x20, 0x63, 0x6F, 0x6E, 0x73, 0x74, 0x61, 0x6E, 0x74
        };

        byte Magic2[] = {0x50, 0x61, 0x64, 0x20, 0x74, 0x6F, 0x20, 0x6D, 0x61, 0x6B,
            0x65, 0x20, 0x69, 0x74, 0x20, 0x64, 0x6F, 0x20, 0x6D, 0x6F,
            0x72, 0x65, 0x20, 0x74, 0x68, 0x61, 0x6E, 0x20, 0x6F, 0x6E,
            0x65, 0x20, 0x69, 0x74, 0x65, 0x72, 0x61, 0x74, 0x69, 0x6F, 0x6E
        };

        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(passwordHashHash);
        md.update(ntResponse);
        md.update(Magic1);
        byte[] digest = md.digest();

        byte[] challenge = challengeHash(authenticatorChallenge, peerChallenge, userName);
        md.reset();
        md.update(digest);
        md.update(challenge);
        md.update(Magic2);
        digest = md.digest();

        StringBuffer sb = new StringBuffer();
        sb.append((char) ident);
        sb.append("S=");
        sb.append(Utils.bytesToString(digest).replaceAll(" ", ""));
        rc = sb.toString();
        return rc;
    }

    /**
     * First round: SHA-1 over the double MD4 password hash, the NT response and Magic1. Second
     * round: SHA-1 over that digest, the 8-byte challengeHash and Magic2. The second digest is
     * written as hex with spaces removed.
     */
    private static String generateAuthenticatorResponse(byte[] authenticatorChallenge, byte[] peerChallenge,
            byte[] userName, byte[] userPassword, byte[] ntResponse, String message) throws Exception {
        byte[] passwordHash = NTPasswordHash(userPassword);

        byte[] passwordHashHash = NTPasswordHash(passwordHash);

        byte Magic1[] = {0x4D, 0x61, 0x67, 0x69, 0x63, 0x20, 0x73, 0x65, 0x72, 0x76,
            0x65, 0x72, 0x20, 0x74, 0x6F, 0x20, 0x63, 0x6C, 0x69, 0x65,
            0x6E, 0x74, 0x20, 0x73, 0x69, 0x67, 0x6E, 0x69, 0x6E, 0x67,
            0x20, 0x63, 0x6F, 0x6E, 0x73, 0x74, 0x61, 0x6E, 0x74
        };

        byte Magic2[] = {0x50, 0x61, 0x64, 0x20, 0x74, 0x6F, 0x20, 0x6D, 0x61, 0x6B,
            0x65, 0x20, 0x69, 0x74, 0x20, 0x64, 0x6F, 0x20, 0x6D, 0x6F,
            0x72, 0x65, 0x20, 0x74, 0x68, 0x61, 0x6E, 0x20, 0x6F, 0x6E,
            0x65, 0x20, 0x69, 0x74, 0x65, 0x72, 0x61, 0x74, 0x69, 0x6F, 0x6E
        };

        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(passwordHashHash);
        // The checker passes the client's NT response, which has already matched the recomputed
        // one, so either value gives the same digest here.
        md.update(ntResponse);
        md.update(Magic1);
        byte[] digest = md.digest();

        // This is the same 8-byte challengeHash used for the NT response, tying the reply to both
        // challenges and the stripped user name.
        byte[] challenge = challengeHash(authenticatorChallenge, peerChallenge, userName);
        md.reset();
        md.update(digest);
        md.update(challenge);
        md.update(Magic2);
        digest = md.digest();

        StringBuilder sb = new StringBuilder();
        sb.append("S=");
        sb.append(Utils.bytesToString(digest).replaceAll(" ", ""));
        if (message != null) {
            sb.append(" M=");
            sb.append(message);
        }
        return sb.toString();
    }

    /**
     * Computes the 24-byte NT response.
     * @param authenticatorChallenge
     * @param peerChallenge
     * @param userName
     * @param userPassword must be sent in unicode format ( UTF-16LE )
     * @return
     */
    private static byte[] generateNTResponse(byte[] authenticatorChallenge, byte[] peerChallenge,
            byte[] userName, byte[] userPassword) {
        // If any step throws, the exception is printed and this all-zero 24-byte array is returned
        // instead of null, so the caller's comparison still runs.
        byte[] response = new byte[24];

        try {
            byte[] challengeHash = challengeHash(authenticatorChallenge, peerChallenge, userName);
            if (debug) {
                System.out.println("challengeHash: " + Utils.bytesToString(challengeHash));
                System.out.println("need: D0 2E 43 86 BC E9 12 26");
            }
            byte[] passwordHash = NTPasswordHash(userPassword);

            if (debug) {
                System.out.println("passwordHash: " + Utils.bytesToString(passwordHash));
                System.out.println("need: 44 EB BA 8D 53 12 B8 D6 11 47 44 11 F5 69 89 AE");
            }

            // The 16-byte MD4 hash is zero-padded to 21 bytes, enough for three 7-byte DES keys:
            // bytes 0-6, 7-13 and 14-20. The last key holds two hash bytes and five zeros.
            byte[] z_passwordHash = new byte[21];
            for (int i = 0; i < z_passwordHash.length; i++) {
                z_passwordHash[i] = i < passwordHash.length ? passwordHash[i] : 0;
            }

            byte[] DES_Key = new byte[7];
            System.arraycopy(z_passwordHash, 0, DES_Key, 0, 7);
            // Each key encrypts the same 8-byte challenge hash. Only the first 8 bytes of each
            // output are copied, in key order, into the 24-byte response.
            byte[] auth_1 = DES_Encrypt(challengeHash, DES_Key);
            System.arraycopy(z_passwordHash, 7, DES_Key, 0, 7);
            byte[] auth_2 = DES_Encrypt(challengeHash, DES_Key);
            System.arraycopy(z_passwordHash, 14, DES_Key, 0, 7);
            byte[] auth_3 = DES_Encrypt(challengeHash, DES_Key);

            System.arraycopy(auth_1, 0, response, 0, 8);
            System.arraycopy(auth_2, 0, response, 8, 8);
            System.arraycopy(auth_3, 0, response, 16, 8);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return response;
    }

    private static byte[] challengeHash(byte[] authenticatorChallenge, byte[] peerChallenge,
            byte[] userName) throws NoSuchAlgorithmException {
        // The first 8 bytes of SHA-1 over the peer challenge, the authenticator challenge and the
        // user name, in that order. Reordering the updates changes every response.
        byte[] challengeHash = new byte[8];

        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(peerChallenge);
        md.update(authenticatorChallenge);
        md.update(userName);
        System.arraycopy(md.digest(), 0, challengeHash, 0, 8);

        return challengeHash;
    }

    /**
     * NT Password Hash: MD4 of the password.
     * @param userPassword
     * @return resultant passwordHash
     * @throws NoSuchAlgorithmException
     */
    private static byte[] NTPasswordHash(byte[] userPassword) throws NoSuchAlgorithmException {
        // MD4 comes from Utils.newMD4. Its 16-byte result is padded by generateNTResponse and
        // hashed again by generateAuthenticatorResponse.
        MessageDigest md4 = Utils.newMD4();

        md4.update(userPassword, 0, userPassword.length);
        byte[] passwordHash = md4.digest();

        return passwordHash;
    }

    /**
     * Use DES encryption with the given clear text and secret key.
     * @param clear  clear text message
     * @param key    secret key
     * @return resulting encrypted text
     * @exception Exception
     */
    private static byte[] DES_Encrypt(byte[] clear, byte[] key) throws Exception {
        byte[] result = new byte[8];
        // Only an 8-byte block with a 7-byte key is encrypted. Otherwise an error is printed and
        // eight zero bytes are returned.
        if (clear.length == 8 && key.length == 7) {
            byte[] key8 = insertParityBits(key);
            if (debug) {
                System.out.println("key: " + Utils.bytesToString(key));
                System.out.println("key8:" + Utils.bytesToString(key8));
            }
            // Plain "DES" takes the provider's default mode and padding (ECB with PKCS5 in the
            // standard provider). doFinal on 8 bytes then returns 16 bytes, and callers copy only
            // the first 8.
            Cipher ecipher = Cipher.getInstance("DES");
            ecipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key8, "DES"));
            result = ecipher.doFinal(clear);
        } else {
            System.err.println("DES_Encrypt() params ERROR!");
        }
        return result;
    }

    /*
     * Expands the 7-byte key to 8 bytes, inserting a parity bit after every 7 key bits.
     */
    private static byte[] insertParityBits(byte[] key) {
        byte[] result = null;
        // Bits are read most significant first. After every 7 key bits, the XOR of those 7 bits is
        // written as an eighth bit. For example, a first key byte of 0xFE gives bits 1111111, XOR
        // 1, so the first output byte is 0xFF. No bit is written after the last group, so the low
        // bit of byte 8 stays 0. DES ignores each key byte's low bit.
        BitArray ba = new BitArray(64);
        int bitArrayPos = 0;

        boolean checkBit = false;
        for (int i = 0; i < 56; i++) {
            int byteNum = i / 8;
            // The mask also works for the top bit. The byte is sign-extended to int, but ANDing
            // with 0x80 still yields 128, which is positive.
            boolean bitValue = (key[byteNum] & (1 << (7 - (i % 8)))) > 0;
            if (i != 0 && i % 7 == 0) {
                ba.set(bitArrayPos, checkBit);
                checkBit = bitValue;
                bitArrayPos++;
                ba.set(bitArrayPos, bitValue);
                bitArrayPos++;
            } else {
                checkBit ^= bitValue;
                ba.set(bitArrayPos, bitValue);
                bitArrayPos++;
            }
        }
        result = ba.toByteArray();
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    //      тест
    ///////////////////////////////////////////////////////////////////////////

    public static void main(String[] args) {
        try {
            // user
            byte[] userName = Utils.hexStringToBytes("55 73 65 72"); // "User"
            // passw
            byte[] userpassw = Utils.hexStringToBytes("63 00 6C 00 69 00 65 00 6E 00 74 00 50 00 61 00 73 00 73 00"); // "clientPass" in unicode
            // challenge
            byte[] authenticatorChallenge = Utils.hexStringToBytes("5B 5D 7C 7D 7B 3F 2F 3E 3C 2C 60 21 32 26 26 28");
            // peer challenge
            byte[] peerChallenge = Utils.hexStringToBytes("21 40 23 24 25 5E 26 2A 28 29 5F 2B 3A 33 7C 7E");

            // Runs the computations on fixed sample inputs and prints each result next to the
            // value it should equal, so a mismatch shows by eye.
            byte[] myNTResponse = generateNTResponse(authenticatorChallenge, peerChallenge, userName, userpassw);
            System.out.println("myNTResponse: " + Utils.bytesToString(myNTResponse));
            System.out.println("need: 82 30 9E CD 8D 70 8B 5E A0 8F AA 39 81 CD 83 54 42 33 11 4A 3D 85 D6 DF");

            String authResponse = generateAuthenticatorResponse(
                    authenticatorChallenge, peerChallenge, userName, userpassw, myNTResponse, (byte) 0);
            System.out.println("AuthenticatorResponse: " + authResponse);
            System.out.println("need: S=407A5589115FD0D6209F510FE9C04566932CDA56");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
