/*
 * Shared constants for the RSA key classes in this package.
 */
package seltevo.billing.server.util.gnursa;

public interface Registry {

	/**
	 * getEncoded() with no argument passes this id.
	 */
	public static final int RAW_ENCODING_ID = 0x01;

	public static final byte[] MAGIC_RAW_RSA_PRIVATE_KEY = { 0x47, RAW_ENCODING_ID, 0x52, //
	        (byte) 0x70 // 0x70 = 'p'
	};

	/** The "RSA-KPG" algorithm Id. */
	public static final String RSA_KPG = "rsa";

}
