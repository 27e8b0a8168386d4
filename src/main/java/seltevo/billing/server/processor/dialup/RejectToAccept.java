/*
 * Can turn RADIUS Access-Reject answers into Access-Accept, using attribute text that each NAS
 * configures per error code, and can log such cases to a database table in the background. One
 * instance is held statically; initRejectToAccept builds it from the "reject_to_accept." settings
 * and shuts down the pool of the instance it replaces. modifyResponse changes the packet in place.
 * insertErrorInBase queues an upsert only when database writing was enabled.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.server.radius.RadiusSetup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNas;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class RejectToAccept {
    private static RejectToAccept rejectToAccept = null;

    private final static Logger log = Logger.getLogger("processor");
    private RadiusSetup setup;


    public static void initRejectToAccept(RadiusSetup setup) {
        // The old instance's pool is shut down before it is replaced, so its worker threads do not
        // outlive it.
        if (rejectToAccept != null)
            rejectToAccept.correctStop();
        rejectToAccept = new RejectToAccept(setup);
    }

    public static RejectToAccept getRejectToAccept() {
        return rejectToAccept;
    }

    /**
     * NAS ids from the "nas" setting; an empty set means that every NAS qualifies.
     */
    private Set<Integer> nases = new HashSet<>();

    /**
     * Set only when "db.write" is "1"; the pool is created in the same branch, so a non-blank name
     * means that pool is not null.
     */
    private String rejectToAcceptTableName;
    private ThreadPoolExecutor pool;

    private RejectToAccept(RadiusSetup setup) {
        this.setup = setup;
        Map<String, String> records = setup.getHashValuesWithPrefix("reject_to_accept.");
        for (Map.Entry<String, String> me : records.entrySet()) {
            String key = me.getKey();
            String value = me.getValue();
            if (key.equals("nas")) {
                // Takes a comma-separated list such as "3, 7": each item is trimmed and parsed,
                // and the result is added to nases.
                StringTokenizer st = new StringTokenizer(value, ",");
                while (st.hasMoreTokens()) {
                    int code = Utils.parseInt(st.nextToken().trim());
                    nases.add(code);
                }
            }
            else if (key.equals("db.write") && value.equals("1")) {
                rejectToAcceptTableName = "dialup_reject_to_accept_"+setup.getModuleId();
                // Ten fixed threads with an unbounded queue: inserts never block the caller, and
                // extra tasks wait in line.
                pool = new ThreadPoolExecutor(10, 10, 0L,
                        TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            }
        }
    }

    public void correctStop() {
        if (pool != null)
            pool.shutdown();
    }

    public boolean modifyResponse(int errorCode, RadiusPacket packet, DialUpNas nasInfo) {
        boolean result = false;
        // Only rejects are converted, and only for a NAS in the set or for any NAS when the set is
        // empty.
        if (packet.getCode() == RadiusPacket.ACCESS_REJECT && (nases.size() == 0 || nases.contains(nasInfo.getId()))) {
            String attributes = nasInfo.getRejectToAcceptErrorAtributes().get(errorCode);
            // With no attributes for this error code the packet stays a reject and false is
            // returned, so the caller can tell whether the packet changed.
            if (Utils.notBlankString(attributes)) {
                packet.setCode(RadiusPacket.ACCESS_ACCEPT);
                packet.addAttributes(RadiusAttributeSet.newRadiusAttributeSet(attributes));
                result = true;
            }
        }
        return result;
    }


    public void insertErrorInBase(final int cid, final int errorCode, final RadiusPacket packet) {
        // When database writing is off this does nothing, so callers need not check the setting.
        if (Utils.notBlankString(rejectToAcceptTableName)) {
            Runnable insertThread = new Runnable() {
                @Override
                public void run() {
                    Connection con = setup.getDBTrashOrMasterConnectionFromPool(rejectToAcceptTableName);
                    try {
                        // The table is created on first use, in the MEMORY engine, with one row
                        // per IP address because of UNIQUE(ip).
                        if (!ServerUtils.tableExists(con, rejectToAcceptTableName)) {
                            String query = "CREATE TABLE IF NOT EXISTS " + rejectToAcceptTableName + " (" +
                                    "time TIMESTAMP," +
                                    "ip BIGINT NOT NULL, " +
                                    "cid INT NOT NULL," +
                                    "code INT NOT NULL, " +
                                    "params VARCHAR(250) NOT NULL," +
                                    "UNIQUE(ip)," +
                                    "KEY time(time) " +
                                    ") " +
                                    "ENGINE=Memory";
                            con.createStatement().executeUpdate(query);
                        }

                        // 27 = Session-Timeout
                        int timeOut = packet.getIntAttribute(-1, 27, 0);

                        // 8 = Framed-IP-Address
                        long ipAddress = Utils.IuTol(packet.getIntAttribute(-1, 8, 0));

                        // Nothing is recorded unless the packet carries both a positive session
                        // timeout and a positive address.
                        if (timeOut > 0 && ipAddress > 0) {

                            String query = "UPDATE " + rejectToAcceptTableName + " SET cid=?, code=? WHERE ip=?";
                            PreparedStatement psUpdate = con.prepareStatement(query);
                            psUpdate.setInt(1, cid);
                            psUpdate.setInt(2, errorCode);
                            psUpdate.setLong(3, ipAddress);

                            // Update first, insert only if no row matched; together they keep one
                            // row per address, with the latest contract and error code.
                            if (psUpdate.executeUpdate() == 0) {
                                query = "INSERT INTO " + rejectToAcceptTableName + " (ip, cid, code, params) VALUES (?, ?, ?, '')";
                                PreparedStatement psInsert = con.prepareStatement(query);
                                psInsert.setLong(1, ipAddress);
                                psInsert.setInt(2, cid);
                                psInsert.setInt(3, errorCode);

                                psInsert.executeUpdate();
                                psInsert.close();
                            }
                            psUpdate.close();
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    } finally {
                        // Returns the connection even when the create, update or insert throws;
                        // the error is only logged.
                        ServerUtils.closeConnection(con);
                    }
                }
            };

            pool.execute(insertThread);
        }
    }
}
