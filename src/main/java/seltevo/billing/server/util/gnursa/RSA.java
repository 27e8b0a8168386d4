/*
 * Applies a raw RSA private-key operation to a number.
 */
package seltevo.billing.server.util.gnursa;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;

public class RSA {

	public static final BigInteger decrypt(RSAPrivateKey priv, BigInteger m)
	        throws Exception {

	    BigInteger n = priv.getModulus();

	    // m must lie in 0..n-1; with n=33, 32 is accepted and 33 is rejected.
	    if (m.compareTo(BigInteger.ZERO) < 0
	            || m.compareTo(n.subtract(BigInteger.ONE)) > 0)
	        throw new IllegalArgumentException("representative out of range");

	    BigInteger c;

	    // CRT keys are rejected, so only the plain exponent d is used, giving m^d mod n.
	    if (priv instanceof RSAPrivateCrtKey) {
	        throw new IllegalArgumentException("privateKey is RSAPrivateCrtKey");
	    } else {
	        BigInteger d = priv.getPrivateExponent();
	        c = m.modPow(d, n);
	    }

	    return c;
	}

}
