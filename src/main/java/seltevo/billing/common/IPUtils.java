package seltevo.billing.common;

/**
 * IPv4 address conversions. An address as a number is big-endian: the first octet is the highest byte.
 */
public class IPUtils {

	/** Dotted quad of the low 32 bits. */
	public static String convertLongIpToString(long ip) {
		return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
	}

	/** Dotted quad of a signed 32-bit address. */
	public static String convertIpToString(int ip) {
		return convertLongIpToString(ip);
	}

	/** The address as a signed 32-bit value; an invalid address gives -1. */
	public static int convertStringIPtoInt(String ip) {
		return (int) isIPaddress(ip);
	}

	/**
	 * Returns the address as an unsigned value (0..0xFFFFFFFF), or -1 when the text is not four
	 * dot-separated numbers 0..255. Blanks around a number are allowed.
	 */
	public static long isIPaddress(String ip) {
		if (ip == null)
			return -1;
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4)
			return -1;
		long result = 0;
		for (String part : parts) {
			part = part.trim();
			if (!part.matches("\\d{1,3}"))
				return -1;
			int octet = Integer.parseInt(part);
			if (octet > 255)
				return -1;
			result = (result << 8) | octet;
		}
		return result;
	}
}
