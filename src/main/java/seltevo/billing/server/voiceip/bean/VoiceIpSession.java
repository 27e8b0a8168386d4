package seltevo.billing.server.voiceip.bean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.server.call.bean.Session;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.voice.calc.ItemZoneTrafficCache;

/**
 * A VoIP call of module mid: what the gateway reports of it (call type, H.323 conference id, the
 * other party's number, service, length and disconnect cause) and what the tariff found for it
 * (direction, traffic zone, minute price). Its record goes to the monthly table
 * log_session_&lt;mid&gt;_&lt;yyyyMM&gt; of the month the call started in.
 */
public class VoiceIpSession extends Session {

    /** Call seconds per login and zone, one cache per module. */
    private static final Map<Integer, ItemZoneTrafficCache> zoneTrafficCaches = new ConcurrentHashMap<Integer, ItemZoneTrafficCache>();

    private int callType;
    private String h323ID;
    private String opponentStation;
    private int serviceId;
    private int sessionTime;
    private int roundSessionTime;
    private String disconnectCause;
    private int destCode;
    private float minuteCost;
    private int zoneCode;

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public String getH323ID() {
        return h323ID;
    }

    public void setH323ID(String h323ID) {
        this.h323ID = h323ID;
    }

    /** The number of the other party: the called number of an outgoing call. */
    public String getOpponentStation() {
        return opponentStation;
    }

    public void setOpponentStation(String opponentStation) {
        this.opponentStation = opponentStation;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    /** Length of the call in seconds. */
    public int getSessionTime() {
        return sessionTime;
    }

    public void setSessionTime(int sessionTime) {
        this.sessionTime = sessionTime;
    }

    /** Length of the call in seconds as billed, i.e. rounded by the tariff. */
    public int getRoundSessionTime() {
        return roundSessionTime;
    }

    public void setRoundSessionTime(int roundSessionTime) {
        this.roundSessionTime = roundSessionTime;
    }

    public String getDisconnectCause() {
        return disconnectCause;
    }

    public void setDisconnectCause(String disconnectCause) {
        this.disconnectCause = disconnectCause;
    }

    /** The call direction found by the tariff. */
    public int getDestCode() {
        return destCode;
    }

    public void setDestCode(int destCode) {
        this.destCode = destCode;
    }

    /** The price of a minute of the call. */
    public float getMinuteCost() {
        return minuteCost;
    }

    public void setMinuteCost(float minuteCost) {
        this.minuteCost = minuteCost;
    }

    /** The traffic zone of the call direction. */
    public int getZoneCode() {
        return zoneCode;
    }

    public void setZoneCode(int zoneCode) {
        this.zoneCode = zoneCode;
    }

    /** The cost of the call: the minute price times the billed seconds over 60. */
    public BigDecimal getSessionCost() {
        return new BigDecimal(Float.toString(minuteCost)).multiply(BigDecimal.valueOf(roundSessionTime))
            .divide(BigDecimal.valueOf(60), 5, RoundingMode.HALF_UP);
    }

    /** The terminating operator; no operator side is billed, so always 0. */
    public int getOperatorId() {
        return 0;
    }

    /** What the terminating operator charges; not billed, so always 0. */
    public BigDecimal getOperSessionCost() {
        return BigDecimal.ZERO;
    }

    /** The call length as the terminating operator rounds it; not billed, so always 0. */
    public int getOperRoundSessionTime() {
        return 0;
    }

    /** The zone seconds of the module's calls logged so far. */
    public ItemZoneTrafficCache getItemZoneTrafficCache() {
        return zoneTrafficCaches.computeIfAbsent(mid, m -> new ItemZoneTrafficCache());
    }

    /**
     * A new request to the tree for this call: the login (lid) and the seconds it has spoken per
     * zone (zoneTrafficCache), for a tree that prices by them.
     */
    protected TariffRequest initZonesTraffics(TariffModuleTree tree) {
        TariffRequest req = new TariffRequest();
        req.setRequestParam("lid", login.getId());
        req.setRequestParam("zoneTrafficCache", getItemZoneTrafficCache());
        return req;
    }

    /**
     * Sets the log table name from mid and the start month and creates the table when it does not
     * exist yet. Call it once mid and the start time are set.
     */
    public void initTable(DefaultServerSetup setup, Connection con) {
        logSessionTableName = ServerUtils.getModuleMonthTableName("log_session", startTime.getTime(), mid);
        setup.checkAndCreatePeriodicTableName(con, logSessionTableName, "CREATE TABLE " + logSessionTableName + " ("
            + "id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, lid INT NOT NULL, nas_id INT NOT NULL, type INT NOT NULL,"
            + " h323_id VARCHAR(64) NULL, session_start DATETIME NOT NULL, session_time INT NOT NULL, dest_code INT NOT NULL,"
            + " min_cost DECIMAL(10,5) NOT NULL, session_cost DECIMAL(15,5) NOT NULL, oper_id INT NOT NULL,"
            + " oper_session_cost DECIMAL(15,5) NOT NULL, sid INT NOT NULL, from_number VARCHAR(50) NOT NULL,"
            + " to_number VARCHAR(50) NOT NULL, lr INT NOT NULL, cid INT NOT NULL, dc VARCHAR(50) NULL,"
            + " round_session_time INT NOT NULL, oper_round_session_time INT NOT NULL, zone INT NOT NULL)");
    }
}
