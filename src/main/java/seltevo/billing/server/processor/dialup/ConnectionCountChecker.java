/*
 * Background thread, started by its own constructor, that every 30 seconds walks all connections
 * of the RADIUS processor and enforces each login's limit on simultaneous sessions. It counts only
 * working, non-fake sessions, keyed by login id, and kills any connection that pushes its login's
 * count above the limit. A limit of 0 means no limit. Counts are rebuilt from empty on every pass,
 * so they reflect only the connections present during that walk.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.server.call.bean.Login;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNas;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpRadiusProcessor;

/**
 * Контроллер количества одновременно установленных соединений.
 *
 */
public class ConnectionCountChecker extends Thread {
    private static Logger logger = Logger.getLogger("processor");

    private DialUpRadiusProcessor processor;

    public ConnectionCountChecker(DialUpRadiusProcessor processor) {
        this.processor = processor;
        logger.info("Connection count checker..");
        start();
    }

    public void run() {
        // Runs for the life of the process with no stop flag; an exception from the walk is logged
        // and the loop goes on to the next sleep.
        while (true) {
            try {
                // A fresh map each pass, so connections that have closed do not keep counting
                // against their login.
                final Map<Integer, Integer> connectionCounts = new HashMap<Integer, Integer>();

                processor.processConnections(new DialUpRadiusProcessor.ConnectionIterator() {
                    @Override
                    public boolean processConnection(DialUpNas nas, DialUpNasConnection con) {
                        DialUpSessionRealtime session = con.getSession();
                        if (con.getStatus() != NasConnection.Status.working) {
                            return true;
                        }
                        if (session.isFakeSession()) {
                            return true;
                        }

                        Login login = session.getLogin();
                        int maxSessions = login.getMaxSession();

                        Integer currentCount = connectionCounts.get(login.getId());
                        if (currentCount == null) {
                            currentCount = 0;
                        }
                        currentCount++;
                        connectionCounts.put(login.getId(), currentCount);

                        // Example: with a limit of 2 and three working connections for one login,
                        // the third one visited reaches count 3 and is killed while the first two
                        // stay; which connection that is depends on the walk order.
                        if (maxSessions != 0 && maxSessions < currentCount) {
                            con.getSession().addLogInfo("Breaking connection by session count limit..");
                            con.kill(nas);
                        }
                        return true;
                    }
                });
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            try {
                sleep(30000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
