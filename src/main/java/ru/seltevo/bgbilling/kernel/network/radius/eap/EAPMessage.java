package ru.seltevo.bgbilling.kernel.network.radius.eap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;

public class EAPMessage {
    /**
     * Code 1, identifier 1, length 2, type 1.
     */
    public static final int EAP_HEADER_LENGTH = 5;

    public static final byte CODE_REQUEST = 1;
    public static final byte CODE_RESPONSE = 2;
    public static final byte CODE_SUCCESS = 3;
    public static final byte CODE_FAILURE = 4;

    public static final byte TYPE_IDENTITY = 1;
    public static final byte TYPE_NOTIFICATION = 2;
    public static final byte TYPE_NAK = 3;
    public static final byte TYPE_MD5CHALLENGE = 4;
    public static final byte TYPE_ONETYPEPASSWORD = 5;
    public static final byte TYPE_GENERICTOKENCARD = 6;
    public static final byte TYPE_RSA_PUBLIC_KEY_AUTH = 9;
    public static final byte TYPE_EAP_TLS = 13;
    public static final byte TYPE_EAP_LEAP = 17;
    public static final byte TYPE_SRP_SHA1 = 19;
    public static final byte TYPE_SRP_SHA2 = 20;
    public static final byte TYPE_EAP_TTLS = 21;
    public static final byte TYPE_PEAP = 25;
    // EAP MSCHAP V2
    public static final byte TYPE_EAP_MSCHAP_V2 = 26;
    public static final byte TYPE_EAP_TLV = 33;

    public final byte code;
    /**
     * id сессии
     */
    public final byte identifier;
    public final byte type;
    /**
     * Буфер данных
     */
    private final ByteBuffer data;

    public EAPMessage(byte code, byte identifier, byte type, ByteBuffer data) {
        this.code = code;
        this.identifier = identifier;
        this.type = type;
        this.data = data;
    }

    /**
     * Sets {@link ByteBuffer#clear()} and return read only {@link ByteBuffer}
     */
    public ByteBuffer getData() {
        // After clear() the read-only view starts at 0 and spans the whole capacity. Readers move
        // only their own view's position.
        data.clear();
        return data.asReadOnlyBuffer();
    }

    /**
     * Новый EAP message
     */
    static final public EAPMessage newEAPMessage(RadiusPacket packet) {
        List<RadiusAttribute> eap = packet.getAttributes(-1, 79);
        if (eap != null) {
            ByteBuffer bb;
            byte code;
            byte type;
            byte identifier;
            ByteBuffer data;
            // Only the first attribute carries the EAP header; the others are appended as plain
            // payload.
            RadiusAttribute ra = eap.get(0);
            bb = ra.getData();
            if (bb.remaining() < 2) return null;
            code = bb.get();
            identifier = bb.get();
            // Only Request and Response carry length and type here. Other codes get type 0 and no
            // payload.
            if (code == CODE_REQUEST || code == CODE_RESPONSE) {
                if (bb.remaining() < 3) return null;
                // Masked to read the field as unsigned, so 0xFFFF is 65535 rather than -1.
                int length = bb.getShort() & 0x0000FFFF;
                type = bb.get();
                if (length < EAP_HEADER_LENGTH) return null;
                int available = bb.remaining();
                for (int i = 1, size = eap.size(); i < size; i++) {
                    available += eap.get(i).getData().remaining();
                }
                // The length includes the header. For example, length 300 needs 295 payload bytes
                // across all attributes, or the packet is dropped with null.
                if (available < length - EAP_HEADER_LENGTH) return null;
                // Sized exactly, so putLimited() discards any trailing bytes beyond the stated
                // length.
                data = ByteBuffer.allocate(length - EAP_HEADER_LENGTH);
                putLimited(data, bb);
                for (int i = 1, size = eap.size(); i < size; i++) {
                    ra = eap.get(i);
                    bb = ra.getData();
                    putLimited(data, bb);
                }
            } else {
                type = 0;
                data = null;
            }
            return new EAPMessage(code, identifier, type, data);
        } else {
            return null;
        }
    }

    /**
     * Lowers src's limit so the copy never overflows dst. This changes the caller's buffer limit.
     */
    private static void putLimited(ByteBuffer dst, ByteBuffer src) {
        if (src.remaining() > dst.remaining()) {
            src.limit(src.position() + dst.remaining());
        }
        dst.put(src);
    }

    public static void toByteBuffer(ByteBuffer bb, byte code, byte identifier, byte type, ByteBuffer data) {
        short length = EAP_HEADER_LENGTH;
        // The length counts the full capacity of data, not its remaining bytes, matching the
        // clear() before the copy.
        if (data != null) length += data.capacity();
        bb.put(code);
        bb.put(identifier);
        bb.putShort((short) (length & 0x0000FFFF));
        bb.put(type);
        if (data != null) {
            // clear() moves the position to 0 so the whole payload is copied. The position is left
            // at the end afterwards.
            data.clear();
            bb.put(data);
        }
    }

    public static byte[] toByteArray(byte code, byte identifier, byte type, ByteBuffer data) {
        short length = EAP_HEADER_LENGTH;
        if (data != null) length += data.capacity();
        byte[] result = new byte[length];
        ByteBuffer bb = ByteBuffer.wrap(result);
        bb.put(code);
        bb.put(identifier);
        bb.putShort((short) (length & 0x0000FFFF));
        bb.put(type);
        if (data != null) {
            data.clear();
            bb.put(data);
        }
        return result;
    }

    public void toByteBuffer(ByteBuffer bb) {
        toByteBuffer(bb, code, identifier, type, data);
    }

    public byte[] toByteArray() {
        return toByteArray(code, identifier, type, data);
    }

    /**
     * Для PEAPv0
     */
    public void toPEAPv0ByteBuffer(ByteBuffer bb) {
        bb.put(type);
        if (data != null) {
            data.clear();
            bb.put(data);
        }
    }

    /**
     * Для PEAPv0
     */
    public byte[] toPEAPv0ByteArray() {
        // One byte for the type, plus the payload capacity.
        short length = 1;
        if (data != null) length += data.capacity();
        byte[] result = new byte[length];
        ByteBuffer bb = ByteBuffer.wrap(result);
        bb.put(type);
        if (data != null) {
            data.clear();
            bb.put(data);
        }
        return result;
    }

    /**
     * Largest payload of one RADIUS attribute.
     */
    private static final int EAP_ATTRIBUTE_LENGHT = 253;

    /**
     * Конвертирует в radius attribute
     */
    public List<RadiusAttribute> toRadiusAttributes() {
        List<RadiusAttribute> result = new ArrayList<RadiusAttribute>();
        // The header length field always states the total size, even when the bytes span several
        // attributes.
        final int length = EAP_HEADER_LENGTH + (data != null ? data.capacity() : 0);
        ByteBuffer bb = ByteBuffer.allocate(Math.min(length, EAP_ATTRIBUTE_LENGHT));
        bb.put(code);
        bb.put(identifier);
        bb.putShort((short) (length & 0x0000FFFF));
        bb.put(type);
        if (code == CODE_REQUEST || code == CODE_RESPONSE) {
            data.clear();
            // Caps the first chunk to what remains of the first attribute, which is 248 bytes when
            // the packet is large.
            data.limit(bb.remaining());
            bb.put(data);
            assert data.hasRemaining() == bb.hasRemaining();
            bb.rewind();
            result.add(new RadiusAttribute(-1, 79, bb));
            // Sets the window for the next chunk of at most 253 bytes starting where the last one
            // stopped. The loop ends when the position reaches capacity.
            data.limit(Math.min(data.capacity(), data.position() + EAP_ATTRIBUTE_LENGHT));
            while (data.hasRemaining()) {
                bb = ByteBuffer.allocate(Math.min(data.remaining(), EAP_ATTRIBUTE_LENGHT));
                bb.put(data);
                bb.rewind();
                result.add(new RadiusAttribute(-1, 79, bb));
                data.limit(Math.min(data.capacity(), data.position() + EAP_ATTRIBUTE_LENGHT));
            }
        } else {
            // Packets without a payload go out as one attribute holding just the header.
            bb.rewind();
            result.add(new RadiusAttribute(-1, 79, bb));
        }
        return result;
    }
}
