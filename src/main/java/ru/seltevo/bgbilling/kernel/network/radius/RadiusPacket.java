/*
 * Models a RADIUS packet as a code, an identifier, authenticator bytes and the attribute maps
 * inherited from RadiusAttributeSet, with standard attributes keyed by type and vendor attributes
 * keyed by vendor id and then type. parse turns a received buffer into a packet. createResponse
 * builds a reply that carries the request's authenticator. write serializes a packet into a buffer
 * and fills in the length, the Message-Authenticator HMAC and the MD5 authenticator. Each packet
 * also holds an option map, a lazily created trace and its creation time, which toString uses to
 * report processing time. The deprecated methods route older attribute and option calls onto the
 * same maps.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.radius.RadiusVendorAttribute;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.Trace;
import ru.seltevo.bgbilling.server.util.TraceImpl;
import ru.seltevo.common.Utils;

/**
 * Класс, реализующий RADIUS пакет.
 */
public class RadiusPacket extends RadiusAttributeSet {

    public static final byte ACCESS_REQUEST = 1;
    public static final byte ACCESS_ACCEPT = 2;
    public static final byte ACCESS_REJECT = 3;
    public static final byte ACCOUNTING_REQUEST = 4;
    public static final byte ACCOUNTING_RESPONSE = 5;
    public static final byte ACCOUNTING_STATUS = 6;
    public static final byte PASSWORD_REQUEST = 7;
    public static final byte PASSWORD_ACCEPT = 8;
    public static final byte PASSWORD_REJECT = 9;
    public static final byte ACCOUNTING_MESSAGE = 10;
    public static final byte ACCESS_CHALLENGE = 11;
    public static final byte STATUS_SERVER = 12;
    public static final byte STATUS_CLIENT = 13;

    public static final byte DISCONNECT_REQUEST = 40;
    public static final byte DISCONNECT_ACK = 41;
    public static final byte DISCONNECT_NAK = 42;

    public static final byte CoA_REQUEST = 43;
    public static final byte CoA_ACK = 44;
    public static final byte CoA_NAK = 45;

    /**
     * Indexed directly by code, so its size of 46 covers the largest code, 45; codes with no entry
     * print as null in toString, and a code above 45 or a negative byte throws
     * ArrayIndexOutOfBoundsException there.
     */
    private static final String[] CODE_STRING = new String[46];

    static {
        CODE_STRING[ACCESS_REQUEST]        = "Access-Request";
        CODE_STRING[ACCESS_ACCEPT]         = "Access-Accept";
        CODE_STRING[ACCESS_REJECT]         = "Access-Reject";
        CODE_STRING[ACCOUNTING_REQUEST]    = "Accounting-Request";
        CODE_STRING[ACCOUNTING_RESPONSE]   = "Accounting-Response";
        CODE_STRING[ACCOUNTING_STATUS]     = "Accounting-Status";
        CODE_STRING[PASSWORD_REQUEST]      = "Password-Request";
        CODE_STRING[PASSWORD_ACCEPT]       = "Password-Accept";
        CODE_STRING[PASSWORD_REJECT]       = "Password-Reject";
        CODE_STRING[ACCOUNTING_MESSAGE]    = "Accounting-Message";
        CODE_STRING[ACCESS_CHALLENGE]      = "Access-Challenge";
        CODE_STRING[STATUS_SERVER]         = "Status-Server";
        CODE_STRING[STATUS_CLIENT]         = "Status-Client";
        CODE_STRING[DISCONNECT_REQUEST]    = "Disconnect-Request";
        CODE_STRING[DISCONNECT_ACK]        = "Disconnect-ACK";
        CODE_STRING[DISCONNECT_NAK]        = "Disconnect-NAK";
        CODE_STRING[CoA_REQUEST]    	   = "CoA-Request";
        CODE_STRING[CoA_ACK]        	   = "CoA-ACK";
        CODE_STRING[CoA_NAK]        	   = "CoA-NAK";
    }

	// время создания объекта
	private long createTime = System.currentTimeMillis();

    private byte code;
    public final byte identifier;

    /**
     * Set only through the protected constructor, by createResponse and clone; write puts it into
     * the header for every code other than the four request codes.
     */
    protected final byte[] requestAuthenticator;
    /**
     * Starts as 16 random bytes for new packets or the received value after parse; write replaces
     * it with the computed MD5 digest for every code except Access-Request.
     */
    protected byte[] authenticator;
    
    /**
     * Copy of the first received type-80 value, or null when the packet had none; createResponse
     * passes it on to the reply.
     */
    protected final byte[] messageAuthenticator;
	
	// для ответа - STATUS_TYPE из пакета-запроса, для которого создан этот ответ
	private int requestAcctStatusType = -1;
    
	private TraceImpl trace;

	/**
	 * Takes the attribute maps as given, without copying; used by parse, createResponse and clone.
	 */
	protected RadiusPacket(byte code, byte identifier,
			byte[] requestAuthenticator, byte[] authenticator,
			byte[] messageAuthenticator, 
			Map<Integer, List<RadiusAttribute>> standartAttributes,
			Map<Integer, Map<Integer, List<RadiusAttribute>>> vendorAttributes) {
		super(standartAttributes, vendorAttributes);
		
		this.code = code;
		this.identifier = identifier;
		this.requestAuthenticator = requestAuthenticator;
		this.authenticator = authenticator;
		this.messageAuthenticator = messageAuthenticator;
	}
	
    /**
     * Starts with empty maps and a fresh random 16-byte authenticator, and leaves the request
     * authenticator null.
     */
    public RadiusPacket(byte code, byte identifier) {
    	super(new HashMap<Integer, List<RadiusAttribute>>(), new HashMap<Integer, Map<Integer, List<RadiusAttribute>>>());

		this.code = code;
        this.identifier = identifier;
        this.requestAuthenticator = null;
        this.authenticator = new byte[16];
	    random.nextBytes(this.authenticator);
        this.messageAuthenticator = null;
	}
    
    public byte getCode() {
    	return code;
    }
    
    public void setCode(byte code) {
    	this.code = code;
    }
    
    /**
     * Only these four codes count, so Password-Request and Status-Server return false.
     */
    public boolean isRequest() {
    	if( code != ACCESS_REQUEST && code != ACCOUNTING_REQUEST && code != CoA_REQUEST && code != DISCONNECT_REQUEST )
    		return false;
    	
    	return true;
    }
    
	/**
	 * Expects bb to start at position 0, because the packet slice and its length are taken from
	 * index 0. Access-Request sends its own random authenticator. Accounting, Disconnect and CoA
	 * requests hash with a zero field. Other codes put the request authenticator in the field, so
	 * the later MD5 covers it.
	 */
	public void write(ByteBuffer bb, byte[] key) 
			throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] authenticator = this.authenticator;
		bb.put(code);
		bb.put(identifier);
		bb.putShort((short) 0); //packet length
		switch(code) {
			case ACCESS_REQUEST:
				bb.put(authenticator);
				break;
			case ACCOUNTING_REQUEST:
			case DISCONNECT_REQUEST:
			case CoA_REQUEST:
				bb.put(empty16);
				break;
			default:
				bb.put(requestAuthenticator);
		}
		
		// Standard attributes are written before vendor ones, each group in the maps' iteration
		// order; the type-80 attribute is remembered so its value can be overwritten after all
		// bytes are placed.
		RadiusAttribute messageAuthenticator = null;
		for(List<RadiusAttribute> list : standartAttributes.values()) {
			for(RadiusAttribute ra : list) {
				ra.write(bb);
				if(ra.info.type == 80) {
					assert messageAuthenticator == null;
					messageAuthenticator = ra;
				}
			}
		}
		for(Map<Integer, List<RadiusAttribute>> map : vendorAttributes.values()) {
			for(List<RadiusAttribute> list : map.values()) {
		    	for(RadiusAttribute ra : list) {
					ra.write(bb);
		    	}
		    }
		}

		// Narrows the limit to the written end and slices from 0, so data views exactly the
		// packet. Restoring the position leaves bb positioned, and limited, at the packet end. For
		// example, a 20-byte header plus 18 attribute bytes gives limit 38 and a length field of
		// 38.
		int position = bb.position();
		bb.limit(bb.position());
		bb.position(0);
		ByteBuffer data = bb.slice();
		bb.position(position);
		
		short packetLength = (short)data.limit();
		data.position(2);
		data.putShort(packetLength);
		
		// The HMAC is computed over the whole packet with the type-80 value zeroed (RFC 2869), even
		// when the attribute holds a received value. It must run before the MD5 step, because that
		// digest covers the HMAC bytes.
		if(messageAuthenticator != null) {
			// bufferPosition+2 steps over the attribute's type and length bytes to its 16-byte
			// value.
			data.position(messageAuthenticator.bufferPosition+2);
			data.put(empty16);
			data.rewind();
			byte[] hmac = RadiusUtils.getHmacMD5(key, data);
			data.position(messageAuthenticator.bufferPosition+2);
			data.put(hmac);
		}

		// For all codes except Access-Request, the authenticator is MD5 of the packet bytes
		// followed by the key. It is written at offset 4 and stored back in the field, so a later
		// createResponse or toString sees the value that was sent.
		switch(code) {
			case ACCESS_REQUEST:
				break;
			default:
				data.rewind();
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(data);
				md5.update(key);
				authenticator = md5.digest();
				data.position(4);
				data.put(authenticator);
				this.authenticator = authenticator;
		}
	}

	/**
	 * mark and reset return bb to the packet start after the attributes are read, so the caller
	 * can read the raw bytes again. Attribute data are slices that share bb's content. Thrown
	 * IllegalArgumentException from attribute parsing aborts the whole packet.
	 */
	public static RadiusPacket parse(ByteBuffer bb) 
			throws InvalidKeyException, NoSuchAlgorithmException {
		bb.mark();
		
	    byte packetType = bb.get();
		byte packetId = bb.get();
		int length = bb.getShort();
		byte[] authenticator = new byte[16];
		bb.get(authenticator);
		
		Map<Integer, List<RadiusAttribute>> standartAttributes = new HashMap<Integer, List<RadiusAttribute>>();
		Map<Integer, Map<Integer, List<RadiusAttribute>>> vendorAttributes = new HashMap<Integer, Map<Integer, List<RadiusAttribute>>>();
		parseAttributes(bb, length, standartAttributes, vendorAttributes);
		
		bb.reset();
		
		byte[] messageAuthenticator;
		// Only the first type-80 attribute is used. Its data are rewound after copying, so later
		// readers start at its first byte; a value shorter than 16 bytes throws
		// BufferUnderflowException.
		List<RadiusAttribute> mas = standartAttributes.get(80);
		if(mas != null) {
			RadiusAttribute ma = mas.get(0);
			messageAuthenticator = new byte[16];
			ma.data.get(messageAuthenticator);
			ma.data.rewind();
		} else {
			messageAuthenticator = null;
		}
		
		return new RadiusPacket(packetType, packetId, 
				null, authenticator, messageAuthenticator, 
				standartAttributes, vendorAttributes);
	}
	
	/**
	 * The 20 header bytes are already consumed, so the loop stops after length-20 more bytes. For
	 * example, length 38 read from position 20 gives maxPosition 38. Attributes for which
	 * newInstance returns null are dropped. Repeated types are appended to their list in arrival
	 * order.
	 */
	private static void parseAttributes(ByteBuffer bb, int packetLength, 
			Map<Integer, List<RadiusAttribute>> standartAttributes,
			Map<Integer, Map<Integer, List<RadiusAttribute>>> vendorAttributes) {
		
		int maxPosition = bb.position() + packetLength - 20;
		while(bb.position() < maxPosition) {
			// Masking with 0xff turns the signed byte into 0..255.
			int type = bb.get() & 0xff;
		    int length = bb.get() & 0xff;
		    // Vendor-Specific
		    if(type == 26) {
				// A Vendor-Specific attribute is read as vendor id plus the sub-attributes that
				// fill its outer length.
				int end = bb.position() + length - 2;
				int vendor = bb.getInt();
				while(bb.position() < end) {
					type = bb.get() & 0xff;
					length = bb.get() & 0xff;
					// Rejects a bad sub-attribute length before the limit is moved, so an
					// oversized length cannot push the limit past the buffer.
					checkAttributeLength(bb, length);
				    // The limit is narrowed only long enough to slice the value, then restored.
				    // Meanwhile the position jumps past the value to the next sub-attribute.
				    int limit = bb.limit();
					bb.limit(bb.position() + length - 2);
					ByteBuffer data = bb.slice();
					bb.position(bb.limit());
					bb.limit(limit);
				
					RadiusAttribute attr = RadiusAttribute.newInstance(vendor, type, data);
					if(attr != null) {
						Map<Integer, List<RadiusAttribute>> attributes = vendorAttributes.get(vendor);
						if(attributes == null) 
							vendorAttributes.put(vendor, attributes = new HashMap<Integer, List<RadiusAttribute>>());
						List<RadiusAttribute> list = attributes.get(type);
						if(list == null)
							attributes.put(type, list = new ArrayList<RadiusAttribute>(3));
						list.add(attr);
					}
				}
		    } else {
		    	// -1 is the vendor value that marks standard attributes, the same convention the
		    	// getters use.
		    	int vendor = -1;
		    	checkAttributeLength(bb, length);
			    int limit = bb.limit();
				bb.limit(bb.position() + length - 2); 
				ByteBuffer data = bb.slice();
				bb.position(bb.limit());
				bb.limit(limit);
				
				RadiusAttribute attr = RadiusAttribute.newInstance(vendor, type, data);
				if(attr != null) {
					List<RadiusAttribute> list = standartAttributes.get(type);
					if(list == null)
						standartAttributes.put(type, list = new ArrayList<RadiusAttribute>(3));
					list.add(attr);
				}
		    }
		}
	}
    
	/**
	 * length counts the 2 header bytes, so length 6 needs at least 4 remaining bytes, and length 0
	 * or 1 is rejected.
	 */
	private static void checkAttributeLength(ByteBuffer bb, int length) {
		if(length < 2 || length - 2 > bb.remaining())
			throw new IllegalArgumentException("Invalid attribute length=" + length);
	}
    
	/**
	 * An Access-Request reply starts as Access-Reject; the caller switches it with setCode. Codes
	 * other than the three listed, including CoA and Disconnect requests, throw. The request's
	 * authenticator becomes the reply's request authenticator, which write places in the header
	 * before hashing.
	 */
	public RadiusPacket createResponse() {
    	byte type;
    	switch(code) {
    		case ACCESS_REQUEST: 
    			type = ACCESS_REJECT; break;
    		case ACCOUNTING_REQUEST: 
    			type = ACCOUNTING_RESPONSE; break;
    		case PASSWORD_REQUEST: 
    			type = PASSWORD_REJECT; break;
    		default: throw new IllegalArgumentException("Request code=" + code);
    	}

		Map<Integer, List<RadiusAttribute>> standartAttributes = new HashMap<Integer, List<RadiusAttribute>>();
		Map<Integer, Map<Integer, List<RadiusAttribute>>> vendorAttributes = new HashMap<Integer, Map<Integer, List<RadiusAttribute>>>();
    	RadiusPacket response = new RadiusPacket(type, identifier, authenticator, null, this.messageAuthenticator,
    			standartAttributes, vendorAttributes);
    	// Copies Acct-Status-Type (40) for toString, defaulting to -1.
    	response.requestAcctStatusType = getIntAttribute(-1, 40, Integer.valueOf(-1));
    	RadiusAttribute state = getAttribute(-1, 24);
    	if(state != null)
    		response.setAttribute(state.clone());
    	RadiusAttribute proxy = getAttribute(-1, 33);
    	if(proxy != null)
    		response.setAttribute(proxy.clone());
    	// When the request carried type 80, the reply gets a zeroed 16-byte placeholder, which
    	// write overwrites with the HMAC.
    	RadiusAttribute messageAuthenticator = getAttribute(-1, 80);
    	if(messageAuthenticator != null) 
    		response.setAttribute(new RadiusAttribute(-1, 80, ByteBuffer.wrap(new byte[16])));
    	
    	response.vendorCode = vendorCode;
    	return response;
    }
    
    /**
     * A typed key into the option map that compares by name and also equals a String of the same
     * name. Because the map is keyed by name strings, typed and deprecated String accessors share
     * entries.
     */
    public static class RadiusPacketOption<T> {
    	final String name;
    
    	public RadiusPacketOption(String name) {
    		if(name == null)
    			throw new IllegalArgumentException();
    		this.name = name;
    	}
    	    
		@Override
		public int hashCode() {
			return name != null ? 
    				name.hashCode() : super.hashCode();
		}
	
		@Override
		public boolean equals(Object o) {
			if(this == o)
				return true;
			
			if(o instanceof RadiusPacketOption)
				return name.equals(((RadiusPacketOption<?>)o).name);
			
			if(o instanceof String)
				return name.equals(o);
			
			return false;
		}
    }
    
    // опции (параметры) привязываемые к обрабатываемой работе
    private final Map<String, Object> optionMap = new HashMap<String, Object>(8);
    
    /**
     * The cast is unchecked, so a value of another type stored through the String API fails only
     * at the caller with ClassCastException.
     */
    @SuppressWarnings("unchecked")
	public <O> O getOption(RadiusPacketOption<O> option) {
    	return (O)optionMap.get(option.name);
    }
    
    @SuppressWarnings("unchecked")
	public <O> O getOption(RadiusPacketOption<O> option, O value) {
    	O result = (O)optionMap.get(option.name);
    	return result != null ? result : value;
    }
    
	public <O> void setOption(RadiusPacketOption<O> option, O value) {
    	optionMap.put(option.name, value);
    }
	
	/**
	 * Times are measured from this object's creation, so for a reply made by createResponse they
	 * run from the moment the reply was created. Accounting status types other than 1, 2 or 3
	 * print the number without a label.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(50);

		sb.append("Packet type: ").append(CODE_STRING[code]).append("\n");
		sb.append("Identifier: ").append(Utils.BuToI(identifier)).append("\n");
		sb.append("Authenticator: ").append("{").append(Utils.bytesToString(authenticator)).append("}\n");
		
		sb.append("Attributes:\n");
		toString(standartAttributes.entrySet(), sb);
		for(Map<Integer, List<RadiusAttribute>> map : vendorAttributes.values())
			toString(map.entrySet(), sb);

		// время обработки пакета при старте start/stop/update-и
		// и общее время обработки всего пакета при accept/reject
		if(code == ACCESS_ACCEPT || code == ACCESS_REJECT) {
			sb.append("\nProcess time auth: ");
			sb.append( System.currentTimeMillis() - createTime );
			sb.append("\n");
		}
		else if(requestAcctStatusType != -1 && code == ACCOUNTING_RESPONSE) {
			int statusType = requestAcctStatusType;
			long processTime = System.currentTimeMillis() - createTime;
			switch(statusType) {
				case 1:
					sb.append("\nProcess time start: ");
					break;
				case 2:
					sb.append("\nProcess time stop: ");
					break;
				case 3:
					sb.append("\nProcess time update: ");
					break;
			}
			sb.append(processTime);
			sb.append("\n");
		}
		
		// Appears only if getTrace was called at least once.
		if(trace != null) {
			sb.append("Trace:\n");
			sb.append(trace.getReport());	
		}

		return sb.toString();
	}
	
    private void toString(Set<Map.Entry<Integer, List<RadiusAttribute>>> entrySet, StringBuilder sb) {
    	for(Map.Entry<Integer, List<RadiusAttribute>> e : entrySet)
    		for(RadiusAttribute ra : e.getValue())
	        	sb.append("  ").append(ra.toString(true)).append("\n");
	}

	/**
	 * Copies the code, vendorCode, options and top-level attribute maps. The lists and vendor
	 * inner maps are the same objects as in the other packet, so changing one packet's lists
	 * affects both. The identifier and authenticators stay unchanged.
	 */
	public void fromPacket(RadiusPacket lastResponsePacket) {
		code = lastResponsePacket.code;
		vendorCode = lastResponsePacket.vendorCode;
		
		optionMap.clear();
		optionMap.putAll(lastResponsePacket.optionMap);
		
		standartAttributes.clear();
		standartAttributes.putAll(lastResponsePacket.standartAttributes);
		
		vendorAttributes.clear();
		vendorAttributes.putAll(lastResponsePacket.vendorAttributes);
	}
	
	/**
	 * Created on first call so packets that are never traced carry no TraceImpl.
	 */
	public Trace getTrace() {
		if(trace == null)
			trace = new TraceImpl();
		return trace;
	}
	
	/**
	 * Возвращает значение произвольного параметра, привязанного к пакету.
	 * 
	 * @param option -
	 *            ключ (для получения опции соответствующей конкретной архитектуре)
	 * @return значение
	 */
    @Deprecated
	public Object getOption(String option) {
    	return optionMap.get(option);
    }
    
	/**
	 * Устанавливает значение произвольного параметра, привязанного к пакету. 
	 *  
	 * @param option - ключ
	 * @param value - значение
	 */
    @Deprecated
	public void setOption(String option, Object value) {
    	optionMap.put(option, value);
    }

    /**
     * Kept under the "call.type" key of the option map, so setOption("call.type", ...) with a
     * non-Integer makes getFlag throw ClassCastException.
     */
    @Deprecated
    public void setFlag(int flag) {
    	optionMap.put("call.type", flag);
    }
    
    @Deprecated
	public int getFlag() {
    	Integer result = (Integer)optionMap.get("call.type");
    	return result != null ? result : 0;
    }
    
    @Deprecated
    public void setPacketType(byte value) {
    	setCode(value);
    }
    
    /**
     * Rebuilds the legacy attribute as a standard (-1) attribute from its code and raw bytes.
     * setVendorAttribute below goes through setAttribute, while addVendorAttribute goes through
     * addAttribute.
     */
    @Deprecated
    public void addAttribute(seltevo.billing.server.radius.RadiusAttribute attribute) {
    	addAttribute(ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute.newInstance(-1, 
    			attribute.getAttrCode(), ByteBuffer.wrap(attribute.getByteValue())));
    }
    
    @Deprecated
    public void setVendorAttribute(RadiusVendorAttribute rva) {
    	setAttribute(ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute.newInstance(
    			rva.getVendorCode(), 
    			rva.getAttrCode(), 
    			ByteBuffer.wrap(rva.getByteValue())));
    }
    
    @Deprecated
	public void addVendorAttribute(RadiusVendorAttribute rva) {
    	addAttribute(ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute.newInstance(
    			rva.getVendorCode(), 
    			rva.getAttrCode(), 
    			ByteBuffer.wrap(rva.getByteValue())));
    }
    
    @Deprecated
	public void addVendorAttributes(List<RadiusVendorAttribute> attrs) {
    	for(RadiusVendorAttribute rva : attrs)
    		addVendorAttribute(rva);
    }
    
    @Deprecated
	public void addAttributes(List<seltevo.billing.server.radius.RadiusAttribute> attrs) {
    	for(seltevo.billing.server.radius.RadiusAttribute ra : attrs)
    		addAttribute(ra);
    }

	@Deprecated
	public void setStringAttribute(int i, String value) {
		setAttribute(new RadiusAttribute.RadiusAttributeString(-1, i, value));
	}

	@Deprecated
	public void setIntAttribute(int i, int integer) {
		setAttribute(new RadiusAttribute.RadiusAttributeInteger(-1, i, integer));
	}

	@Deprecated
	public void setByteAttribute(int i, byte[] byteArray) {
		setAttribute(new ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute(-1, i, ByteBuffer.wrap(byteArray)));
	}
	
    @Deprecated
	public byte[] getByteAttribute(int i) {
    	return getByteAttribute(-1, i, null);
	}

    @Deprecated
	public String getStringAttribute(int i) {
    	return getStringAttribute(-1, i, null);
	}

    @Deprecated
	public int getIntAttribute(int i) {
		// Returns 0 when the attribute is absent, so absence and a real 0 look the same.
		return getIntAttribute(-1, i, Integer.valueOf(0));
	}
    
    @Deprecated
	public String getVendorStringAttribute(int i) {
		// Reads through vendorCode, which defaults to -1, so without a set vendor these read
		// standard attributes.
		return getStringAttribute(vendorCode, i, null);
	}
    
    @Deprecated
	public int getVendorIntAttribute(int i) {
		return getIntAttribute(vendorCode, i, Integer.valueOf(0));
	}
	
    @Deprecated
    public List<RadiusAttribute> getVendorAttributes(int vendor, int code) {
    	return getAttributes(vendor, code);
    }
    
    /**
     * Flattens every list of one vendor, or of the standard map when vendor is negative, into a
     * new list; an unknown vendor gives an empty list.
     */
    @Deprecated
	public List<RadiusAttribute> getVendorAttributes(int vendor) {
    	Map<Integer, List<RadiusAttribute>> attributes;
		if(vendor < 0)
			attributes = standartAttributes;
		else {
			attributes = vendorAttributes.get(vendor);
		}
		
		List<RadiusAttribute> result = new ArrayList<RadiusAttribute>();
		if(attributes == null)
			return result;
		for(List<RadiusAttribute> l : attributes.values())
			result.addAll(l);
		
		return result;
	}
    
    @Deprecated
    public int getPacketType() {
    	return code;
    }
    
    @Deprecated
	public byte getPacketId() {
		return identifier;
	}

	/**
	 * Fills fresh maps via addAttributes(this) and reuses the same authenticator arrays. Options,
	 * trace and requestAcctStatusType are not carried over, and createTime restarts.
	 */
	@Override
	public RadiusPacket clone() {
		RadiusPacket result = new RadiusPacket(code, identifier, requestAuthenticator, authenticator, 
				messageAuthenticator, new HashMap<Integer, List<RadiusAttribute>>(), 
				new HashMap<Integer, Map<Integer, List<RadiusAttribute>>>());
		result.vendorCode = vendorCode;
		result.addAttributes(this);
		return result;
	}
	
	/**
	 * Read by the getVendor*Attribute methods and copied by createResponse, fromPacket and clone.
	 */
	int vendorCode = -1; // код вендора для getVendor*Attribute, -1 по-умолчанию 
    
    private static final Random random = new SecureRandom();
    /**
     * Shared zero block, only ever read from: it supplies the zero authenticator field and the
     * zeroed Message-Authenticator value.
     */
    static final byte[] empty16 = new byte[16];
}
