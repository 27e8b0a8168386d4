/*
 * Round-trips dotted IPv4 text through long and int forms, including addresses at or above 2^31,
 * and checks that a bad octet or a wrong octet count gives a negative result.
 */
package seltevo.billing.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IPUtilsTest {

	@Test
	void convertsBothWays() {
		assertEquals(0xC0A80A01L, IPUtils.isIPaddress("192.168.10.1"));
		assertEquals(0xFFFFFFFEL, IPUtils.isIPaddress("255.255.255.254"));
		assertEquals("255.255.255.254", IPUtils.convertLongIpToString(0xFFFFFFFEL));
		assertEquals(0xC0A80A01, IPUtils.convertStringIPtoInt("192.168.10.1"));
		assertEquals("192.168.10.1", IPUtils.convertIpToString(0xC0A80A01));
	}

	@Test
	void invalidAddressIsNegative() {
		assertTrue(IPUtils.isIPaddress("192.168.10.256") < 0);
		assertTrue(IPUtils.isIPaddress("192.168.10") < 0);
		assertTrue(IPUtils.isIPaddress("192.168.x.1") < 0);
	}
}
