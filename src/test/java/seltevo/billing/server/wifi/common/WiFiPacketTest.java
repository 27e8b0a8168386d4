/*
 * Checks the digest that WiFiPacket.parse verifies. A serialized packet parses only with the
 * secret it was built with, and only while its bytes are unchanged. An entry with an empty login
 * still passes the check.
 */
package seltevo.billing.server.wifi.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WiFiPacketTest
{
	@Test
	void digestMustMatchTheSecretAndTheEntries()
	{
		WiFiPacket packet = new WiFiPacket();
		packet.setSecret("s1");
		packet.setType(WiFiPacket.TYPE_ADD);
		packet.add(new IpInfo(WiFiUtil.getIp("10.0.0.9"), 1234L, "bob", null));
		byte[] data = packet.serialize();

		WiFiPacket in = new WiFiPacket();
		in.setSecret("s1");
		assertTrue(in.parse(data));
		assertEquals("bob", in.getFirstInfo().getLogin());
		in.setSecret("s2");
		// A wrong secret makes parse throw rather than return false.
		assertThrows(RuntimeException.class, () -> in.parse(data));
		data[16]++; // the last byte of the date
		in.setSecret("s1");
		assertThrows(RuntimeException.class, () -> in.parse(data));
	}

	@Test
	void entryWithEmptyLoginPassesTheDigestCheck()
	{
		WiFiPacket packet = new WiFiPacket();
		packet.setSecret("s1");
		packet.setType(WiFiPacket.TYPE_KILL);
		packet.add(new IpInfo(WiFiUtil.getIp("10.0.0.9"), 1234L, "", null));

		WiFiPacket in = new WiFiPacket();
		in.setSecret("s1");
		assertTrue(in.parse(packet.serialize()));
		// The empty login sent is read back as null.
		assertNull(in.getFirstInfo().getLogin());
	}
}
