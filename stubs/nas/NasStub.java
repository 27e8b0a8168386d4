/*
 * NAS stand-in: a small network access server for trying the RADIUS server's kills, since no real
 * NAS can be had here. Plain JDK, started as a single-file source from the checkout:
 *
 *   java stubs/nas/NasStub.java server=HOST:ACCTPORT secret=SECRET nas=NAS-IDENTIFIER
 *        [snmp=PORT] [community=public] [check.oid=OID] [kill.oid=OID] [pod=PORT]
 *        session=USER:NAS-PORT:ACCT-SESSION-ID ...
 *
 * It holds the given sessions and sends an Accounting Start for each to the server, signed with
 * the NAS secret. With snmp= it is an SNMP agent on that UDP port: GET of check.oid.ROW answers
 * the session's user name while the session is up, SET of kill.oid.ROW ends it, any other OID
 * gets noSuchName. ROW is the Acct-Session-Id read as hex (so give hex ids), as the Cisco inspector
 * addresses it (default OIDs: Cisco's casnUserId and casnDisconnect). With pod= it takes RFC 5176
 * Disconnect-Request and CoA-Request on that port: ACK for a session it holds (all of User-Name,
 * NAS-Port and Acct-Session-Id that the request gives must match), NAK otherwise; a disconnect
 * ends the session. An ended session is reported to the server with an Accounting Stop
 * (Acct-Terminate-Cause Admin-Reset). Every event is printed; Ctrl-C stops it.
 */

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NasStub {

    record Session(String user, int port, String id, long start) {
        /** The SNMP row of the session: its Acct-Session-Id read as hex. */
        String row() {
            return new BigInteger(id, 16).toString();
        }
    }

    /** The live sessions by Acct-Session-Id. */
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final Map<String, String> opt = new HashMap<>();
    static byte[] secret;
    static InetSocketAddress server;
    static int nextId;

    public static void main(String[] args) throws Exception {
        opt.put("community", "public");
        opt.put("check.oid", "1.3.6.1.4.1.9.9.150.1.1.3.1.2");
        opt.put("kill.oid", "1.3.6.1.4.1.9.9.150.1.1.3.1.5");
        for (String a : args) {
            String key = a.substring(0, a.indexOf('=')), value = a.substring(a.indexOf('=') + 1);
            if (key.equals("session")) {
                String[] f = value.split(":");
                sessions.put(f[2], new Session(f[0], Integer.parseInt(f[1]), f[2], System.currentTimeMillis()));
            } else {
                opt.put(key, value);
            }
        }
        secret = opt.get("secret").getBytes(StandardCharsets.UTF_8);
        String[] hp = opt.get("server").split(":");
        server = new InetSocketAddress(hp[0], Integer.parseInt(hp[1]));
        if (opt.containsKey("snmp")) {
            DatagramSocket s = new DatagramSocket(Integer.parseInt(opt.get("snmp")), InetAddress.getLoopbackAddress());
            new Thread(() -> serve(s, true)).start();
        }
        if (opt.containsKey("pod")) {
            DatagramSocket s = new DatagramSocket(Integer.parseInt(opt.get("pod")), InetAddress.getLoopbackAddress());
            new Thread(() -> serve(s, false)).start();
        }
        for (Session s : sessions.values()) {
            accounting(s, 1);
        }
    }

    static void serve(DatagramSocket socket, boolean snmp) {
        byte[] buf = new byte[4096];
        while (true) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] data = Arrays.copyOf(buf, in.getLength());
                if (snmp) {
                    snmp(socket, data, in);
                } else {
                    pod(socket, data, in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Ends a live session once: it leaves the table and the server gets its Stop. */
    static void end(Session s, String why) throws Exception {
        if (sessions.remove(s.id()) != null) {
            System.out.println("session " + s + " ended by " + why);
            accounting(s, 2);
        }
    }

    // ---- RADIUS accounting (RFC 2866) ----

    /** Sends Accounting-Request Start (1) or Stop (2) for the session; tries 3 times, 3 s each. */
    static synchronized void accounting(Session s, int type) throws Exception {
        ByteArrayOutputStream attrs = new ByteArrayOutputStream();
        attr(attrs, 1, s.user().getBytes(StandardCharsets.UTF_8));
        attr(attrs, 32, opt.get("nas").getBytes(StandardCharsets.UTF_8));
        attr(attrs, 5, int4(s.port()));
        attr(attrs, 40, int4(type));
        attr(attrs, 44, s.id().getBytes(StandardCharsets.UTF_8));
        if (type == 2) {
            attr(attrs, 46, int4((int) ((System.currentTimeMillis() - s.start()) / 1000)));
            attr(attrs, 49, int4(6));   // Admin-Reset
        }
        int id = nextId++ & 0xFF;
        byte[] packet = radius(4, id, new byte[16], attrs.toByteArray());
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            for (int i = 0; i < 3; i++) {
                socket.send(new DatagramPacket(packet, packet.length, server));
                DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
                try {
                    do {
                        socket.receive(in);
                    } while (in.getData()[1] != (byte) id);
                    System.out.println("Accounting " + (type == 1 ? "Start" : "Stop") + " " + s + ": answered with code " + in.getData()[0]);
                    return;
                } catch (SocketTimeoutException e) {
                    // sent again
                }
            }
        }
        System.out.println("Accounting " + (type == 1 ? "Start" : "Stop") + " " + s + ": no answer from " + server);
    }

    // ---- RFC 5176 Disconnect / CoA ----

    static void pod(DatagramSocket socket, byte[] data, DatagramPacket in) throws Exception {
        int code = data[0] & 0xFF;
        byte[] unsigned = data.clone();
        Arrays.fill(unsigned, 4, 20, (byte) 0);
        if (code != 40 && code != 43 || !Arrays.equals(md5(unsigned, secret), Arrays.copyOfRange(data, 4, 20))) {
            System.out.println("PoD: dropped a packet of code " + code + " (not a Disconnect/CoA-Request or not signed with the secret)");
            return;
        }
        String user = null, id = null;
        Integer port = null;
        for (int p = 20; p < data.length; p += data[p + 1] & 0xFF) {
            String value = new String(data, p + 2, (data[p + 1] & 0xFF) - 2, StandardCharsets.UTF_8);
            switch (data[p]) {
                case 1 -> user = value;
                case 44 -> id = value;
                case 5 -> port = ((data[p + 2] & 0xFF) << 24) | ((data[p + 3] & 0xFF) << 16) | ((data[p + 4] & 0xFF) << 8) | (data[p + 5] & 0xFF);
                default -> { }
            }
        }
        Session found = null;
        for (Session s : sessions.values()) {
            if ((user != null || id != null || port != null) && (user == null || user.equals(s.user())) && (id == null || id.equals(s.id()))
                    && (port == null || port == s.port())) {
                found = s;
            }
        }
        ByteArrayOutputStream attrs = new ByteArrayOutputStream();
        if (found == null) {
            attr(attrs, 101, int4(503));   // Error-Cause: Session Context Not Found
        }
        byte[] reply = radius(found != null ? code + 1 : code + 2, data[1] & 0xFF, Arrays.copyOfRange(data, 4, 20), attrs.toByteArray());
        socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
        System.out.println((code == 40 ? "Disconnect" : "CoA") + "-Request user=" + user + " port=" + port + " id=" + id + ": "
                + (found != null ? "ACK" : "NAK"));
        if (found != null && code == 40) {
            end(found, "Disconnect-Request");
        }
    }

    /** The packet with the authenticator MD5(code, id, length, auth, attributes, secret). */
    static byte[] radius(int code, int id, byte[] auth, byte[] attrs) throws Exception {
        byte[] p = new byte[20 + attrs.length];
        p[0] = (byte) code;
        p[1] = (byte) id;
        p[2] = (byte) (p.length >> 8);
        p[3] = (byte) p.length;
        System.arraycopy(auth, 0, p, 4, 16);
        System.arraycopy(attrs, 0, p, 20, attrs.length);
        System.arraycopy(md5(p, secret), 0, p, 4, 16);
        return p;
    }

    static void attr(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(type);
        out.write(value.length + 2);
        out.writeBytes(value);
    }

    static byte[] int4(int v) {
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    static byte[] md5(byte[] data, byte[] key) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(data);
        return md5.digest(key);
    }

    // ---- SNMP (RFC 1157): message = SEQUENCE { version, community, PDU { request-id, error-status, error-index, varbinds } } ----

    static void snmp(DatagramSocket socket, byte[] data, DatagramPacket in) throws Exception {
        int[] msg = tlv(data, 0), ver = tlv(data, msg[1]), comm = tlv(data, ver[2]), pdu = tlv(data, comm[2]);
        int[] reqId = tlv(data, pdu[1]), err = tlv(data, reqId[2]), errIndex = tlv(data, err[2]), list = tlv(data, errIndex[2]);
        String community = new String(data, comm[1], comm[2] - comm[1], StandardCharsets.ISO_8859_1);
        boolean set = pdu[0] == 0xA3;
        if (!community.equals(opt.get("community")) || pdu[0] != 0xA0 && !set) {
            System.out.println("SNMP: dropped PDU " + Integer.toHexString(pdu[0]) + " with community " + community);
            return;
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        Session kill = null;
        int error = 0, index = 0;
        for (int p = list[1], n = 1; p < list[2]; n++) {
            int[] vb = tlv(data, p), oid = tlv(data, vb[1]), value = tlv(data, oid[2]);
            p = vb[2];
            String name = oid(data, oid[1], oid[2]);
            Session s = null;
            for (Session c : sessions.values()) {
                if (name.equals(opt.get(set ? "kill.oid" : "check.oid") + "." + c.row())) {
                    s = c;
                }
            }
            System.out.println("SNMP " + (set ? "SET " : "GET ") + name + ": " + (s != null ? s : "noSuchName"));
            if (s == null && error == 0) {
                error = 2;   // noSuchName
                index = n;
            }
            byte[] v = set || s == null ? Arrays.copyOfRange(data, value[3], value[2]) : enc(0x04, s.user().getBytes(StandardCharsets.UTF_8));
            answer.writeBytes(enc(0x30, cat(Arrays.copyOfRange(data, oid[3], oid[2]), v)));
            if (set && s != null) {
                kill = s;
            }
        }
        // an error answer carries the request's varbinds
        byte[] varbinds = error != 0 ? Arrays.copyOfRange(data, list[1], list[2]) : answer.toByteArray();
        byte[] reply = enc(0x30, cat(Arrays.copyOfRange(data, ver[3], ver[2]), Arrays.copyOfRange(data, comm[3], comm[2]),
                enc(0xA2, cat(Arrays.copyOfRange(data, reqId[3], reqId[2]), enc(0x02, new byte[] { (byte) error }),
                        enc(0x02, new byte[] { (byte) index }), enc(0x30, varbinds)))));
        socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
        if (error == 0 && kill != null) {
            end(kill, "SNMP SET " + opt.get("kill.oid") + "." + kill.row());
        }
    }

    /** BER item at p: { tag, first value byte, end, first byte of the item }. */
    static int[] tlv(byte[] b, int p) {
        int start = p, tag = b[p++] & 0xFF, len = b[p++] & 0xFF;
        if (len > 0x80) {
            int n = len & 0x7F;
            len = 0;
            while (n-- > 0) {
                len = (len << 8) | (b[p++] & 0xFF);
            }
        }
        return new int[] { tag, p, p + len, start };
    }

    static String oid(byte[] b, int from, int to) {
        StringBuilder sb = new StringBuilder().append((b[from] & 0xFF) / 40).append('.').append((b[from] & 0xFF) % 40);
        long sub = 0;
        for (int i = from + 1; i < to; i++) {
            sub = (sub << 7) | (b[i] & 0x7F);
            if ((b[i] & 0x80) == 0) {
                sb.append('.').append(sub);
                sub = 0;
            }
        }
        return sb.toString();
    }

    static byte[] enc(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (value.length < 0x80) {
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length);
        }
        out.writeBytes(value);
        return out.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
