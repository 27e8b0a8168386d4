package ru.seltevo.common;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import seltevo.billing.common.BGException;

/**
 * Static helpers shared by the client and the servers: number parsing, string checks, hex and
 * digest conversions, list strings.
 */
public class Utils {

    private static final Logger log = Logger.getLogger(Utils.class);

    /** Java feature release the project is built for; older runtimes are reported by checkJava. */
    private static final int JAVA_REQUIRED = 17;

    /** Upper-case hex digits, indexed by nibble value. */
    public static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static final String ALPHANUMERIC =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns its argument unchanged.
     */
    public static String swapWords(String s) {
        return s;
    }

    /**
     * The int value of s, or def when s is null or not a number.
     */
    public static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    /**
     * The long value of s, or def when s is null or not a number.
     */
    public static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long parseLong(String s) {
        return parseLong(s, 0);
    }

    /**
     * The float value of s, or def when s is null or not a number.
     */
    public static float parseFloat(String s, float def) {
        if (s != null) {
            try {
                return Float.parseFloat(s);
            } catch (NumberFormatException e) {
            }
        }
        return def;
    }

    public static boolean notBlankString(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static boolean isBlankString(String s) {
        return !notBlankString(s);
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean notEmptyString(String s) {
        return !isEmptyString(s);
    }

    /**
     * Upper-case hex with a single space between bytes, e.g. "0A FF 10"; empty for null (a reply not yet signed).
     */
    public static String bytesToString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(data[i] & 0xF0) >> 4]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Upper-case hex, two digits per byte, no separator, e.g. "0AFF10".
     */
    public static String bytesToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b & 0xF0) >> 4]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Bytes of a hex string; whitespace between digits is ignored, so "55 73" and "5573" are
     * the same.
     */
    public static byte[] hexStringToBytes(String hex) {
        String digits = hex.replaceAll("\\s", "");
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Unsigned value of a byte, 0..255.
     */
    public static int BuToI(byte b) {
        return b & 0xFF;
    }

    /**
     * Unsigned value of an int.
     */
    public static long IuTol(int i) {
        return i & 0xFFFFFFFFL;
    }

    /**
     * Big-endian int of the bytes (4 bytes for a full int).
     */
    public static int convertBytesToInt(byte[] data) {
        int result = 0;
        for (byte b : data) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /**
     * The 4 big-endian bytes of an int.
     */
    public static byte[] convertIntToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * Copy of the remaining bytes of the buffer; the buffer's position is not moved.
     */
    public static byte[] byteBufferAsArray(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        byte[] result = new byte[copy.remaining()];
        copy.get(result);
        return result;
    }

    /**
     * MD5 of the UTF-8 bytes of s, as bytesToHexString gives it (upper case).
     */
    public static String getDigest(String s) {
        return bytesToHexString(getDigestBytes(s.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Raw MD5 (16 bytes) of the data.
     */
    public static byte[] getDigestBytes(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has MD5
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new MD4 digest (BouncyCastle; the JDK offers none).
     */
    public static MessageDigest newMD4() {
        return new org.bouncycastle.jcajce.provider.digest.MD4.Digest();
    }

    /**
     * New instance of the named class through its no-arg constructor, or null (logged) when the
     * class is missing, is not a type or cannot be created.
     */
    public static <T> T newInstance(String className, Class<T> type) {
        try {
            return Class.forName(className).asSubclass(type).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            log.error("Can't create instance of " + className, e);
            return null;
        }
    }

    /**
     * Reads the stream to its end; the stream is not closed.
     */
    public static byte[] readByBlock(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /**
     * Comma-separated values, each trimmed; empty items are skipped. Null or "" gives an empty list.
     */
    public static List<String> toList(String s) {
        List<String> result = new ArrayList<String>();
        if (s != null) {
            for (String item : s.split(",")) {
                item = item.trim();
                if (item.length() > 0) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public static List<String> stringToList(String s) {
        return toList(s);
    }

    /**
     * Comma-separated integers, as listToString writes them. Null or "" gives an empty list.
     */
    public static List<Integer> toIntegerList(String s) {
        List<Integer> result = new ArrayList<Integer>();
        for (String item : toList(s)) {
            result.add(Integer.valueOf(item));
        }
        return result;
    }

    public static List<Integer> stringToIntegerList(String s) {
        return toIntegerList(s);
    }

    /**
     * The values joined by ",", e.g. "0,1,0".
     */
    public static String listToString(List<Integer> list) {
        StringBuilder sb = new StringBuilder();
        for (Integer value : list) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * A sum with two decimals, e.g. "12.50".
     */
    public static String formatBigDecimalSumm(BigDecimal summ) {
        return summ.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Random string of the given length from [A-Za-z0-9].
     */
    public static String randomAlphanumeric(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    /**
     * Message text of a server answer: the text content of its "data" element.
     */
    public static String getMessage(Document doc) {
        Element data = doc.getDocumentElement();
        if (!"data".equals(data.getNodeName())) {
            data = (Element) XMLUtils.getNode(doc, "data");
        }
        return data.getTextContent();
    }

    /**
     * JVM memory in megabytes: "Memory used: U Mb; total: T Mb; max: M Mb".
     */
    public static String memoryStatus() {
        Runtime rt = Runtime.getRuntime();
        long mb = 1024 * 1024;
        long total = rt.totalMemory();
        return "Memory used: " + (total - rt.freeMemory()) / mb + " Mb; total: " + total / mb
            + " Mb; max: " + rt.maxMemory() / mb + " Mb";
    }

    /**
     * Environment variables, one "name=value" a line, sorted by name.
     */
    public static String getSystemVariables() {
        return toLines(new TreeMap<Object, Object>(System.getenv()));
    }

    /**
     * Java system properties, one "name=value" a line, sorted by name.
     */
    public static String getJavaProperties() {
        return toLines(new TreeMap<Object, Object>(System.getProperties()));
    }

    private static String toLines(Map<Object, Object> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Object, Object> e : map.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Throws when the running Java is older than the release the project is built for.
     */
    public static void checkJava() throws BGException {
        int version = Runtime.version().feature();
        if (version < JAVA_REQUIRED) {
            throw new BGException("Java " + JAVA_REQUIRED + " or newer is required, running Java "
                + System.getProperty("java.version"));
        }
    }
}
