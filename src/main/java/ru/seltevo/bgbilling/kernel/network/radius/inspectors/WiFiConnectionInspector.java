/*
 * Checks and kills sessions by trading small UDP packets with a WiFi controller, naming each
 * session by an IP kept in its NAS port value. The constructor opens one DatagramSocket with a
 * 3000 ms read timeout and reads the target host (default: the NAS address), the port (default 0)
 * and the shared secret. Check and kill both go through communicate on that one socket. A check
 * moves the status between working and suspended by the reply, while a kill ignores the reply.
 * preDestroy closes the socket.
 */
package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.wifi.common.IpInfo;
import seltevo.billing.server.wifi.common.WiFiPacket;
import seltevo.billing.server.wifi.common.WiFiUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.common.ParameterMap;

public class WiFiConnectionInspector extends NasConnectionInspector {

    private String host;
    private int port;
    private String secret;
    /**
     * Stays null when the constructor cannot open it, and preDestroy checks for that.
     */
    DatagramSocket socket = null;

    public WiFiConnectionInspector(RadiusSetup setup, InetAddress nasIPAddress, byte[] secret,
            Map<String, ? extends NasConnection<?>> connections,
            ParameterMap params,
            NasConnectionInspector old) {

        super(setup, nasIPAddress, secret, connections, params, old);

        try {
            socket = new DatagramSocket();
            // Reads on this socket give up after 3000 ms; communicate lowers the timeout only
            // while draining and then restores this value.
            socket.setSoTimeout(3000);
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        try {
            host = params.get("nas.inspector.wifi.host", nasIPAddress.getHostAddress());
            port = params.getInt("nas.inspector.wifi.port", 0);
            // ISO-8859-1 maps each byte to one char, so every byte value of the secret survives
            // into the string one to one.
            this.secret = new String(secret, "ISO-8859-1");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void sendCheckRequest(NasConnection<?> con) {
        DialUpSessionRealtime session = (DialUpSessionRealtime) con.getSession();
        IpInfo ip_info;
        try {

            // A non-numeric port makes Long.valueOf throw NumberFormatException, which the catch
            // below logs, leaving the status unchanged. The int cast keeps the low 32 bits, e.g.
            // "3232235521" becomes -1062731775.
            long ip = Long.valueOf(session.getNasPort());
            ip_info = communicate((int) ip, WiFiPacket.TYPE_CHECK_RADIUS);

            // No reply, or a reply for a different IP, counts as dead. Only the low 32 bits are
            // compared, so the port may be kept signed (192.168.0.1 as "-1062731775") or unsigned.
            if ((ip_info != null) && (ip_info.getIp() == (int) ip)) {
                // Only suspended turns into working; a waiting or stopped connection keeps its
                // status.
                if (con.getStatus() == NasConnection.Status.suspended) {
                    con.setStatus(NasConnection.Status.working);
                }

                session.addLogInfo("ip " + IPUtils.convertLongIpToString(ip) + " is alive ");

            } else {
                // Only working turns into suspended; waiting and stopped are left alone.
                if (con.getStatus() == NasConnection.Status.working) {
                    con.setStatus(NasConnection.Status.suspended);
                }

                session.addLogInfo("ip " + IPUtils.convertLongIpToString(ip) + " is dead ");
            }

        } catch (Exception e) {
            // Parse and socket errors land here and leave the status as it was.
            session.addLogError("WiFi check request error " + ", host=" + getHost() + ", msg=" + e.getMessage());
        }

    }

    @Override
    public long sendKillRequest(NasConnection<?> con) {
        DialUpSessionRealtime session = (DialUpSessionRealtime) con.getSession();

        session.addLogDebug("start wifi killer...");

        try {

            long ip = Long.valueOf(session.getNasPort());
            // The reply, or null on timeout, is not looked at.
            communicate((int) ip, WiFiPacket.TYPE_KILL);

        } catch (Exception e) {
            session.addLogError("WiFi kill request error " + ", host=" + getHost() + ", msg=" + e.getMessage());
        }

        session.addLogDebug("end wifi killer...");

        // Returns 0 whether the packet went out or the send failed.
        return 0;

    }

    @Override
    protected void preDestroy() {
        if (socket != null) {
            socket.close();
        }
        // The socket is closed before the superclass cleanup runs.
        super.preDestroy();
    }

    /**
     * Sends one packet carrying the IP and the current time in milliseconds, then reads one reply
     * from the same socket. Returns null when no packet comes back. Replies that came after their
     * request timed out are dropped first, so one is not read as the reply to this request.
     */
    private IpInfo communicate(int ip, byte type) throws IOException {

        IpInfo ip_info = null;
        WiFiPacket packetOut, packetIn;

        packetOut = new WiFiPacket();
        packetOut.setSecret(secret);
        packetOut.setType(type);
        packetOut.add(ip, (new Date()).getTime());

        // Keep the normal timeout so it can be put back after the drain.
        int timeout = socket.getSoTimeout();
        // With a 1 ms timeout the loop reads queued datagrams until the socket is empty, and the
        // SocketTimeoutException then ends it.
        socket.setSoTimeout(1);
        try {
            while (true) {
                socket.receive(new DatagramPacket(new byte[4096], 4096));
            }
        } catch (SocketTimeoutException e) {
            // nothing left over
        }
        socket.setSoTimeout(timeout);
        WiFiUtil.sendPacket(socket, packetOut, host, port);
        packetIn = WiFiUtil.recievePacket(socket, secret);

        if (packetIn != null) {
            ip_info = packetIn.getFirstInfo();
        }

        return ip_info;

    }
}
