/*
 * Tracks the live sessions of one dial-up NAS in the shared connections map, keyed by the NAS-Port
 * as a decimal string, and drives them from RADIUS accounting. startConnection builds a session
 * with newSession and takes up a lost open row through restore. It then loads the login, contract,
 * tariff trees and options, and registers a DialUpNasConnection with setConnection.
 * updateConnection starts a session for an unknown port, then copies the octet counters and bills;
 * stopConnection updates, then closes and removes. finish closes every session that ends, frees
 * its address and removes its DNS host, and destroy stops the three helpers built in the
 * constructor before the base teardown.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.IpNet;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.dialup.traffic.Traffic;
import seltevo.billing.server.processor.dialup.ConnectionBreaker;
import seltevo.billing.server.processor.dialup.DNSUpdater;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.processor.dialup.WaitRemover;
import seltevo.billing.server.processor.dialup.ZombiChecker;
import seltevo.billing.server.radius.RadiusSetup;

/**
 * A dial-up NAS: turns its accounting into billed sessions, keyed by NAS-Port.
 */
public class DialUpNas extends Nas<DialUpNasConnection, RadiusSetup, DialUpRadiusProcessor> {

    private static final Logger logger = Logger.getLogger(DialUpNas.class);

    /**
     * Filled only in the constructor, then handed by reference to every session newSession
     * creates.
     */
    private final List<Traffic> trafficConfig = new ArrayList<Traffic>();
    /**
     * Filled from the conf entries under the prefix reject_to_accept.error., each key parsed to an
     * int; two keys that parse to the same code leave the later one.
     */
    private final Map<Integer, String> rejectToAcceptErrorAtributes = new HashMap<Integer, String>();

    /**
     * Each of these helpers gets this NAS and is shut down in destroy.
     */
    private final ConnectionBreaker connectionBreaker;
    private final ZombiChecker zombiChecker;
    private final WaitRemover waitRemover;

    public DialUpNas(RadiusSetup setup, DialUpRadiusProcessor processor, int id, DialUpNas oldNas, InetAddress nasIPAddress,
            String nasIdentifier, int vendorCode, ParameterMap conf, byte[] secret, ConcurrentMap<String, DialUpNasConnection> connections,
            String script, NasConnectionInspector inspector) {
        super(setup, processor, id, oldNas, nasIPAddress, nasIdentifier, vendorCode, conf, secret, connections, script, inspector);

        // Octets from the NAS (sources 1 and 2) billed as the given services.
        int sidIn = conf.getInt("service.traffic.in", 0);
        int sidOut = conf.getInt("service.traffic.out", 0);
        // A service id of 0 or less (the default) adds no source, so with neither key set the list
        // stays empty.
        if (sidIn > 0) {
            trafficConfig.add(new Traffic(1, sidIn, 0, 0, "", 0, 0, 0, 0));
        }
        if (sidOut > 0) {
            trafficConfig.add(new Traffic(2, sidOut, 0, 0, "", 0, 0, 0, 0));
        }
        for (Map.Entry<String, String> e : conf.getHashValuesWithPrefix("reject_to_accept.error.").entrySet()) {
            rejectToAcceptErrorAtributes.put(Utils.parseInt(e.getKey()), e.getValue());
        }

        connectionBreaker = new ConnectionBreaker(this);
        zombiChecker = new ZombiChecker(this);
        waitRemover = new WaitRemover(setup, this);
    }

    /**
     * Looked up in conf on every call; 1 when dialup.workmode is unset.
     */
    public int getWorkMode() {
        return getConf().getInt("dialup.workmode", 1);
    }

    /**
     * Returns the field itself, not a copy, so any change a caller makes is seen by all later
     * callers.
     */
    public Map<Integer, String> getRejectToAcceptErrorAtributes() {
        return rejectToAcceptErrorAtributes;
    }

    /**
     * A session of this NAS for the request, its tables created.
     */
    public DialUpSessionRealtime newSession(boolean fake, RadiusPacket request, Connection con) {
        // fake is passed on; the second flag is always false here.
        DialUpSessionRealtime session = new DialUpSessionRealtime(fake, false);
        session.setMid(processor.getModuleId());
        session.setNasID(getId());
        // 1 - User-Name, 5 - NAS-Port, 44 - Acct-Session-Id, 8 - Framed-IP-Address, 31 - Calling-Station-Id, 30 - Called-Station-Id
        session.setLoginName(request.getStringAttribute(-1, 1, null));
        // NAS-Port is read as an int and kept as its decimal string, the same form
        // updateConnection and stopConnection use as the map key; a missing attribute gives "0".
        session.setNasPort(String.valueOf(request.getIntAttribute(-1, 5, 0)));
        session.setAcctSessionID(request.getStringAttribute(-1, 44, null));
        // The address comes as a signed int and IuTol makes it an unsigned long, so 0 means no
        // address, which startConnection and finish test.
        session.setIpAddress(Utils.IuTol(request.getIntAttribute(-1, 8, 0)));
        session.setFromNumber(request.getStringAttribute(-1, 31, null));
        session.setToNumber(request.getStringAttribute(-1, 30, null));
        // 22 - Framed-Route, e.g. "192.168.5.0/24 0.0.0.0 1": a network routed to the user
        if (request.getAttributes(-1, 22) != null) {
            for (RadiusAttribute route : request.getAttributes(-1, 22)) {
                String[] net = new String(route.getDataAsByteArray(), StandardCharsets.ISO_8859_1).trim().split("\\s+")[0].split("/");
                IpNet ipNet = new IpNet();
                ipNet.net = IPUtils.isIPaddress(net[0]);
                // Prefix to mask: /24 shifts 0xFFFFFFFF left by 8 to 0xFFFFFF00, with the &
                // keeping 32 bits; /0 shifts by 32 and gives 0, and no prefix gives the host mask
                // 0xFFFFFFFF.
                ipNet.mask = net.length > 1 ? 0xFFFFFFFFL << (32 - Utils.parseInt(net[1], 32)) & 0xFFFFFFFFL : 0xFFFFFFFFL;
                session.addIpNet(ipNet);
            }
        }
        session.setServiceTime(getConf().getInt("service.time", 0));
        // 1 - the host name is the login number, 2 - the user name (see DNSUpdater)
        session.setDynDNSType(getConf().getInt("dyn.dns.type", DialUpSessionRealtime.DYN_DNS_OFF));
        session.setTrafficConfig(trafficConfig);
        // Both stops start equal to the start, so a session with no update yet spans no time; the
        // clone lets the calculated stop move without moving the start.
        session.setStopTime(session.getStartTime());
        session.setCalculatedStopTime((Calendar)session.getStartTime().clone());
        session.initTables(setup, con);
        return session;
    }

    @Override
    public boolean setConnection(DialUpNasConnection nasCon, RadiusPacket request, Connection con, Connection conSlave) {
        // A new session on a busy port replaces the old one, which is closed with status 2 as in
        // dropConnection; putting the same object again closes nothing.
        DialUpNasConnection old = connections.put(nasCon.getSession().getNasPort(), nasCon);
        if (old != null && old != nasCon) {
            finish(old, con, 2);
        }
        return true;
    }

    @Override
    public void startConnection(RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave) {
        // Any exception below, including a missing contract, is only logged, and then no
        // connection is registered.
        DialUpSessionRealtime session = newSession(false, request, con);
        try {
            boolean restored = restore(session, con);
            Login login = Login.load(con, processor.getModuleId(), session.getLoginName());
            // Nothing is registered here, so an update for this port returns after its start
            // attempt.
            if (login == null) {
                logger.info("Accounting start for unknown login " + session.getLoginName());
                return;
            }
            ContractManager cm = new ContractManager(con);
            Contract contract = cm.getContractByID(login.getCid());
            // Read after restore, so a restored session gets its tariffs, options and period from
            // its original start.
            Calendar start = session.getStartTime();
            contract.setTts(cm.getRealtimeTariffTreeSet(contract.getID(), start, "dialup", processor.getModuleId(), true));
            contract.setTariffOptions(new ContractTariffOptionManager(con).getContractRealtimeTariffOptionList(contract.getID(), start.getTime()));
            session.setLogin(login);
            session.setContract(contract);
            session.setCalculatePeriod(con, start);
            session.resetAndInitTreeSet(start, con, new ContractStatusManager(con));
            // A restored session already has its row; creating another would give it two.
            if (!restored) {
                session.createSession(con);
            }

            DialUpNasConnection nasCon = new DialUpNasConnection(session, setup, (DialUpNasList)processor.getNasList(), getId());
            nasCon.setStatus(NasConnection.Status.working);
            setConnection(nasCon, request, con, conSlave);

            // a host name only for a session with an address
            if (session.getIpAddress() != 0) {
                // The address is marked used with the login id, and finish releases it.
                DialUpRadiusProcessor.usedAddressSet.put(session.getIpAddress(), login.getId());
                DNSUpdater.getUpdater().registerHost(session);
            }
            session.addLogInfo("Session started");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * A session the server lost (a restart) that the NAS goes on with: its open row of this month
     * (same NAS, port and Acct-Session-Id) is taken up again with what was billed of it so far.
     */
    private boolean restore(DialUpSessionRealtime session, Connection con) throws SQLException {
        // The month table is chosen by the session's start time before any restore, so only rows
        // in that table are found; status=0 picks open rows, and the newest of several wins.
        PreparedStatement ps = con.prepareStatement("SELECT id, session_start, session_stop FROM "
            + ServerUtils.getModuleMonthTableName("log_session", session.getStartTime().getTime(), processor.getModuleId())
            + " WHERE nas_id=? AND nas_port=? AND session_id=? AND status=0 ORDER BY id DESC LIMIT 1");
        ps.setInt(1, getId());
        ps.setString(2, session.getNasPort());
        ps.setString(3, session.getAcctSessionID());
        ResultSet rs = ps.executeQuery();
        boolean found = rs.next();
        if (found) {
            session.setLogRecordId(rs.getInt(1));
            session.setStartTime(TimeUtils.convertTimestampToCalendar(rs.getTimestamp(2)));
            session.setCalculatedStopTime(TimeUtils.convertTimestampToCalendar(rs.getTimestamp(3)));
            session.restoreTraffics(con);
            session.restoreIpNets(con);
            session.addLogInfo("Session restored");
        }
        ps.close();
        return found;
    }

    @Override
    public void updateConnection(RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave) {
        String port = String.valueOf(request.getIntAttribute(-1, 5, 0));
        DialUpNasConnection nasCon = connections.get(port);
        // An interim update for a port with no known session starts one first; if that registers
        // nothing, the update is dropped.
        if (nasCon == null) {
            startConnection(request, response, con, conSlave);
            nasCon = connections.get(port);
            if (nasCon == null) {
                return;
            }
        }
        DialUpSessionRealtime session = nasCon.getSession();
        // 42/43 - Acct-Input/Output-Octets, 52/53 - their Gigawords
        session.setBytesIn((long)request.getIntAttribute(-1, 52, 0) << 32 | Utils.IuTol(request.getIntAttribute(-1, 42, 0)));
        session.setBytesOut((long)request.getIntAttribute(-1, 53, 0) << 32 | Utils.IuTol(request.getIntAttribute(-1, 43, 0)));
        session.setStopTime(new GregorianCalendar());
        session.updateRadiusTraffics(request);
        // a Stop (40 - Acct-Status-Type 2) is the closing calculation: it bills all and always writes the row
        session.calculate(setup, nasCon, con, setup.getLimitChecker(), request.getIntAttribute(-1, 40, 0) != 2);
        // Any update returns a suspended connection to working, since the NAS still reports it.
        if (nasCon.getStatus() != NasConnection.Status.working) {
            nasCon.setStatus(NasConnection.Status.working);
        }
    }

    @Override
    public void stopConnection(RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave) {
        String port = String.valueOf(request.getIntAttribute(-1, 5, 0));
        // updateConnection may itself start the session, so a Stop for an unseen port is still
        // billed before it is closed.
        updateConnection(request, response, con, conSlave);
        // closed before it leaves the list, so a listed session is never a closed one
        DialUpNasConnection nasCon = connections.get(port);
        if (nasCon != null) {
            finish(nasCon, con, 1);
            // The two-argument remove deletes only this object, so a session put on the port in
            // the meantime stays.
            connections.remove(port, nasCon);
        }
    }

    /**
     * Removes the connection locally, without asking the NAS.
     */
    public void dropConnection(String nasPort) {
        DialUpNasConnection nasCon = connections.get(nasPort);
        if (nasCon != null) {
            // A pooled connection of its own, closed in finally even if finish fails; the map
            // entry is removed only when finish returned.
            Connection con = setup.getDBConnectionFromPool();
            try {
                nasCon.getSession().addLogInfo("Droping connection");
                finish(nasCon, con, 2);
            } finally {
                ServerUtils.closeConnection(con);
            }
            connections.remove(nasPort, nasCon);
        }
    }

    /**
     * status goes to closeSession: 1 from stopConnection on a Stop, 2 from setConnection and
     * dropConnection for a replaced or dropped session.
     */
    private void finish(DialUpNasConnection nasCon, Connection con, int status) {
        DialUpSessionRealtime session = nasCon.getSession();
        session.closeSession(con, status);
        nasCon.setStatus(NasConnection.Status.stopped);
        // Address 0 was never registered in startConnection, so there is nothing to free.
        if (session.getIpAddress() != 0) {
            DialUpRadiusProcessor.usedAddressSet.removeAddress(session.getIpAddress());
            DNSUpdater.getUpdater().unregisterHost(session);
        }
    }

    @Override
    public void destroy() {
        // The helpers stop before the base teardown.
        connectionBreaker.shutdown();
        zombiChecker.shutdown();
        waitRemover.shutdown();
        super.destroy();
    }
}
