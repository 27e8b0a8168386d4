/*
 * Helpers for the WiFi agent: conversions between IPv4 addresses as dotted strings, four-byte
 * arrays and big-endian ints, sending and receiving WiFiPacket over UDP, and posting a request to
 * the billing server and checking its XML reply. The UDP helpers rely on WiFiPacket.serialize and
 * parse, so the receiver's secret must equal the sender's.
 */
package seltevo.billing.server.wifi.common;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.TransferData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.CommonTransferManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class WiFiUtil {
    /**
     * Reads four bytes starting at from; the buffer must hold from + 4 bytes or arraycopy throws.
     */
    public static String getIp(byte[] buf, int from) {
        byte[] ip = new byte[4];
        System.arraycopy(buf, from, ip, 0, 4);
        String ipString = getIp(ip);
        return ipString;
    }

    public static String getIp(byte[] ip) {
        String ipString = "";
        for (int i = 0; i < 4; i++) {
            ipString += Utils.BuToI(ip[i]);
            if (i != 3)
                ipString += ".";
        }
        return ipString;
    }

    public static String getIp(int ip) {
        String ipString = "";
        int shift = 24;
        for (int i = 0; i < 4; i++) {
            ipString += ((ip >> shift) & 0xff);
            if (i != 3)
                ipString += ".";
            shift -= 8;
        }
        return ipString;
    }

    public static int getIp(String ip) {
        String[] ips = ip.split("\\.");
        long result = 0;
        int shift = 24;
        for (String part : ips) {
            result += Integer.valueOf(part) << shift;
            shift -= 8;
        }
        return (int) result;
    }

    /**
     * Big-endian: the bytes {1, 2} give 1 * 256 + 2 = 258.
     */
    public static int byteToInt(byte[] buf) {
        int result = 0;
        int shift = (buf.length - 1) * 8;
        for (int i = 0; i < buf.length; i++) {
            result += Utils.BuToI(buf[i]) << shift;
            shift -= 8;
        }
        return result;
    }

    /**
     * The datagram carries no address, so the socket must already be connected.
     */
    public static void sendPacket(DatagramSocket socket, WiFiPacket packet) throws IOException {
        byte[] data = packet.serialize();
        DatagramPacket dataPack = new DatagramPacket(data, data.length);
        socket.send(dataPack);
    }

    public static void sendPacket(DatagramSocket socket, WiFiPacket packet, String host, int port) throws IOException {
        byte[] data = packet.serialize();
        DatagramPacket dataPack = new DatagramPacket(data, data.length, InetAddress.getByName(host), port);
        socket.send(dataPack);
    }

    /**
     * Blocks until a datagram arrives; returns null when parse reports no entries or a read error,
     * while a bad type or digest throws out of parse.
     */
    public static WiFiPacket recievePacket(DatagramSocket socket, String secret) throws IOException {
        byte[] buf = new byte[4096];
        DatagramPacket dataPacketIn = new DatagramPacket(buf, buf.length);
        socket.receive(dataPacketIn);
        WiFiPacket packetIn = new WiFiPacket();
        packetIn.setSecret(secret);
        if (!packetIn.parse(dataPacketIn.getData()))
            packetIn = null;
        return packetIn;
    }

    /**
     * Returns null when the status attribute is neither "error" nor "message", so null means
     * success; a missing document gives a fixed error text.
     */
    public static String checkStatus(Document doc) {
        String result = null;
        if (doc == null)
            return "неизвестная ошибка";
        Element data = doc.getDocumentElement();
        if ("data".equals(data.getNodeName())) {
            data = (Element) XMLUtils.getNode(doc, "data");
        }
        String status = data.getAttribute("status");
        if (status.equals("error") || status.equals("message"))
            result = Utils.getMessage(doc);
        return result;
    }

    /**
     * Posts to host + "/executer" with the credentials and a fresh random 24-character value
     * stored under an attribute name built by Utils.swapWords. The reply is kept only if
     * CommonTransferManager.checkAnswer accepts it with that value, and any failure yields null.
     */
    public static Document getDocument(Request request, String host, String login, String password) {
        Document doc = null;
        try {
            URL url = new URL(host + "/executer");
            TransferData TD = new TransferData(url);
            TD.setUser(login, password);
            String randomBytes = Utils.randomAlphanumeric(24);
            request.setAttribute(Utils.swapWords("GBiBllniSgceert"), randomBytes);
            TD.postData(request);
            doc = TD.getDocument();
            if (!CommonTransferManager.checkAnswer(doc, randomBytes))
                doc = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return doc;
    }
}
