/*
 * Supplies the inspector tests with a session holding a login, accounting session id, NAS port and
 * address, all set by the constructor. The port is final, while the session id and address can be
 * changed through the setters, as some tests do before a request.
 */
package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import seltevo.billing.server.call.bean.Session;
import seltevo.billing.server.processor.NASSession;

/**
 * Session of the inspector tests: the NAS side values an inspector reads.
 */
class TestNasSession extends Session implements NASSession {

    private final String nasPort;
    private String acctSessionId;
    /**
     * The address is kept as a long, so the tests pass 0x0A000001L for 10.0.0.1.
     */
    private long ipAddress;

    TestNasSession(String loginName, String acctSessionId, String nasPort, long ipAddress) {
        setLoginName(loginName);
        this.acctSessionId = acctSessionId;
        this.nasPort = nasPort;
        this.ipAddress = ipAddress;
    }

    @Override
    public String getNasPort() {
        return nasPort;
    }

    @Override
    public String getAcctSessionID() {
        return acctSessionId;
    }

    @Override
    public void setAcctSessionID(String sessID) {
        acctSessionId = sessID;
    }

    @Override
    public long getIpAddress() {
        return ipAddress;
    }

    @Override
    public void setIpAddress(long ip_address) {
        ipAddress = ip_address;
    }
}
