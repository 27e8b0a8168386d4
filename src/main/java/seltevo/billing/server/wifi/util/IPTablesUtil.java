/*
 * Grants and revokes per-IP access by inserting or deleting ACCEPT rules for a source address in
 * the nat table of the configured chain. It also reads that chain's per-rule byte counters and
 * resets them in the same call. The command, chain and on/off flag are copied from the global
 * config at construction. When the flag is off, the add and delete methods do nothing, but the
 * counter read still runs.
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

import ru.seltevo.common.Utils;

public class IPTablesUtil {

    private static Logger log = Logger.getLogger("wifiAgent");

    private String chain = null;

    private String ipTables = null;

    /**
     * The default is replaced by the config value in init, which the constructor always calls.
     */
    private boolean useIpTables = true;

    public IPTablesUtil() {
        init();
    }

    private void init() {
        GlobalConfig cfg = GlobalConfig.getGlobalConfig();
        ipTables = cfg.getIpTables();
        chain = cfg.getChain();
        useIpTables = cfg.isUseIpTables();
    }

    /**
     * "-I chain 1" inserts the rule at the top of the chain, ahead of existing rules. Calling this
     * twice for one IP leaves two identical rules.
     */
    public void addPermission(String ip) {
        if (!useIpTables) {
            return;
        }
        try {
            runCommand(ipTables, "-I", chain, "1", "-t", "nat", "-j",
                    "ACCEPT", "-s", ip);
        } catch (IOException e) {
            log.error("error while ading new rule for iptables(ip=" + ip + ")",
                    e);
        }
    }

    public void deletePermission(String ip) {
        if (!useIpTables) {
            return;
        }
        try {
            // iptables -D with a rule spec removes only the first matching rule. A duplicated
            // grant therefore needs one delete per copy.
            runCommand(ipTables, "-D", chain, "-t", "nat", "-j", "ACCEPT",
                    "-s", ip);
        } catch (IOException e) {
            log.error("error while deleting new rule for iptables(ip=" + ip
                    + ")", e);
        }
    }

    /**
     * The same splitting as the arp helper: only the base is tokenized. The call blocks until
     * iptables exits, and its exit status is ignored.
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

    public Map<String, Integer> getIpCountInfo() {
        Map<String, Integer> result = new HashMap<String, Integer>();
        InputStream input = null;
        try {
            String command = ipTables;
            // -Z zeroes the counters as they are listed, so each call reports only the traffic
            // since the previous call; -x prints them exact, not rounded to K, M or G.
            command += " -Z -n -v -x -t nat -L " + chain;
            Process proc = Runtime.getRuntime().exec(command);
            input = proc.getInputStream();
            InputStreamReader reader = new InputStreamReader(input);

            char[] bufer = new char[1000];
            int size = 1000;
            int count = 1;
            StringBuffer stringBuffer = new StringBuffer();
            while (count > 0) {
                count = reader.read(bufer, 0, size);
                if (count > 0)
                    stringBuffer.append(bufer, 0, count);
            }
            String str = stringBuffer.toString();
            String[] strs = str.split("\\n");
            log.debug(stringBuffer.toString());

            // first two lines are the chain name and the column header
            for (int i = 2; i < strs.length; i++) {
                // With -v -x -n the row fields are pkts, bytes, target, prot, opt, in, out, source
                // and destination. That makes field 1 the byte count and field 7 the source, so
                // rows with fewer than eight fields are skipped.
                String[] subStrs = strs[i].trim().split("\\s+");
                if (subStrs.length < 8) {
                    continue;
                }
                int byteCount = Utils.parseInt(subStrs[1], -1);
                // Any negative result, including the -1 default, is stored as 1. A row whose count
                // cannot be read still reports the IP as present.
                byteCount = byteCount < 0 ? 1 : byteCount;
                String ip = subStrs[7];

                if (ip.startsWith("!")) {
                    // strip the negation mark of the source address
                    ip = ip.substring(1);
                }
                // A source printed as address/mask is keyed by the part before the slash, so it
                // matches the plain IP used in addPermission.
                ip = killMask(ip);
                // Two rows for the same IP are not summed: the later row replaces the earlier one.
                result.put(ip, byteCount);
            }
            log.debug("ips:");
            for (Map.Entry<String, Integer> entry : result.entrySet()) {
                log.debug(entry.getKey() + ":" + entry.getValue());
            }
            input.close();
            return result;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * pos > 0 leaves a string that starts with '/' or has no slash unchanged.
     */
    public String killMask(String ip) {
        int pos = ip.indexOf('/');
        if (pos > 0) {
            ip = ip.substring(0, pos);
        }
        return ip;

    }
}
