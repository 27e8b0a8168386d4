package seltevo.billing.server.util.gnursa;

import java.math.BigInteger;
import java.security.Key;
import java.security.interfaces.RSAKey;

public abstract class GnuRSAKey
    implements Key, RSAKey
{

    // Fields.
    // -------------------------------------------------------------------------

    /** This key's modulus. */
    private final BigInteger n;

    /** This key's public exponent (except for private keys). */
    private final BigInteger e;

    // Constructor(s).
    // -------------------------------------------------------------------------

    /**
     * Protected constructor to be used by subclasses.
     *
     * @param n This key's modulus.
     * @param e This key's public exponent, or <code>null</code>.
     */
    protected GnuRSAKey(BigInteger n, BigInteger e)
    {
        this.n = n;
        this.e = e;
    }

    // Methods implementing java.security.Key interface.
    // -------------------------------------------------------------------------

    /**
     * Returns the standard algorithm name for this key.
     *
     * @return The name of the algorithm associated with this key.
     */
    public String getAlgorithm()
    {
        return Registry.RSA_KPG;
    }

    /**
     * Returns the encoded form of this key in <i>RAW</i> encoding. This is an
     * alias for <i>-</i><code>getEncoded(RAW_ENCODING_ID)</code>.
     *
     * @return The encoded form of this key.
     */
    @Deprecated
    public byte[] getEncoded()
    {
        return getEncoded(Registry.RAW_ENCODING_ID);
    }

    /**
     * Returns the name of the encoding format for this key. Currently this is
     * always <code>null</code>.
     *
     * @return The name of the encoding format for this key.
     */
    public String getFormat()
    {
        return null;
    }

    // Methods implementing java.security.interfaces.RSAKey interface.
    // -------------------------------------------------------------------------

    /**
     * Returns the key modulus (<code>n</code>).
     *
     * @return This key's modulus.
     */
    public BigInteger getN()
    {
        return n;
    }

    /**
     * Returns the key modulus. This is an alias for
     * <i>-</i><code>getN()</code>.
     *
     * @return This key's modulus.
     */
    public BigInteger getModulus()
    {
        return getN();
    }

    /**
     * Returns the key's public exponent. This is an alias for
     * <i>-</i><code>getE()</code>.
     *
     * @return The key's public exponent, or <code>null</code>.
     */
    public BigInteger getPublicExponent()
    {
        return getE();
    }

    /**
     * Returns the key's public exponent.
     *
     * @return The key's public exponent, or <code>null</code>.
     */
    public BigInteger getE()
    {
        return e;
    }

    /**
     * Returns the encoded form of this key in the given encoding.
     *
     * @param encodingId The encoding identifier.
     * @return The encoded form of this key.
     */
    public abstract byte[] getEncoded(int encodingId);

    // java.lang.Object Overriden method.
    // -------------------------------------------------------------------------

    /**
     * Overrides the <code>java.lang.Object.equals()</code> contract.
     *
     * @param obj The other RSA key to compare to.
     * @return <code>true</code> if the argument is an RSA key with the same
     * modulus as this object.
     */
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (!(obj instanceof RSAKey))
            return false;

        RSAKey that = (RSAKey) obj;
        return n.equals(that.getModulus());
    }
}
