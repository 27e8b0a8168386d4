/*
 * Models one RADIUS attribute as its dictionary entry, an optional tag byte and the raw value
 * bytes in a ByteBuffer, with subclasses that read and write integer, IP address, string and
 * abinary values. newInstance(vendor, type, data) turns raw bytes from a packet into the matching
 * subclass, and newInstance(info, tag, String) builds one from text. write() puts the attribute
 * into an outgoing buffer and back-patches the length bytes once the value size is known. Every
 * method that reads the shared data buffer rewinds it afterwards, because the next read assumes
 * the position is back at zero.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.common.IPUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary.RadiusAttributeInfo;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary.RadiusAttributeValueType;
import ru.seltevo.common.Utils;

public class RadiusAttribute {

	private static final Logger log = Logger.getLogger(RadiusAttribute.class);
	public final RadiusAttributeInfo info;
	protected final ByteBuffer data;
	protected final int tag;
	/**
	 * Offset in the packet buffer where the last write() began.
	 */
	public int bufferPosition;

	private RadiusAttribute(RadiusAttributeInfo info, int tag, ByteBuffer data) {
		this.info = info;
		this.tag = tag;
		this.data = data;
	}

	public RadiusAttribute(int vendor, int type, ByteBuffer data) {
		this(RadiusDictionary.getAttributeInfo(vendor, type), 0, data);
	}

	public RadiusAttribute(int vendor, int type, int tag, ByteBuffer data) {
		this(RadiusDictionary.getAttributeInfo(vendor, type), tag, data);
	}

	public int getTag() {
		return tag;
	}

	/**
	 * The tag byte is written when the dictionary tag mode is 1, or when the mode is 2 and the tag
	 * is non-zero. && binds tighter than ||, so mode 1 always writes it.
	 */
	protected void write(ByteBuffer bb) {

		bufferPosition = bb.position();

		if (info.vendor == -1) {
			bb.put((byte) (info.type & 0xFF));
			bb.put((byte) 0);

			int pos = bb.position();
			if (info.tag == 1 || info.tag == 2 && tag > 0) {
				bb.put((byte) (tag & 0xFF));
			}
			writeValue(bb);
			// pos - 1 is the placeholder length byte. The length counts the type and length bytes
			// plus the tag and the value, so an untagged 4-byte value gives 4 + 2 = 6.
			bb.put(pos - 1, (byte) ((bb.position() - pos + 2) & 0xFF));
		} else {
			// Vendor-Specific attribute: outer header, vendor id, then the inner attribute
			bb.put((byte) 26);
			bb.put((byte) 0);
			bb.putInt(info.vendor);
			bb.put((byte) (info.type & 0xFF));
			bb.put((byte) 0);
			int pos = bb.position();
			if (info.tag == 1 || info.tag == 2 && tag > 0) {
				bb.put((byte) (tag & 0xFF));
			}
			writeValue(bb);
			// With a 4-byte value the inner length is 6 and the outer length is 12, which adds the
			// outer type, the outer length and the 4-byte vendor id. The outer length byte sits at
			// pos - 7, before the vendor id (pos - 6 to pos - 3) and the inner type (pos - 2).
			int length = bb.position() - pos + 2;
			bb.put(pos - 1, (byte) (length & 0xFF));
			bb.put(pos - 7, (byte) ((length + 6) & 0xFF));
		}
	}

	/**
	 * Copies the bytes from position to limit, then rewinds so the same attribute can be written
	 * again.
	 */
	protected void writeValue(ByteBuffer bb) {
		bb.put(data);
		data.rewind();
	}

	/**
	 * clear() resets the position to 0 and the limit to capacity, so the returned read-only view
	 * always covers the whole value while sharing its content.
	 */
	public ByteBuffer getData() {
		data.clear();
		return data.asReadOnlyBuffer();
	}

	/**
	 * Reads capacity bytes from the current position, so it relies on the buffer being at position
	 * 0 as the rewinds elsewhere leave it.
	 */
	public byte[] getDataAsByteArray() {
		byte[] result = new byte[data.capacity()];
		data.get(result);
		data.rewind();
		return result;
	}

	@Deprecated
	public final byte[] getByteValue() {
		return getDataAsByteArray();
	}

	@Deprecated
	public final int getAttrLength() {
		return data.capacity();
	}

	@Deprecated
	public final int getAttrCode() {
		return info.type;
	}

	/**
	 * A direct buffer is copied into a new heap array. A heap buffer is duplicated, which shares
	 * its content but keeps an independent position.
	 */
	@Override
	public RadiusAttribute clone() {
		if (data.isDirect()) {
			return new RadiusAttribute(info, tag, ByteBuffer.wrap(getDataAsByteArray()));
		} else {
			return new RadiusAttribute(info, tag, data.duplicate());
		}
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * With a name, the form is name, then ":tag" when a tag applies under the same rule as
	 * write(), then "=value". Name X, tag 3 and value v give "X:3=v".
	 */
	public String toString(boolean withName) {
		if (withName) {
			StringBuilder result = new StringBuilder(100);
			result.append(info.name);
			if (info.tag == 1 || info.tag == 2 && tag > 0) {
				result.append(":").append(tag);
			}
			result.append("=").append(valueToString());
			return result.toString();
		} else {
			return valueToString();
		}
	}

	protected String valueToString() {
		return new StringBuilder("{").append(Utils.bytesToString(getDataAsByteArray())).append("}").toString();
	}

	@Deprecated
	public int getVendorCode() {
		return info.vendor;
	}

	/**
	 * Returns null when parsing throws. For example, an empty buffer underflows on the tag read,
	 * and an integer value shorter than four bytes fails in getInt.
	 */
	static RadiusAttribute newInstance(int vendor, int type, ByteBuffer data) {
		RadiusAttributeInfo info = RadiusDictionary.getAttributeInfo(vendor, type);
		if (info != null) {
			ByteBuffer dataWithoutTag = data;
			int tag = 0;
			try {
				// In tag mode 1 the first byte is always the tag and slice() keeps the rest. In
				// mode 2 a first byte of 32 is not a tag, so the tag stays 0 and the whole buffer
				// is kept.
				switch (info.tag) {
					case 1:
						tag = data.get() & 0xFF;
						dataWithoutTag = data.slice();
						break;
					case 2:
						// the first byte is a tag only when it falls into the valid tag range
						tag = data.get() & 0xFF;
						if (tag > 0 && tag <= 31) {
							dataWithoutTag = data.slice();
						} else {
							tag = 0;
							// dataWithoutTag is still data itself here, so rewind undoes the get()
							// and the value keeps its first byte.
							dataWithoutTag.rewind();
						}
						break;
				}
				switch (info.valueType) {
					case string:
						return new RadiusAttributeString(info, tag, dataWithoutTag);
					case integer:
						return new RadiusAttributeInteger(info, tag, dataWithoutTag);
					case ipaddr:
						return new RadiusAttributeIpAddr(info, tag, dataWithoutTag);
					case abinary:
						return new RadiusAttributeAbinary(info, tag, dataWithoutTag);
					default:
						return new RadiusAttribute(info, tag, dataWithoutTag);
				}
			} catch (Exception e) {
				log.warn("Error attribute parse. Vendor: " + vendor + "; type: " + type + "; tag: " + tag
						+ "; dataWithoutTag: " + Utils.bytesToString(Utils.byteBufferAsArray(dataWithoutTag)), e);
				return null;
			}
		} else {
			// An entry that is not in the dictionary becomes a plain attribute with a generated
			// name and string value type, keeping all bytes untouched with no tag parsing.
			String name = "UNKNOWN[" + vendor + "-" + type + "]";
			info = new RadiusAttributeInfo(
					vendor,
					type,
					RadiusAttributeValueType.string,
					name,
					false,
					0);
			return new RadiusAttribute(info, 0, data);
		}
	}

	/**
	 * Integer text goes through Utils.parseInt and IP text through IPUtils. Value types not listed
	 * fall back to a string attribute.
	 */
	public static RadiusAttribute newInstance(RadiusAttributeInfo info, int tag, String value) {
		switch (info.valueType) {
			case string:
				return new RadiusAttributeString(info, tag, value);
			case integer:
				return new RadiusAttributeInteger(info, tag, Utils.parseInt(value));
			case ipaddr:
				return new RadiusAttributeIpAddr(info, tag, IPUtils.convertStringIPtoInt(value));
			case abinary:
				return new RadiusAttributeAbinary(info, tag, value);
			default:
				return new RadiusAttributeString(info, tag, value);
		}
	}

	/**
	 * Keeps the address as the same int as RadiusAttributeInteger and only changes how it is
	 * printed and cloned.
	 */
	public static class RadiusAttributeIpAddr extends RadiusAttributeInteger {

		protected RadiusAttributeIpAddr(RadiusAttributeInfo info, int tag, ByteBuffer data) {
			super(info, tag, data);
		}

		public RadiusAttributeIpAddr(RadiusAttributeInfo info, int tag, int value) {
			super(info, tag, value);
		}

		public RadiusAttributeIpAddr(int vendor, int type, int value) {
			super(vendor, type, value);
		}

		public RadiusAttributeIpAddr(int vendor, int type, int tag, int value) {
			super(vendor, type, tag, value);
		}

		@Override
		public RadiusAttributeIpAddr clone() {
			return new RadiusAttributeIpAddr(info, tag, getValue());
		}

		@Override
		protected String valueToString() {
			return IPUtils.convertIpToString(getValue());
		}
	}

	public static class RadiusAttributeInteger extends RadiusAttribute {

		private int value;

		/**
		 * Uses absolute get calls so the buffer position stays at 0 for the base class methods.
		 */
		protected RadiusAttributeInteger(RadiusAttributeInfo info, int tag, ByteBuffer data) {
			super(info, tag, data);
			// In tag mode 1 the value bytes 01 02 03 give 0x010203 = 66051.
			if (info.tag == 1) {
				// tagged integer: the value takes the remaining three bytes
				byte high = data.get(0);
				byte middle = data.get(1);
				byte low = data.get(2);
				value = (high & 0xff) << 16
						| (middle & 0xff) << 8
						| (low & 0xff) << 0;
			} else {
				// Other modes read four bytes in the buffer's byte order.
				value = data.getInt(0);
			}
		}

		/**
		 * Wraps all four bytes of the value, but in tag mode 1 writeValue() sends only the low
		 * three.
		 */
		public RadiusAttributeInteger(RadiusAttributeInfo info, int tag, int value) {
			super(info, tag, wrap(value));
			this.value = value;
		}

		public RadiusAttributeInteger(int vendor, int type, int value) {
			this(RadiusDictionary.getAttributeInfo(vendor, type), 0, value);
		}

		public RadiusAttributeInteger(int vendor, int type, int tag, int value) {
			this(RadiusDictionary.getAttributeInfo(vendor, type), tag, value);
		}

		private static ByteBuffer wrap(int value) {
			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.putInt(value);
			bb.rewind();
			return bb;
		}

		public int getValue() {
			return value;
		}

		@Deprecated
		public final int getIntValue() {
			return getValue();
		}

		@Override
		protected void writeValue(ByteBuffer bb) {
			// The value 0x01020304 is written as 02 03 04, and bits above 24 are dropped.
			if (info.tag == 1) {
				bb.put((byte) (value >> 16));
				bb.put((byte) (value >> 8));
				bb.put((byte) (value >> 0));
			} else {
				bb.putInt(value);
			}
		}

		@Override
		public RadiusAttributeInteger clone() {
			return new RadiusAttributeInteger(info, tag, value);
		}

		@Override
		protected String valueToString() {
			return String.valueOf(Utils.IuTol(getValue()));
		}
	}

	public static class RadiusAttributeString extends RadiusAttribute {

		protected static final Charset UTF8 = Charset.forName("UTF-8");
		/**
		 * Decoded on first getValue() and cached. The bytes are not re-read afterwards.
		 */
		private String value;

		private RadiusAttributeString(RadiusAttributeInfo info, int tag, ByteBuffer data) {
			super(info, tag, data);
		}

		protected RadiusAttributeString(RadiusAttributeInfo info, int tag, String data) {
			this(info, tag, toByteBuffer(info, data));
		}

		/**
		 * Encodes the wrapped text as UTF-8 and cuts it to max bytes. slice() makes the capacity
		 * equal to the kept length, which getDataAsByteArray and getAttrLength report.
		 */
		private static ByteBuffer toByteBuffer(RadiusAttributeInfo info, String data) {
			ByteBuffer result = UTF8.encode(wrap(info, data));
			// 252 value bytes plus a 2-byte header and a tag byte make 255, the most the one-byte
			// length field holds. A vendor attribute also carries the 6-byte Vendor-Specific header.
			int max = info != null && info.vendor != -1 ? 246 : 252;
			if (result.limit() > max) {
				result.limit(max);
			}
			return result.slice();
		}

		public RadiusAttributeString(int vendor, int type, ByteBuffer data) {
			this(RadiusDictionary.getAttributeInfo(vendor, type), 0, data);
		}

		public RadiusAttributeString(int vendor, int type, String data) {
			this(RadiusDictionary.getAttributeInfo(vendor, type), 0, data);
		}

		public RadiusAttributeString(int vendor, int type, int tag, ByteBuffer data) {
			this(RadiusDictionary.getAttributeInfo(vendor, type), tag, data);
		}

		public RadiusAttributeString(int vendor, int type, int tag, String data) {
			this(RadiusDictionary.getAttributeInfo(vendor, type), tag, data);
		}

		/**
		 * For vendor attributes whose dictionary flag add is set, the value is sent as the
		 * lower-cased name, "=" and the text. Name Foo and text bar give "foo=bar".
		 */
		private static final String wrap(RadiusAttributeInfo info, String data) {
			if (info != null && info.vendor != -1 && info.add) {
				return new StringBuilder(info.name.toLowerCase()).append("=").append(data).toString();
			} else {
				return data;
			}
		}

		/**
		 * Strips everything up to and including the first "=". A leading "=" (pos 0) is left as
		 * is, and so is text with no "=".
		 */
		private static final String unwrap(RadiusAttributeInfo info, String data) {
			if (info.vendor != -1 && info.add && data != null) {
				int pos = data.indexOf("=");
				if (pos > 0) {
					return data.substring(pos + 1);
				}
			}
			return data;
		}

		public String getValue() {
			if (value == null) {
				value = parseValue();
			}
			return value;
		}

		@Deprecated
		public String getStringValue() {
			return getValue();
		}

		/**
		 * decode() consumes the buffer up to its limit, so the rewind is needed before the next
		 * read.
		 */
		protected String parseValue() {
			String value = UTF8.decode(data).toString();
			data.rewind();
			return unwrap(info, value);
		}

		@Override
		protected String valueToString() {
			return String.valueOf(getValue());
		}

		@Override
		public RadiusAttributeString clone() {
			if (data.isDirect()) {
				return new RadiusAttributeString(info, tag, ByteBuffer.wrap(getDataAsByteArray()));
			} else {
				return new RadiusAttributeString(info, tag, data.duplicate());
			}
		}
	}

	public static class RadiusAttributeAbinary extends RadiusAttribute {

		protected static final Charset UTF8 = Charset.forName("UTF-8");
		private String value;

		private RadiusAttributeAbinary(RadiusAttributeInfo info, int tag, ByteBuffer data) {
			super(info, tag, data);
		}

		protected RadiusAttributeAbinary(RadiusAttributeInfo info, int tag, String data) {
			this(info, tag, ByteBuffer.wrap(encode(info, data)));
		}

		public RadiusAttributeAbinary(int vendor, int type, ByteBuffer data) {
			this(RadiusDictionary.getAttributeInfo(vendor, type), 0, data);
		}

		public RadiusAttributeAbinary(int vendor, int type, String data) {
			this(RadiusDictionary.getAttributeInfo(vendor, type), 0, data);
		}

		public RadiusAttributeAbinary(int vendor, int type, int tag, ByteBuffer data) {
			this(RadiusDictionary.getAttributeInfo(vendor, type), tag, data);
		}

		public RadiusAttributeAbinary(int vendor, int type, int tag, String data) {
			this(RadiusDictionary.getAttributeInfo(vendor, type), tag, data);
		}

		// a value of the form "\0xNN..." is stored as the prefix byte NN followed by the rest in UTF-8
		private static final byte[] encode(RadiusAttributeInfo info, String data) {
			try {
				byte[] encoded;
				int len = data.length();
				if (len > 0 && data.charAt(0) == '\\') {
					byte prefix = Byte.decode(data.substring(1, 4));
					// Same name prefix rule as the string attribute's wrap(), inserted after the
					// prefix byte.
					if (info != null && info.vendor != -1 && info.add) {
						encoded = new StringBuilder(info.name.toLowerCase()).append("=").append(data.substring(4)).toString().getBytes("UTF-8");
					} else {
						encoded = data.substring(4).getBytes("UTF-8");
					}
					byte[] result = new byte[encoded.length + 1];
					result[0] = prefix;
					System.arraycopy(encoded, 0, result, 1, encoded.length);
					return result;
				} else {
					// Text without a leading backslash is stored as plain UTF-8 with no prefix
					// byte.
					return data.getBytes("UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				log.error(e.getMessage(), e);
				return null;
			}
		}

		/**
		 * Rebuilds the text form from the first byte in hex and the rest as UTF-8. The bytes 5 and
		 * "foo=abc" with the add flag give "\0x5abc", the input encode() accepts.
		 */
		private static final String decode(RadiusAttributeInfo info, byte[] data) {
			if (data.length == 0) {
				return "";
			} else {
				try {
					byte prefix = data[0];

					byte[] encoded = new byte[data.length - 1];
					System.arraycopy(data, 1, encoded, 0, encoded.length);

					int pos;
					String decoded = new String(encoded, "UTF-8");
					// As in unwrap(), only a "=" after the first character counts as the name
					// separator.
					if (info.vendor != -1 && info.add && decoded != null && (pos = decoded.indexOf("=")) > 0) {
						return "\\0x"
								+ Integer.toHexString(prefix)
								+ decoded.substring(pos + 1);
					}
					return "\\0x"
							+ Integer.toHexString(prefix)
							+ decoded;
				} catch (UnsupportedEncodingException e) {
					log.error(e.getMessage(), e);
					return null;
				}
			}
		}

		public String getValue() {
			if (value == null) {
				value = parseValue();
			}
			return value;
		}

		@Deprecated
		public String getStringValue() {
			return getValue();
		}

		/**
		 * Reads limit bytes from the current position, so it depends on position 0, and then
		 * rewinds for the next reader.
		 */
		protected String parseValue() {
			byte[] encoded = new byte[data.limit()];
			data.get(encoded);
			data.rewind();
			return decode(info, encoded);
		}

		@Override
		protected String valueToString() {
			return String.valueOf(getValue());
		}

		@Override
		public RadiusAttributeAbinary clone() {
			// Same copy-or-duplicate choice as the base clone(), keeping the subclass type.
			if (data.isDirect()) {
				return new RadiusAttributeAbinary(info, tag, ByteBuffer.wrap(getDataAsByteArray()));
			} else {
				return new RadiusAttributeAbinary(info, tag, data.duplicate());
			}
		}
	}
}
