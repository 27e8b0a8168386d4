/*
 * Runs as a background thread that starts itself and, after a first five-minute delay, checks the
 * processor's shared used-address set every five minutes against the addresses of live sessions.
 * An address is removed only when it is in the set but held by no session on two passes in a row.
 * Candidates carry over from one pass to the next in checkAddressSet. The thread has no stop
 * condition.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.common.IPUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpRadiusProcessor;

public class UsedConnectionsMonitor extends Thread {
    private static Logger log = Logger.getLogger("processor");

    /**
     * Five minutes in milliseconds; it sets both the first delay and the gap between passes.
     */
    private static long SLEEP_TIME = 5*60*1000;

    private DialUpRadiusProcessor processor;

    public UsedConnectionsMonitor(DialUpRadiusProcessor processor) {
        this.processor = processor;

        this.start();
    }

    @Override
    public void run() {

        try {
            // The first delay lets sessions settle after start-up before any address is judged
            // unused.
            sleep(SLEEP_TIME);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        Set<Long> checkAddressSet = new HashSet<>();

        while(true) {
            try {

                Set<Long> realUsedAddress = new HashSet<>();
                for (DialUpNasConnection nasCon : processor.connections()) {
                    DialUpSessionRealtime session = nasCon.getSession();
                    realUsedAddress.add(session.getIpAddress());
                }

                // addresses seen unused on the previous pass and still unused now are released
                for(Long address : checkAddressSet) {

                    // The address must also still be in the shared set; one released elsewhere in
                    // the meantime is not removed again or logged.
                    if(!realUsedAddress.contains(address) && DialUpRadiusProcessor.usedAddressSet.containsKey(address)) {
                        log.error(new StringBuilder("IP address marked as used incorrect: ").append(IPUtils.convertLongIpToString(address)).append(", removing..").toString());
                        DialUpRadiusProcessor.usedAddressSet.removeAddress(address);
                    }
                }

                // Candidates are rebuilt from scratch on each pass, so an address that had a
                // session on this pass drops out of the list.
                checkAddressSet = new HashSet<>();

                for(Long address : DialUpRadiusProcessor.usedAddressSet.keySet()) {
                    if(!realUsedAddress.contains(address)) {
                        checkAddressSet.add(address);
                    }
                }

                sleep(SLEEP_TIME);
            } catch (Exception e) {
                // An exception skips that pass's sleep, so the next pass starts at once.
                log.error(e.getMessage(), e);
            }
        }
    }
}
