/*
 * Runs the arp command named in the global config to add and delete static entries and to list the
 * current table. The listing is parsed into an IP-to-MAC map, which the lookup by IP uses. The
 * command is read once when the class is first loaded, so the config must be available by then. It
 * also formats raw bytes as a colon-separated MAC string.
 */
package seltevo.billing.server.wifi.util;

import seltevo.billing.server.wifi.GlobalConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class ARPUtil {

    private static Logger log = Logger.getLogger("dhcp");
    /**
     * Set only by the static block. It may hold several words, since runCommand splits it on
     * whitespace: a two-word value becomes two argument entries ahead of the flag.
     */
    private static String arpCommand = null;

    static {
        GlobalConfig cfg = GlobalConfig.getGlobalConfig();
        arpCommand = cfg.getArpCommand();
    }

    /**
     * Builds "<arp> -s ip mac" and blocks until it exits. A failure to start is logged, not
     * thrown, and the exit status is never checked.
     */
    public static void addRecord(String ip, String mac) {
        try {
            runCommand(arpCommand, "-s", ip, mac);
        } catch (IOException e) {
            log.error("error while ading new entry for arp tables (ip=" + ip
                    + ", mac = " + mac + ")", e);
        }
    }

    public static void deleteRecord(String ip) {
        try {
            runCommand(arpCommand, "-d", ip);
        } catch (IOException e) {
            log.error("error while deleting new entry for arp tables (ip="
                    + ip + ")", e);
        }
    }

    /**
     * Only the base is split on whitespace. Each of args is appended whole, so an IP or MAC stays
     * one argument. On interrupt the stack trace is printed and the method returns without waiting
     * further.
     */
    private static void runCommand(String base, String... args)
            throws IOException {
        List<String> cmd = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(String.valueOf(base));
        while (st.hasMoreTokens()) {
            cmd.add(st.nextToken());
        }
        cmd.addAll(Arrays.asList(args));
        log.debug(cmd);
        Process proc = Runtime.getRuntime().exec(
                cmd.toArray(new String[cmd.size()]));
        try {
            proc.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static Map<String, String> getMACs() {
        Map<String, String> result = new HashMap<String, String>();
        try {
            // Here the command is one string, so Runtime.exec does the whitespace splitting
            // itself.
            String command = arpCommand + " -n ";
            Process proc = Runtime.getRuntime().exec(command);
            InputStream input = proc.getInputStream();
            InputStreamReader reader = new InputStreamReader(input);

            char[] bufer = new char[1000];
            int size = 1000;
            int count = 1;
            StringBuffer stringBuffer = new StringBuffer();
            // read returns -1 at end of stream, which ends the loop. All output is collected
            // before any parsing starts.
            while (count > 0) {
                count = reader.read(bufer, 0, size);
                if (count > 0)
                    stringBuffer.append(bufer, 0, count);
            }
            String str = stringBuffer.toString();
            String[] strs = str.split("\\n");
            // first line is the table header
            for (int i = 1; i < strs.length; i++) {
                // In the numeric listing the columns are Address, HWtype, HWaddress, Flags, Mask
                // and Iface. Field 0 is therefore the IP and field 2 the MAC.
                String[] subStrs = strs[i].trim().split("\\s+");
                if (subStrs.length < 3) {
                    continue;
                }
                if (subStrs.length >= 3) {
                    String ip = subStrs[0];
                    String mac = subStrs[2];
                    // Skips entries that read "(incomplete)", since they have no usable address;
                    // with the HWtype column empty the marker stands in the second column.
                    if (strs[i].indexOf("incom") >= 0)
                        continue;

                    // If an IP appears on two lines, the later line wins.
                    result.put(ip, mac);
                }
            }
            input.close();
            return result;

        } catch (IOException e) {
            log.debug("", e);
        }
        return result;
    }

    /**
     * Runs the full arp listing on every call. It returns null when the IP has no complete entry.
     */
    public static String getMACForIp(String ip) {
        Map<String, String> ipMacs = getMACs();
        return ipMacs.get(ip);
    }

    /**
     * Uppercase digits, so MACs come out as, for example, "0A:FF".
     */
    public static final char HEX[] = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Convert byte array to a colon separated hex string.
     *
     * @param bytes
     *            An array of bytes
     * @param len
     *            Number of bytes to converted to MAC string
     * @return Hex string representation
     */
    public static String getMAC(byte[] bytes, int len) {
        StringBuilder hex = new StringBuilder();

        if (bytes != null) {
            // A null array gives "". If len exceeds the array length, the loop throws
            // ArrayIndexOutOfBoundsException. Masking with 0xF0 before the shift keeps the index
            // between 0 and 15 for negative bytes. For example, byte 0xFF (-1) gives (0xF0)>>4 =
            // 15, which is 'F', and 0x0A gives '0' then 'A'.
            for (int j = 0; j < len; j++) {
                hex.append(HEX[(bytes[j] & 0xF0) >> 4]);
                hex.append(HEX[bytes[j] & 0x0F]);

                // The separator is added only between bytes, so two bytes give "0A:FF" with no
                // trailing colon.
                if (j < len - 1) {
                    hex.append(":");
                }
            }
        }
        return hex.toString();
    }
}
