/*
 * Indexes RADIUS attribute descriptions both by vendor and type and by case-insensitive name,
 * loaded from a classpath text file when the class is first used and again on each reload. Lookups
 * and newRadiusAttribute read the maps that the last successful load published, and
 * RadiusAttributeSet builds attributes from text through them.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Attribute dictionary loaded from the classpath resource radius-dictionary.txt. Each line is
 * "vendor type name valueType [tag [add]]"; vendor -1 holds the standard attributes.
 */
public class RadiusDictionary {

	private static final Logger log = Logger.getLogger(RadiusDictionary.class);

	private static volatile Map<Long, RadiusAttributeInfo> byCode = new HashMap<Long, RadiusAttributeInfo>();
	private static volatile Map<String, RadiusAttributeInfo> byName = new HashMap<String, RadiusAttributeInfo>();

	static {
		reload();
	}

	public static void reload() {
		Map<Long, RadiusAttributeInfo> codes = new HashMap<Long, RadiusAttributeInfo>();
		Map<String, RadiusAttributeInfo> names = new HashMap<String, RadiusAttributeInfo>();
		// New maps are filled aside and published only at the end, so a missing file or any bad
		// line leaves the previous maps in use; before the first successful load these are empty.
		try (InputStream in = RadiusDictionary.class.getResourceAsStream("/radius-dictionary.txt")) {
			if (in == null) {
				log.error("radius-dictionary.txt not found");
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] parts = line.split("\\s+");
				// Columns are vendor, type, name, value type, then optional tag mode and "add";
				// "-1 1 User-Name string" gives a standard attribute with tag 0 and add false.
				RadiusAttributeInfo info = new RadiusAttributeInfo(
						Integer.parseInt(parts[0]),
						Integer.parseInt(parts[1]),
						RadiusAttributeValueType.valueOf(parts[3]),
						parts[2],
						parts.length > 5 && "add".equals(parts[5]),
						parts.length > 4 ? Integer.parseInt(parts[4]) : 0);
				codes.put(key(info.vendor, info.type), info);
				names.put(info.name.toLowerCase(), info);
			}
		} catch (Exception e) {
			log.error("Error loading radius dictionary", e);
			return;
		}
		// The fields are volatile, so other threads see the new maps once they are assigned.
		byCode = codes;
		byName = names;
	}

	private static long key(int vendor, int type) {
		// Vendor fills the high 32 bits and type the low 32. The mask keeps a negative type from
		// sign-extending over the vendor: vendor -1 with type 1 gives 0xFFFFFFFF00000001.
		return ((long) vendor << 32) | (type & 0xFFFFFFFFL);
	}

	public static RadiusAttributeInfo getAttributeInfo(int vendor, int type) {
		return byCode.get(key(vendor, type));
	}

	public static RadiusAttributeInfo findAttributeInfo(String name) {
		return byName.get(name.toLowerCase());
	}

	/**
	 * Creates an attribute from a name, optionally "name:tag", and a text value; null when the
	 * name is not in the dictionary.
	 */
	public static RadiusAttribute newRadiusAttribute(String name, String value) {
		int tag = 0;
		int pos = name.indexOf(':');
		// A ':' at position 0 is not a tag separator; "Tunnel-Type:1" gives tag 1, and a
		// non-numeric tag throws NumberFormatException.
		if (pos > 0) {
			tag = Integer.parseInt(name.substring(pos + 1).trim());
			name = name.substring(0, pos);
		}
		RadiusAttributeInfo info = findAttributeInfo(name.trim());
		if (info == null) {
			return null;
		}
		return RadiusAttribute.newInstance(info, tag, value);
	}

	public static class RadiusAttributeInfo {

		public final int vendor;
		public final int type;
		public final RadiusAttributeValueType valueType;
		public final String name;
		/** vendor attribute value sent as "name=value" */
		public final boolean add;
		/** 0 - no tag, 1 - always a tag byte, 2 - optional tag */
		public final int tag;

		public RadiusAttributeInfo(int vendor, int type, RadiusAttributeValueType valueType, String name, boolean add, int tag) {
			this.vendor = vendor;
			this.type = type;
			this.valueType = valueType;
			this.name = name;
			this.add = add;
			this.tag = tag;
		}
	}

	public enum RadiusAttributeValueType {
		string, integer, ipaddr, abinary
	}
}
