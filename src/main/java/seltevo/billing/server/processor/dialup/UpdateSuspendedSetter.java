/*
 * Runs as a background thread that starts itself in its constructor. Every 30 seconds it looks at
 * each NAS in work mode 1 and sets to suspended any working connection whose session stop time is
 * older than maxUpdateTimeout seconds. The loop runs while the inherited working flag is set, and
 * an error in one pass is logged without ending the thread.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.server.radius.RadiusSetup;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNas;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpRadiusProcessor;
import ru.seltevo.common.StopableThread;

public class UpdateSuspendedSetter extends StopableThread {

    private static Logger logger = Logger.getLogger("processor");

    private DialUpRadiusProcessor processor;
    /**
     * In seconds, 900 by default; "max.update.timeout" in setup overrides it.
     */
    private int maxUpdateTimeout = 15 * 60;

    public UpdateSuspendedSetter(RadiusSetup setup, DialUpRadiusProcessor processor) {
        this.processor = processor;

        maxUpdateTimeout = setup.getInt("max.update.timeout", maxUpdateTimeout);

        logger.info(new StringBuilder("UPDATE mode SLEEP setter, timeout=").append(maxUpdateTimeout).toString());
        // Starting here means the thread runs as soon as it is built; callers must not call start
        // again.
        this.start();
    }

    @Override
    public void run() {
        while (working) {
            try {
                long now = System.currentTimeMillis();

                for (DialUpNas nas : processor.getNasList().nases()) {
                    // only NASes working in update mode
                    if (nas.getWorkMode() != 1)
                        continue;

                    for (DialUpNasConnection con : nas.connections()) {
                        DialUpSessionRealtime session = con.getSession();
                        // Connections that are not working, including ones already suspended, are
                        // skipped, so each is logged and suspended only once.
                        if (con.getStatus() != NasConnection.Status.working) {
                            continue;
                        }

                        long stopTime = session.getStopTime().getTimeInMillis();

                        // Whole seconds since the session's stop time. With the 900 default, a
                        // stop time 1000 seconds old suspends the connection, while one 900
                        // seconds old does not, since the test is strictly greater.
                        long timeAfterLastUpdate = (now - stopTime) / 1000;
                        if (timeAfterLastUpdate > maxUpdateTimeout) {
                            session.addLogInfo(new StringBuilder("Set status SUSPENDED on UpdateSuspendedSetter, time after last update: ").append(timeAfterLastUpdate).toString());
                            con.setStatus(NasConnection.Status.suspended);
                        }
                    }
                }

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            try {
                // Sleeps after a failed pass too, so an error repeats at most every 30 seconds.
                sleep(30000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        logger.info("Stopping UpdateSuspendSetter");
    }
}
