/*
 * Builds and reads a binary UDP message carrying a type byte and a list of IPv4, timestamp and
 * login entries, optionally sealed with a digest keyed by a shared secret. A sender fills entries
 * with add, sets the type and secret, and calls serialize; a receiver sets the same secret before
 * parse, which rebuilds the entry list and checks the digest. Both sides build the digest input by
 * concatenating each entry's ip, date and login and then the secret, so the two methods must stay
 * in step.
 */
package seltevo.billing.server.wifi.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * Пакет WiFi<br>
 * Байты:<br>
 * - тип пакета (TYPE_CHECK_RADIUS ... TYPE_GET_LOGIN)<br>
 * - количество ip (int)<br>
 * - для каждого ip: четыре байта ip, дата (long), длина логина (byte), логин<br>
 * - длина дайджеста (byte) и дайджест; при пустом secret - нулевой байт<br>
 */
public class WiFiPacket {
    public static final byte TYPE_CHECK_RADIUS = 1;
    public static final byte TYPE_CHECK_CLIENT = 2;
    public static final byte TYPE_KILL = 3;
    public static final byte TYPE_ADD = 4;
    public static final byte TYPE_ANSWER = 5;
    public static final byte TYPE_GET_LOGIN = 6;
    /**
     * An empty secret means no digest: serialize writes a single zero byte and parse reads nothing
     * after the entries.
     */
    private String secret = "";

    byte type = TYPE_CHECK_RADIUS;
    /**
     * The list keeps entry order for the wire format, while the map indexes entries by address for
     * getIpInfo and is filled only by the add methods, so parse leaves it unchanged.
     */
    List<IpInfo> ipList = new ArrayList<>();
    Map<Integer, IpInfo> ipMap = new HashMap<>();

    public byte getType() {
        return type;
    }

    public void setType(final byte type) {
        this.type = type;
    }

    /**
     * Returns true only when at least one entry was read and, with a secret set, the digest
     * matched. Returns false for an empty list or an IOException such as a truncated buffer, and
     * throws RuntimeException for an unknown type, a bad count or a digest mismatch. Earlier
     * entries are discarded first.
     */
    public boolean parse(final byte[] data) {
        try {
            ipList.clear();
            ByteArrayInputStream binput = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(binput);
            type = in.readByte();
            if (type != TYPE_CHECK_RADIUS && type != TYPE_CHECK_CLIENT && type != TYPE_KILL
                    && type != TYPE_KILL && type != TYPE_ADD && type != TYPE_ANSWER && type != TYPE_GET_LOGIN) {
                throw new RuntimeException("Unxpected type of WiFi packet!!");
            }
            final int count = in.readInt();
            // Lower bound for the packet size: one type byte, four count bytes and twelve bytes
            // (ip plus date) per entry, computed in long so a huge count cannot overflow. For
            // count 2 it is 29, so a 20-byte buffer is refused.
            final long packetLength = 1L + 4L + (long) count * (4 + 8);
            if (count < 0 || packetLength > data.length) {
                throw new RuntimeException("length of count > length of wifi packet");
            }
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < count; ++i) {
                final int ip = in.readInt();
                final long date = in.readLong();
                // The length byte is read unsigned, so a login has 0 to 255 bytes, and zero gives
                // a null login.
                final int len = in.readUnsignedByte();
                byte[] buff = new byte[len];
                in.readFully(buff);
                String login = null;
                if (len > 0) {
                    login = new String(buff, Charset.forName("UTF-8"));
                }
                IpInfo pair = new IpInfo(ip, date, login, null);
                ipList.add(pair);
                buffer.append(pair.getIp());
                buffer.append(pair.getDate());
                // A null login is appended as the text "null": ip 5, date 100, no login and secret
                // "k" give the digest input "5100nullk".
                buffer.append(pair.getLogin());
            }
            if (!Utils.isEmptyString(secret)) {
                buffer.append(secret);
                String digest = Utils.getDigest(buffer.toString());
                // The digest follows the entries as a length byte and UTF-8 text; a zero length
                // gives null, which never equals the computed digest.
                final int len = in.readUnsignedByte();
                byte[] buff = new byte[len];
                in.readFully(buff);
                String incomingDigest = null;
                if (len > 0) {
                    incomingDigest = new String(buff, Charset.forName("UTF-8"));
                }


                if (!digest.equals(incomingDigest))
                    throw new RuntimeException("security error: digest error!");
            }
            if (ipList.size() == 0)
                return false;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public byte[] serialize() {
        // This is only the stream's initial capacity; login and digest bytes make the result
        // longer.
        final int size = 1 + 4 + ipList.size() * (4 + 8);
        byte[] data = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream(size);
            DataOutputStream out = new DataOutputStream(bout);
            out.writeByte(type);
            out.writeInt(ipList.size());
            StringBuffer buffer = new StringBuffer();
            for (IpInfo pair : ipList) {
                out.writeInt(pair.getIp());
                out.writeLong(pair.getDate());
                if (pair.getLogin() != null && pair.getLogin().length() > 0) {
                    // the length prefix is the byte count of the encoded login
                    byte[] loginBytes = pair.getLogin().getBytes(Charset.forName("UTF-8"));
                    out.writeByte(loginBytes.length);
                    out.write(loginBytes);
                } else {
                    out.writeByte(0);
                }
                // This must add the same fields in the same order as parse, or the digests will
                // not match; an empty login is sent as none, which parse reads as null.
                buffer.append(pair.getIp());
                buffer.append(pair.getDate());
                buffer.append(pair.getLogin() != null && pair.getLogin().length() > 0 ? pair.getLogin() : null);
            }
            if (!Utils.isEmptyString(secret)) {
                buffer.append(secret);
                String digest = Utils.getDigest(buffer.toString());
                out.writeByte(digest.length());
                out.write(digest.getBytes(Charset.forName("UTF-8")));
            } else {
                out.write(0);
            }

            out.flush();
            data = bout.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public List<IpInfo> getIpList() {
        return ipList;
    }

    /**
     * Empties both collections; type and secret are kept.
     */
    public void clear() {
        ipList.clear();
        ipMap.clear();
    }

    /**
     * Adds an entry with no login and no session id; a second entry with the same ip stays in the
     * list but replaces the earlier one in the map.
     */
    public void add(final int ip, final long date) {
        IpInfo pair = new IpInfo(ip, date, null, null);
        ipList.add(pair);
        ipMap.put(pair.getIp(), pair);
    }

    /**
     * Stores a new IpInfo built from the argument's fields rather than the argument itself.
     */
    public void add(final IpInfo info) {
        IpInfo pair = new IpInfo(info.getIp(), info.getDate(), info.getLogin(), info.getAcctSessionId());
        ipList.add(pair);
        ipMap.put(pair.getIp(), pair);
    }

    public IpInfo getIpInfo(final int ip) {
        return ipMap.get(ip);
    }

    public IpInfo getFirstInfo() {
        return ipList.size() > 0 ? ipList.get(0) : null;
    }

    /**
     * Debug dump of type, count and each entry; the secret and digest are not shown.
     */
    public StringBuffer print() {
        StringBuffer result = new StringBuffer();
        result.append("packet start............\n");
        result.append("type : " + type + "\n");
        result.append("count : " + ipList.size() + "\n");
        for (IpInfo pair : ipList) {
            result.append("ip : " + pair.getIp() + "\n");
            result.append("date : " + pair.getDate() + "\n");
            result.append("login : " + pair.getLogin() + "\n");
        }
        result.append("packet end............\n");
        return result;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
