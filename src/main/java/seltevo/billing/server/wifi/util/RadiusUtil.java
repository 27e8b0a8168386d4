/*
 * Builds RADIUS Access-Request and Accounting-Request packets for a client IP and sends each over
 * UDP to the configured auth or accounting server. It then returns or checks the reply. Hosts,
 * ports, shared secret and NAS identifier are copied from the global config at construction. Every
 * packet goes through makePacket, which draws from a static identifier counter shared by all
 * instances. makePacket also runs an arp lookup to add the client MAC when one is known.
 */
package seltevo.billing.server.wifi.util;

import seltevo.billing.server.wifi.GlobalConfig;
import seltevo.billing.server.wifi.SetupData;
import seltevo.billing.server.wifi.common.WiFiUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusUtils;
import ru.seltevo.common.Utils;

public class RadiusUtil {

    private static Logger log = Logger.getLogger("wifiAgent");

    private String accountHost = null;

    private String authHost = null;

    private int accountPort = 0;

    private int authPort = 0;

    /**
     * Used twice: sendPacket signs the packet with it, and the auth request uses it to encode the
     * PAP password.
     */
    private byte[] secret = null;

    private String nasId = null;

    public RadiusUtil() {
        SetupData setup = new SetupData("wifi_agent");
        this.initRadiusInfo(setup);
    }

    private void initRadiusInfo(SetupData setup) {
        GlobalConfig cfg = GlobalConfig.getGlobalConfig();

        authHost = cfg.getAuthHost();
        accountHost = cfg.getAccountHost();
        authPort = cfg.getAuthPort();
        accountPort = cfg.getAccountPort();

        secret = cfg.getSecret();
        nasId = cfg.getNasId();

        log.debug("portal init..");
        log.debug("authHost = " + authHost);
        log.debug("accountHost = " + accountHost);
        log.debug("authPort = " + authPort);
        log.debug("accountPort = " + accountPort);
        log.debug("secret = " + secret);
        log.debug("nasId = " + nasId);
    }

    /**
     * Returns whatever the server replied, accept or reject, for the caller to inspect. It returns
     * null on any exception, including a receive timeout.
     */
    public RadiusPacket authUser(String login, String passwd, String ip,
            String realm, String acctSessionId) {
        RadiusPacket result = null;
        try {
            RadiusPacket packet = makeAuthPacket(login, passwd, ip, realm,
                    secret, nasId, acctSessionId);
            result = sendPacket(packet, authHost, authPort);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passes null as the fallback. Any exception, such as one from a null packet, is swallowed, so
     * the caller sees null then as well.
     */
    public Integer getIntAtrrubuteValue(RadiusPacket authPacket,
            int vendorcode, int attrCode) {
        Integer result = null;
        try {
            result = authPacket.getIntAttribute(vendorcode, attrCode, null);

        } catch (Exception e) {
        }
        return result;
    }

    public byte[] getByteAtrrubuteValue(RadiusPacket authPacket,
            int vendorcode, int attrCode) {
        byte[] result = null;
        try {
            result = authPacket.getByteAttribute(vendorcode, attrCode, null);

        } catch (Exception e) {
        }
        return result;
    }

    public String getStringAtrrubuteValue(RadiusPacket authPacket,
            int vendorcode, int attrCode) {
        String result = null;
        try {
            result = authPacket.getStringAttribute(vendorcode, attrCode, null);

        } catch (Exception e) {
        }
        return result;
    }

    public boolean sendStartPacket(String login, String ip,
            String acctSessionId) {
        boolean result = false;
        try {
            RadiusPacket packet = makePacket(login, RadiusPacket.ACCOUNTING_REQUEST, ip, secret,
                    nasId, acctSessionId);
            // Attribute 40 is Acct-Status-Type, and 1 means Start.
            packet.setIntAttribute(-1, 40, 1);
            RadiusPacket response = sendPacket(packet, this.accountHost,
                    this.accountPort);
            // True only if the reply code is Accounting-Response. A timeout throws before this
            // line and leaves the result false.
            result = response.getCode() == RadiusPacket.ACCOUNTING_RESPONSE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean sendStopPacket(String login, String ip, long startTime,
            String acctSessionId) {
        boolean result = false;
        try {
            RadiusPacket packet = makePacket(login, RadiusPacket.ACCOUNTING_REQUEST, ip, secret,
                    nasId, acctSessionId);
            long currTime = System.currentTimeMillis();
            long delta = currTime - startTime;
            // Status 2 is Stop. Attribute 46, Acct-Session-Time, gets whole seconds. For example,
            // a startTime 90,500 ms ago gives 90500 / 1000 = 90, with the fraction dropped.
            packet.setIntAttribute(-1, 40, 2);
            packet.setIntAttribute(-1, 46, (int) (delta / 1000));

            RadiusPacket response = sendPacket(packet, this.accountHost,
                    this.accountPort);
            result = response.getCode() == RadiusPacket.ACCOUNTING_RESPONSE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private RadiusPacket sendPacket(RadiusPacket packet, String hostName,
            int port) throws SocketException, UnknownHostException,
            IOException, NoSuchAlgorithmException, InvalidKeyException {

        // 4096 bytes is the largest RADIUS packet. The whole backing array is sent, and receivers
        // read only as far as the packet's own Length field.
        ByteBuffer bb = ByteBuffer.allocate(4096);

        packet.write(bb, secret);
        byte[] outBytes = bb.array();

        DatagramSocket socket = new DatagramSocket();
        DatagramPacket packetIn = new DatagramPacket(new byte[4096], 4096);
        try {
            // A single attempt with a 9-second wait. A timeout raises SocketTimeoutException, an
            // IOException, which reaches the public callers' catch blocks.
            socket.setSoTimeout(9000);
            InetAddress address = InetAddress.getByName(hostName);
            DatagramPacket outPacket = new DatagramPacket(outBytes,
                    outBytes.length, address, port);

            socket.send(outPacket);
            socket.receive(packetIn);
        } finally {
            // Closing in finally releases the socket even when send, receive or address lookup
            // fails.
            socket.close();
        }

        RadiusPacket response = RadiusPacket.parse(ByteBuffer.wrap(packetIn
                .getData()));

        return response;
    }

    private RadiusPacket makeAuthPacket(String login, String passwd,
            String ip, String realm, byte[] secret, String nasId,
            String acctSessionId) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        RadiusPacket packet = makePacket(login, RadiusPacket.ACCESS_REQUEST, ip, secret, nasId,
                acctSessionId);
        // Attribute 1 is User-Name. With realm "r", login "user" becomes "user@r" and is set again
        // over the bare login placed by makePacket.
        if (!Utils.isEmptyString(realm)) {
            login += "@" + realm;
        }
        packet.setStringAttribute(-1, 1, login);
        // Adds the password, encoded with the shared secret by RadiusUtils.
        RadiusUtils.setPapPassword(packet, secret, passwd);

        return packet;

    }

    /**
     * Incremented on every packet by every instance. Only the low byte is sent, so 256 goes out as
     * 0 and 257 as 1.
     */
    private static int identifier = 0;

    private static RadiusPacket makePacket(String login, byte code, String ip,
            byte[] secret, String nasId, String acctSessionId) {
        RadiusPacket packet = new RadiusPacket(code,
                (byte) ((++identifier) % 256 & 0xFF));

        // Attribute 32 is NAS-Identifier. Attributes 5 (NAS-Port) and 8 (Framed-IP-Address) both
        // get the client IP as an integer from WiFiUtil.getIp. Attribute 44 carries the accounting
        // session ID.
        packet.setStringAttribute(-1, 32, nasId);
        packet.setIntAttribute(-1, 5, WiFiUtil.getIp(ip));
        packet.setIntAttribute(-1, 8, WiFiUtil.getIp(ip));
        packet.setStringAttribute(-1, 1, login);
        packet.setStringAttribute(-1, 44, acctSessionId);
        // Runs the full arp listing for each packet. Calling-Station-Id (31) is set only when a
        // complete arp entry exists for the IP.
        String mac = ARPUtil.getMACForIp(ip);
        if (mac != null) {
            packet.setStringAttribute(-1, 31, mac);
        }

        return packet;
    }

}
