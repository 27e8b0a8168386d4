package seltevo.billing.server.dialup.bean;

import java.sql.Connection;
import java.util.Date;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.server.call.bean.Session;

/**
 * A dial-up session: the NAS byte counters and the tables its records go to. Those are the
 * monthly tables &lt;prefix&gt;_&lt;mid&gt;_&lt;yyyyMM&gt; of the month the session started in.
 */
public class DialUpSession extends Session {

    private long bytesIn;
    private long bytesOut;

    protected String sessionDetailTableName;
    protected String sessionAccountTableName;
    protected String loginAccountTableName;
    protected String sessionNetTableName;

    public long getBytesIn() {
        return bytesIn;
    }

    public void setBytesIn(long bytesIn) {
        this.bytesIn = bytesIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }

    public void setBytesOut(long bytesOut) {
        this.bytesOut = bytesOut;
    }

    /**
     * Sets the table names from mid and the start month and creates the tables that do not exist
     * yet, together with the module's calculate_period_&lt;mid&gt;. Call it once mid and the start
     * time are set.
     */
    public void initTables(DefaultServerSetup setup, Connection con) {
        Date month = startTime.getTime();
        logSessionTableName = ServerUtils.getModuleMonthTableName("log_session", month, mid);
        sessionDetailTableName = ServerUtils.getModuleMonthTableName("session_detail", month, mid);
        sessionAccountTableName = ServerUtils.getModuleMonthTableName("session_account", month, mid);
        loginAccountTableName = ServerUtils.getModuleMonthTableName("login_account", month, mid);
        sessionNetTableName = ServerUtils.getModuleMonthTableName("session_net", month, mid);

        setup.checkAndCreatePeriodicTableName(con, logSessionTableName, "CREATE TABLE " + logSessionTableName + " ("
            + "id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, lid INT NOT NULL, nas_id INT NOT NULL, nas_port VARCHAR(50) NOT NULL,"
            + " session_id VARCHAR(255) NOT NULL, session_start DATETIME NOT NULL, session_stop DATETIME NOT NULL,"
            + " session_time INT NOT NULL DEFAULT 0, session_cost DECIMAL(15,5) NOT NULL DEFAULT 0,"
            + " from_number VARCHAR(50) NOT NULL, to_number VARCHAR(50) NOT NULL, lr INT NOT NULL DEFAULT 0,"
            + " ipaddr BIGINT NOT NULL DEFAULT 0, login_name VARCHAR(100), sid_time INT NOT NULL DEFAULT 0,"
            + " fake TINYINT NOT NULL DEFAULT 0, input_octets BIGINT NOT NULL DEFAULT 0, output_octets BIGINT NOT NULL DEFAULT 0,"
            + " status TINYINT NOT NULL DEFAULT 0)");
        setup.checkAndCreatePeriodicTableName(con, sessionDetailTableName, "CREATE TABLE " + sessionDetailTableName + " ("
            + "session_id INT NOT NULL, sid INT NOT NULL, cid INT NOT NULL, dtime DATETIME NOT NULL, amount BIGINT NOT NULL,"
            + " UNIQUE KEY (session_id, sid, dtime))");
        setup.checkAndCreatePeriodicTableName(con, sessionAccountTableName, "CREATE TABLE " + sessionAccountTableName + " ("
            + "sid INT NOT NULL, summa DECIMAL(15,5) NOT NULL, cid INT NOT NULL, session_id INT NOT NULL)");
        // Filled by an INSERT without a column list: the column order is part of the contract.
        setup.checkAndCreatePeriodicTableName(con, loginAccountTableName, "CREATE TABLE " + loginAccountTableName + " ("
            + "dm TINYINT NOT NULL, hh TINYINT NOT NULL, lid INT NOT NULL, sid INT NOT NULL, amount BIGINT NOT NULL,"
            + " sum DECIMAL(15,5) NOT NULL)");
        setup.checkAndCreatePeriodicTableName(con, sessionNetTableName, "CREATE TABLE " + sessionNetTableName + " ("
            + "session_id INT NOT NULL, net BIGINT NOT NULL, mask BIGINT NOT NULL)");
        String calculatePeriod = "calculate_period_" + mid;
        setup.checkAndCreatePeriodicTableName(con, calculatePeriod, "CREATE TABLE " + calculatePeriod + " ("
            + "cid INT NOT NULL, start DATETIME NOT NULL, end DATETIME NOT NULL)");
    }
}
