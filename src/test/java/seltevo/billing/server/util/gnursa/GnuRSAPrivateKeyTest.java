/*
 * Builds a private key in the GNU raw RSA layout from a fresh 1024-bit JDK key pair. It checks
 * that the converted key, reloaded from its PKCS#8 encoding, lets RSA.decrypt recover what the
 * public key encrypted with raw RSA. It also expects a key with CRT parts, and a raw key with one
 * byte altered, to be refused.
 */
package seltevo.billing.server.util.gnursa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class GnuRSAPrivateKeyTest
{
    @Test
    void gnuRawKeyDecryptsWhatThePublicKeyEncrypted() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey)pair.getPrivate();

        // GNU raw layout: magic, version 1, then p, q, e, d with 4-byte lengths
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.writeBytes(Registry.MAGIC_RAW_RSA_PRIVATE_KEY);
        raw.write(1);
        for (BigInteger x : new BigInteger[] { crt.getPrimeP(), crt.getPrimeQ(), crt.getPublicExponent(), crt.getPrivateExponent() })
        {
            byte[] bytes = x.toByteArray();
            // Each number goes out as a 4-byte big-endian length and then its two's-complement
            // bytes. A sign byte that toByteArray adds for a number with its top bit set therefore
            // counts in the length.
            raw.writeBytes(ByteBuffer.allocate(4).putInt(bytes.length).array());
            raw.writeBytes(bytes);
        }
        byte[] rawKey = raw.toByteArray();

        // as FileUtils does: the printed PKCS#8 form is loaded again and decrypts
        RSAPrivateKey converted = GnuRSAPrivateKey.convertGnuRsaKeyCrutch(rawKey);
        RSAPrivateKey key = (RSAPrivateKey)KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(converted.getEncoded()));
        // Cp1251 gives one byte per character, 12 bytes here. The first byte, for 'l', is below
        // 0x80, so toByteArray of the decrypted number returns exactly these bytes with no sign
        // byte in front.
        byte[] text = "lic_лицензия".getBytes(Charset.forName("Cp1251"));
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        BigInteger c = new BigInteger(1, cipher.doFinal(text));
        assertEquals("lic_лицензия", new String(RSA.decrypt(key, c).toByteArray(), "Cp1251"));

        // a key with CRT parts is refused, and so is a raw key of another kind
        assertThrows(IllegalArgumentException.class, () -> RSA.decrypt(crt, c));
        rawKey[3]++;
        assertThrows(IllegalArgumentException.class, () -> GnuRSAPrivateKey.convertGnuRsaKeyCrutch(rawKey));
    }
}
