package seltevo.billing.server.wifi.common;

/**
 * One WiFi client: its IP as an int, the time it was last seen (ms), the time its session started
 * (ms), login, Acct-Session-Id and password. Equality is identity.
 */
public class IpInfo {
    private final int ip;
    /**
     * Written by the checker thread and read by the request threads.
     */
    private volatile long date;
    private volatile long startDate;
    private final String login;
    private final String acctSessionId;
    private String passwd;

    public IpInfo(final int ip, final long date, final String login, final String acctSessionId) {
        this.ip = ip;
        this.date = date;
        this.login = login;
        this.acctSessionId = acctSessionId;
    }

    public int getIp() {
        return ip;
    }

    public long getDate() {
        return date;
    }

    public void setDate(final long date) {
        this.date = date;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(final long startDate) {
        this.startDate = startDate;
    }

    public String getLogin() {
        return login;
    }

    public String getAcctSessionId() {
        return acctSessionId;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(final String passwd) {
        this.passwd = passwd;
    }
}
