package seltevo.billing.server.util.gnursa;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;

/**
 * An RSA private key in the GNU Crypto raw layout: the 4 magic bytes
 * {@link Registry#MAGIC_RAW_RSA_PRIVATE_KEY}, the version byte 0x01, then p, q, e and d, each as
 * a 4-byte big-endian length and the number's bytes.
 */
public class GnuRSAPrivateKey
    extends GnuRSAKey
    implements PrivateKey, RSAPrivateKey
{
    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger d;

    public GnuRSAPrivateKey(BigInteger p, BigInteger q, BigInteger e, BigInteger d)
    {
        super(p.multiply(q), e);
        this.p = p;
        this.q = q;
        this.d = d;
    }

    /**
     * Reads a key in the raw layout and gives it as a JDK key of modulus and private exponent only
     * (no CRT parts, as RSA.decrypt needs). Its getEncoded() is PKCS#8.
     */
    public static RSAPrivateKey convertGnuRsaKeyCrutch(byte[] raw) throws Exception
    {
        GnuRSAPrivateKey key = valueOf(raw);
        RSAPrivateKeySpec spec = new RSAPrivateKeySpec(key.getModulus(), key.getPrivateExponent());
        return (RSAPrivateKey)KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

    private static GnuRSAPrivateKey valueOf(byte[] raw)
    {
        ByteBuffer buf = ByteBuffer.wrap(raw);
        byte[] magic = new byte[Registry.MAGIC_RAW_RSA_PRIVATE_KEY.length];
        buf.get(magic);
        if (!Arrays.equals(magic, Registry.MAGIC_RAW_RSA_PRIVATE_KEY))
            throw new IllegalArgumentException("magic");
        if (buf.get() != 0x01)
            throw new IllegalArgumentException("version");
        BigInteger p = readNumber(buf);
        BigInteger q = readNumber(buf);
        BigInteger e = readNumber(buf);
        BigInteger d = readNumber(buf);
        return new GnuRSAPrivateKey(p, q, e, d);
    }

    private static BigInteger readNumber(ByteBuffer buf)
    {
        byte[] bytes = new byte[buf.getInt()];
        buf.get(bytes);
        return new BigInteger(1, bytes);
    }

    public BigInteger getPrivateExponent()
    {
        return d;
    }

    /** The raw layout; other encodings are not supported. */
    public byte[] getEncoded(int encodingId)
    {
        if (encodingId != Registry.RAW_ENCODING_ID)
            throw new IllegalArgumentException("format not supported");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(Registry.MAGIC_RAW_RSA_PRIVATE_KEY);
        out.write(0x01);
        for (BigInteger x : new BigInteger[] { p, q, getE(), d })
        {
            byte[] bytes = x.toByteArray();
            out.writeBytes(ByteBuffer.allocate(4).putInt(bytes.length).array());
            out.writeBytes(bytes);
        }
        return out.toByteArray();
    }
}
