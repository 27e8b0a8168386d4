/*
 * Exercises RADIUS attribute handling end to end. A text attribute set is parsed, checked against
 * the dictionary, written in wire form and read back from the raw values. Attribute-set maps are
 * built from prefixed preference keys, and a received Vendor-Specific attribute must yield every
 * sub-attribute it wraps. Long vendor values must keep valid one-byte lengths, and a packet with a
 * Message-Authenticator must survive a write, parse and write unchanged.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary.RadiusAttributeValueType;
import ru.seltevo.common.Preferences;

class RadiusAttributeSetTest {

	/** An attribute set parsed from text, written in wire format and read back through the dictionary. */
	@Test
	void textSetRoundTripsThroughWireFormat() {
		// Pairs are split on both ';' and newlines; the lower-case 'user-name' still resolves to
		// attribute 1, and the unknown name Bogus does not stop the set from being built.
		RadiusAttributeSet set = RadiusAttributeSet.newRadiusAttributeSet(
				"user-name=alice;Session-Timeout=3600\nMS-MPPE-Encryption-Policy=2;Bogus=1");

		assertEquals("alice", set.getStringAttribute(-1, 1, null));
		assertEquals(Integer.valueOf(3600), set.getIntAttribute(-1, 27, null));
		// Attribute 5 was never given, so the lookup yields the supplied default, here null.
		assertNull(set.getIntAttribute(-1, 5, null));
		assertEquals(RadiusAttributeValueType.string, RadiusDictionary.getAttributeInfo(-1, 1).valueType);
		assertEquals(RadiusAttributeValueType.integer, RadiusDictionary.getAttributeInfo(311, 7).valueType);

		ByteBuffer bb = ByteBuffer.allocate(100);
		set.getAttribute(-1, 1).write(bb);
		set.getAttribute(-1, 27).write(bb);
		set.getAttribute(311, 7).write(bb);
		// Each attribute is type, length, value: 7 is the two header bytes plus the five of alice,
		// and 0x0E10 is 3600; the vendor attribute is type 26 of length 12 with vendor id 0x0137,
		// that is 311, wrapping sub-attribute 7 of length 6 that holds 2.
		byte[] expected = {1, 7, 'a', 'l', 'i', 'c', 'e', 27, 6, 0, 0, 0x0E, 0x10,
				26, 12, 0, 0, 1, 0x37, 7, 6, 0, 0, 0, 2};
		byte[] written = new byte[bb.position()];
		bb.flip();
		bb.get(written);
		assertArrayEquals(expected, written);

		// Offsets skip the headers: the name value starts after its two header bytes, and the
		// policy value at 13 + 6 + 2 = 21, so newInstance gets only raw values and must pick the
		// value type from the dictionary.
		RadiusAttribute name = RadiusAttribute.newInstance(-1, 1, ByteBuffer.wrap(written, 2, 5).slice());
		RadiusAttribute policy = RadiusAttribute.newInstance(311, 7, ByteBuffer.wrap(written, 21, 4).slice());
		assertEquals("alice", ((RadiusAttribute.RadiusAttributeString) name).getValue());
		assertEquals(2, ((RadiusAttribute.RadiusAttributeInteger) policy).getValue());
	}

	/** Sets come from keys attrset.<id>.attributes; other keys are ignored. */
	@Test
	void attributeSetMapFromParameters() {
		Preferences p = new Preferences();
		p.set("attrset.5.attributes", "Reply-Message=hi");
		p.set("attrset.x.attributes", "Reply-Message=no");
		p.set("attrset.6.other", "Reply-Message=no");

		// Only the key with a numeric id and the 'attributes' suffix yields an entry; 'x' is not a
		// number and 'other' is the wrong suffix, so the map has one entry, under 5.
		Map<Integer, RadiusAttributeSet> map = RadiusAttributeSet.newRadiusAttributeSetMap(p, "attrset.", "attributes");

		assertEquals(1, map.size());
		assertEquals("hi", map.get(5).getStringAttribute(-1, 18, null));
	}

	/** A Vendor-Specific attribute holding two sub-attributes, followed by Session-Timeout. */
	@Test
	void everySubAttributeOfAVendorSpecificIsParsed() throws Exception {
		// Code 1, identifier 7, length 44: the 20-byte header with a zero authenticator, an
		// 18-byte Vendor-Specific for vendor 311 holding sub-attributes 7 and 8, then attribute 27
		// holding 3600.
		byte[] wire = {1, 7, 0, 44, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				26, 18, 0, 0, 1, 0x37, 7, 6, 0, 0, 0, 2, 8, 6, 0, 0, 0, 6,
				27, 6, 0, 0, 0x0E, 0x10};
		RadiusPacket p = RadiusPacket.parse(ByteBuffer.wrap(wire));

		assertEquals(Integer.valueOf(2), p.getIntAttribute(311, 7, null));
		assertEquals(Integer.valueOf(6), p.getIntAttribute(311, 8, null));
		// Sub-attribute 8 belongs to vendor 311, so it must not also appear as the standard
		// attribute 8.
		assertNull(p.getAttribute(-1, 8));
		assertEquals(Integer.valueOf(3600), p.getIntAttribute(-1, 27, null));
	}

	/** A long vendor string fits its one-byte lengths; a parsed packet is written again with a valid Message-Authenticator. */
	@Test
	void writtenPacketsKeepTheirLengthsAndMessageAuthenticator() throws Exception {
		ByteBuffer bb = ByteBuffer.allocate(300);
		// A 300-byte value cannot fit a one-byte length; the checks require the outer length byte
		// to equal everything written, so the attribute is at most 255 bytes, and the
		// sub-attribute length at offset 7 to be six less, the outer header and vendor id.
		new RadiusAttribute.RadiusAttributeString(311, 25, "x".repeat(300)).write(bb);
		assertEquals(bb.position(), bb.get(1) & 0xFF);
		assertEquals(bb.position() - 6, bb.get(7) & 0xFF);

		byte[] secret = "testing123".getBytes(StandardCharsets.US_ASCII);
		RadiusPacket request = new RadiusPacket(RadiusPacket.ACCESS_REQUEST, (byte) 1);
		request.setStringAttribute(-1, 1, "alice");
		request.setAttribute(new RadiusAttribute(-1, 80, ByteBuffer.wrap(new byte[16])));
		byte[] sent = write(request, secret);
		// Writing the parsed packet again with the same secret must reproduce the sent bytes
		// exactly, attribute order and the 16-byte attribute 80 included.
		assertArrayEquals(sent, write(RadiusPacket.parse(ByteBuffer.wrap(sent)), secret));
	}

	/**
	 * Copies out only the bytes up to the buffer position, so arrays compare by packet content
	 * rather than by the whole 4096-byte buffer.
	 */
	private static byte[] write(RadiusPacket p, byte[] secret) throws Exception {
		ByteBuffer bb = ByteBuffer.allocate(4096);
		p.write(bb, secret);
		return Arrays.copyOf(bb.array(), bb.position());
	}
}
