package seltevo.billing.server.call.bean;

import java.util.Calendar;

import org.apache.log4j.Logger;

import seltevo.billing.server.contract.bean.Contract;

/**
 * One user session of module mid: its login and contract, start and stop time, NAS, numbers and
 * the id of its row in the session log table.
 */
public class Session {

    protected final Logger logger = Logger.getLogger(getClass());

    protected Calendar startTime;
    private Calendar stopTime;
    protected Contract contract;
    protected Login login;
    protected String loginName;
    protected int mid;
    private int nasID;
    private String fromNumber;
    private String toNumber;
    /** Id of the session's row in logSessionTableName. */
    protected int logRecordId;
    /** Id of the RADIUS request log record that opened the session. */
    private int requestLogRecordId;
    protected String logSessionTableName;
    private boolean fakeSession;

    /** Log lines are prefixed with the login name and the session row id. */
    public void addLogDebug(String s) {
        logger.debug(prefix(s));
    }

    public void addLogInfo(String s) {
        logger.info(prefix(s));
    }

    public void addLogError(String s) {
        logger.error(prefix(s));
    }

    private String prefix(String s) {
        return "[" + loginName + " #" + logRecordId + "] " + s;
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public Login getLogin() {
        return login;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    /** Time of the last update from the NAS, null until the first one. */
    public Calendar getStopTime() {
        return stopTime;
    }

    public void setStopTime(Calendar stopTime) {
        this.stopTime = stopTime;
    }

    public int getNasID() {
        return nasID;
    }

    public void setNasID(int nasID) {
        this.nasID = nasID;
    }

    public String getFromNumber() {
        return fromNumber;
    }

    public void setFromNumber(String fromNumber) {
        this.fromNumber = fromNumber;
    }

    public String getToNumber() {
        return toNumber;
    }

    public void setToNumber(String toNumber) {
        this.toNumber = toNumber;
    }

    public int getLogRecordId() {
        return logRecordId;
    }

    public void setLogRecordId(int logRecordId) {
        this.logRecordId = logRecordId;
    }

    public int getRequestLogRecordId() {
        return requestLogRecordId;
    }

    public void setRequestLogRecordId(int requestLogRecordId) {
        this.requestLogRecordId = requestLogRecordId;
    }

    public boolean isFakeSession() {
        return fakeSession;
    }

    public void setFakeSession(boolean fakeSession) {
        this.fakeSession = fakeSession;
    }
}
