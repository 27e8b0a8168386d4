package ru.seltevo.bgbilling.kernel.network.radius;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary.RadiusAttributeValueType;
import ru.seltevo.common.Preferences;

class RadiusAttributeSetTest {

	/** An attribute set parsed from text, written in wire format and read back through the dictionary. */
	@Test
	void textSetRoundTripsThroughWireFormat() {
		RadiusAttributeSet set = RadiusAttributeSet.newRadiusAttributeSet(
				"user-name=alice;Session-Timeout=3600\nMS-MPPE-Encryption-Policy=2;Bogus=1");

		assertEquals("alice", set.getStringAttribute(-1, 1, null));
		assertEquals(Integer.valueOf(3600), set.getIntAttribute(-1, 27, null));
		assertNull(set.getIntAttribute(-1, 5, null));
		assertEquals(RadiusAttributeValueType.string, RadiusDictionary.getAttributeInfo(-1, 1).valueType);
		assertEquals(RadiusAttributeValueType.integer, RadiusDictionary.getAttributeInfo(311, 7).valueType);

		ByteBuffer bb = ByteBuffer.allocate(100);
		set.getAttribute(-1, 1).write(bb);
		set.getAttribute(-1, 27).write(bb);
		set.getAttribute(311, 7).write(bb);
		byte[] expected = {1, 7, 'a', 'l', 'i', 'c', 'e', 27, 6, 0, 0, 0x0E, 0x10,
				26, 12, 0, 0, 1, 0x37, 7, 6, 0, 0, 0, 2};
		byte[] written = new byte[bb.position()];
		bb.flip();
		bb.get(written);
		assertArrayEquals(expected, written);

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

		Map<Integer, RadiusAttributeSet> map = RadiusAttributeSet.newRadiusAttributeSetMap(p, "attrset.", "attributes");

		assertEquals(1, map.size());
		assertEquals("hi", map.get(5).getStringAttribute(-1, 18, null));
	}
}
