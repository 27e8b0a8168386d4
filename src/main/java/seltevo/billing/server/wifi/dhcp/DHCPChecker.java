/*
 * Tracks DHCP lease end times per MAC address and removes expired clients from the ARP table.
 * addEntry stores a lease and writes all leases to the file "leaseInfo" in the working directory,
 * which the constructor reads back so leases survive a restart. The run loop, started as a thread,
 * polls the ARP table every ten seconds and drops entries whose lease has ended, sharing the map
 * with addEntry through a ConcurrentHashMap.
 */
package seltevo.billing.server.wifi.dhcp;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.wifi.util.ARPUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DHCPChecker extends Thread {
    private static Logger log = Logger.getLogger(RelayAgent.RELAY_LOG_NAME);

    /**
     * Maps each MAC to its lease end in epoch seconds, not to a duration.
     */
    private Map<String, Integer> macHash = new ConcurrentHashMap<String, Integer>();

    ARPUtil arpUtil = new ARPUtil();

    /**
     * Grace period in seconds added to a lease end before it counts as expired; zero means expiry
     * right after the end.
     */
    private static int TIME_DELTA = 0;

    public DHCPChecker() {
        restoreData();
    }

    public void addEntry(String ip, String mac, Integer leaseTime) {
        // leaseTime 3600 added at now 1000 gives until 4600, and run removes the MAC once now
        // exceeds 4600; a new lease for the same MAC replaces the old end time.
        int now = (int) (new Date().getTime() / 1000);
        int until = now + leaseTime;
        macHash.put(mac, until);
        log.debug("DHCPChecker: added new ip=" + ip + ",mac = " + mac + ", leaseTime(sec)=" + leaseTime
                + " (until " + showTime(until) + ")");
        saveData();
    }

    /**
     * The file is text lines: the count, then a MAC line and an end-time line for each lease. Any
     * read or parse error, including a missing file, leaves the map empty.
     */
    private void restoreData() {
        macHash.clear();
        log.info("DHCPChecker: restoting lease info..");
        BufferedReader in = null;
        try {
            FileInputStream istream = new FileInputStream("leaseInfo");
            in = new BufferedReader(new InputStreamReader(istream));
            byte buf[] = new byte[4];

            int count = readInt(in, buf);
            log.info("DHCPChecker: restored count =  " + count);

            for (int i = 0; i < count; i++) {
                String mac = in.readLine();
                final int leaseTime = readInt(in, buf);
                log.info("DHCPChecker: restored mac =  " + mac + ";leaseTime=" + leaseTime + " (until " + showTime(leaseTime) + ")");
                macHash.put(mac, leaseTime);
            }
        } catch (Exception e) {
            log.info("DHCPChecker: restoring failed.");
            macHash.clear();
        } finally {
            try {
                // in is null when the file could not be opened, and the resulting exception is
                // swallowed here.
                in.close();
            } catch (Exception e) {
            }
        }
    }

    private synchronized void saveData() {
        log.info("DHCPChecker: saving lease info..");
        OutputStreamWriter out = null;
        try {
            FileOutputStream ostream = new FileOutputStream("leaseInfo");
            out = new OutputStreamWriter(ostream);

            // The layout must match what restoreData reads: the count and the entries of one copy,
            // as run may remove entries meanwhile.
            Map<String, Integer> leases = new HashMap<String, Integer>(macHash);
            out.write(Integer.valueOf(leases.size()).toString() + "\n");

            for (Iterator<Map.Entry<String, Integer>> iterator = leases.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Integer> entry = iterator.next();
                out.write(entry.getKey() + "\n");
                out.write(entry.getValue() + "\n");
                log.info("DHCPChecker: saving mac =  " + entry.getKey() + ";leaseTime(sec)=" + entry.getValue()
                        + " (until " + showTime(entry.getValue()) + ")");
            }
        } catch (Exception e) {
            log.info("DHCPChecker: saving failed");
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs forever; an exception in one pass is logged and the loop goes on.
     */
    public void run() {
        log.debug("DHCPChecker starting...");
        while (true) {
            try {
                // Maps ip to mac from the ARP table; only leased MACs seen there are removed from
                // both the table and the map.
                Map<String, String> macs = ARPUtil.getMACs();
                for (Map.Entry<String, String> entry : macs.entrySet()) {
                    String ip = entry.getKey();
                    String mac = entry.getValue();
                    Integer leaseTime = macHash.get(mac);
                    long now = (new Date().getTime() / 1000);
                    if (leaseTime != null && now > leaseTime + TIME_DELTA) {
                        log.debug("DHCPChecker: deleting record from arp and hash..");

                        log.debug("DHCPChecker: now(sec)=" + now + " (" + showTime(now) + ")");
                        log.debug("DHCPChecker: leaseTime(sec)=" + leaseTime + " (until " + showTime(leaseTime) + ")");

                        macHash.remove(mac);
                        ARPUtil.deleteRecord(ip);
                    }
                }
                // This second sweep drops expired leases whose MACs were not in the ARP table;
                // ConcurrentHashMap allows removal while iterating. Removals in this loop are not
                // written to the file until the next addEntry saves the map.
                for (Map.Entry<String, Integer> entry : macHash.entrySet()) {
                    long now = (new Date().getTime() / 1000);
                    String mac = entry.getKey();
                    Integer leaseTime = macHash.get(mac);
                    if (leaseTime != null && now > leaseTime + TIME_DELTA) {
                        macHash.remove(mac);
                    }
                }
                Thread.sleep(10000);
            } catch (Exception ex) {
                log.error("", ex);
            }
        }
    }

    /**
     * The buffer argument is not used; the value is one decimal line.
     */
    private int readInt(BufferedReader reader, byte[] buf) throws IOException {
        return Integer.valueOf(reader.readLine());
    }

    /**
     * Takes epoch seconds, as stored in macHash, and formats them for the log.
     */
    private String showTime(final long seconds) {
        Date date = new Date(seconds * 1000);
        return TimeUtils.format(date, "dd.MM.yyyy HH:mm:ss");
    }
}
