/*
 * Holds RADIUS attributes in two maps keyed by type: one for standard attributes and one per
 * vendor. Each type maps to a list, since a type can repeat. Setters replace the whole list of a
 * type, add methods append to it, and the typed getters read only the first attribute of a type.
 * The static factories build sets from "Name[:tag]=value" text, resolving names through
 * RadiusDictionary, or from parameter keys that carry a numeric set id.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.ParameterMap;

/**
 * Attributes keyed by type: standard ones (vendor -1) in standartAttributes, vendor ones by
 * vendor then type in vendorAttributes.
 */
public class RadiusAttributeSet {

	protected final Map<Integer, List<RadiusAttribute>> standartAttributes;
	protected final Map<Integer, Map<Integer, List<RadiusAttribute>>> vendorAttributes;

	protected RadiusAttributeSet(Map<Integer, List<RadiusAttribute>> standartAttributes,
			Map<Integer, Map<Integer, List<RadiusAttribute>>> vendorAttributes) {
		this.standartAttributes = standartAttributes;
		this.vendorAttributes = vendorAttributes;
	}

	/**
	 * Vendor -1 always selects the standard map. Other vendors get their map created only when
	 * create is true, so lookups never add empty vendor maps and may return null.
	 */
	private Map<Integer, List<RadiusAttribute>> map(int vendor, boolean create) {
		if (vendor == -1) {
			return standartAttributes;
		}
		Map<Integer, List<RadiusAttribute>> result = vendorAttributes.get(vendor);
		if (result == null && create) {
			vendorAttributes.put(vendor, result = new HashMap<Integer, List<RadiusAttribute>>());
		}
		return result;
	}

	public List<RadiusAttribute> getAttributes(int vendor, int type) {
		Map<Integer, List<RadiusAttribute>> map = map(vendor, false);
		// Null both when the vendor has no map and when the type has no list; otherwise the stored
		// list itself is returned, so changing it changes the set.
		return map == null ? null : map.get(type);
	}

	public RadiusAttribute getAttribute(int vendor, int type) {
		List<RadiusAttribute> list = getAttributes(vendor, type);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	/** Replaces all attributes of the same vendor and type. */
	public void setAttribute(RadiusAttribute attribute) {
		// A fresh list is put in, so earlier attributes of this vendor and type are dropped, while
		// a caller holding the old list keeps it unchanged.
		List<RadiusAttribute> list = new ArrayList<RadiusAttribute>(3);
		list.add(attribute);
		map(attribute.info.vendor, true).put(attribute.info.type, list);
	}

	public void addAttribute(RadiusAttribute attribute) {
		Map<Integer, List<RadiusAttribute>> map = map(attribute.info.vendor, true);
		List<RadiusAttribute> list = map.get(attribute.info.type);
		if (list == null) {
			map.put(attribute.info.type, list = new ArrayList<RadiusAttribute>(3));
		}
		list.add(attribute);
	}

	public void setAttributes(int vendor, int type, List<RadiusAttribute> attributes) {
		// The caller's list is stored as is, so later changes to it show in the set.
		map(vendor, true).put(type, attributes);
	}

	public void removeAttributes(int vendor, int type) {
		// Only the type's entry goes; the vendor map stays, possibly empty.
		Map<Integer, List<RadiusAttribute>> map = map(vendor, false);
		if (map != null) {
			map.remove(type);
		}
	}

	/** Appends clones of all attributes of the given set. */
	public void addAttributes(RadiusAttributeSet set) {
		// Standard attributes come first, then vendor ones, each in HashMap iteration order.
		// Existing attributes of the same type stay, and the clones follow them.
		for (List<RadiusAttribute> list : set.standartAttributes.values()) {
			for (RadiusAttribute ra : list) {
				addAttribute(ra.clone());
			}
		}
		for (Map<Integer, List<RadiusAttribute>> map : set.vendorAttributes.values()) {
			for (List<RadiusAttribute> list : map.values()) {
				for (RadiusAttribute ra : list) {
					addAttribute(ra.clone());
				}
			}
		}
	}

	public Integer getIntAttribute(int vendor, int type, Integer def) {
		RadiusAttribute attr = getAttribute(vendor, type);
		if (attr instanceof RadiusAttribute.RadiusAttributeInteger) {
			return ((RadiusAttribute.RadiusAttributeInteger) attr).getValue();
		}
		return attr == null ? def : Integer.valueOf(attr.getData().getInt());
	}

	public String getStringAttribute(int vendor, int type, String def) {
		RadiusAttribute attr = getAttribute(vendor, type);
		if (attr instanceof RadiusAttribute.RadiusAttributeString) {
			return ((RadiusAttribute.RadiusAttributeString) attr).getValue();
		}
		return attr == null ? def : attr.toString();
	}

	public byte[] getByteAttribute(int vendor, int type, byte[] def) {
		RadiusAttribute attr = getAttribute(vendor, type);
		return attr == null ? def : attr.getDataAsByteArray();
	}

	public void setStringAttribute(int vendor, int type, String value) {
		setAttribute(new RadiusAttribute.RadiusAttributeString(vendor, type, value));
	}

	public void setIntAttribute(int vendor, int type, int value) {
		setAttribute(new RadiusAttribute.RadiusAttributeInteger(vendor, type, value));
	}

	public void setByteAttribute(int vendor, int type, byte[] value) {
		setAttribute(new RadiusAttribute(vendor, type, ByteBuffer.wrap(value)));
	}

	/**
	 * Reads sets from keys "&lt;prefix&gt;&lt;id&gt;.&lt;suffix&gt;", e.g. attrset.5.attributes.
	 */
	public static Map<Integer, RadiusAttributeSet> newRadiusAttributeSetMap(ParameterMap params, String prefix, String suffix) {
		Map<Integer, RadiusAttributeSet> result = new HashMap<Integer, RadiusAttributeSet>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			String key = e.getKey();
			if (key.startsWith(prefix) && key.endsWith("." + suffix)) {
				// Strips the prefix and the "." plus suffix: prefix "attrset." and suffix
				// "attributes" turn "attrset.5.attributes" into substring(8, 9) = "5".
				String id = key.substring(prefix.length(), key.length() - suffix.length() - 1);
				try {
					result.put(Integer.parseInt(id), newRadiusAttributeSet(e.getValue()));
				} catch (NumberFormatException ex) {
					// not an attribute set key
				}
			}
		}
		return result;
	}

	/**
	 * Parses "Name[:tag]=value" items separated by ';' or line breaks; unknown names are skipped.
	 */
	public static RadiusAttributeSet newRadiusAttributeSet(String text) {
		RadiusAttributeSet result = new RadiusAttributeSet(new HashMap<Integer, List<RadiusAttribute>>(),
				new HashMap<Integer, Map<Integer, List<RadiusAttribute>>>());
		// A run of ';', CR and LF counts as one separator, so "A=1;\r\nB=2" gives two items.
		for (String item : text.split("[;\r\n]+")) {
			int pos = item.indexOf('=');
			// Only the first '=' splits, so a value may contain '='. Items with no '=' or nothing
			// before it are ignored.
			if (pos > 0) {
				RadiusAttribute attr = RadiusDictionary.newRadiusAttribute(item.substring(0, pos).trim(), item.substring(pos + 1).trim());
				if (attr != null) {
					result.addAttribute(attr);
				}
			}
		}
		return result;
	}
}
