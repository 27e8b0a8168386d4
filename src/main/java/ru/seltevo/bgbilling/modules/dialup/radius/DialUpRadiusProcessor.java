/*
 * Answers RADIUS access requests for the dial-up module. newRadiusSession picks a plain, EAP or
 * Digest session from the request attributes, getLogin finds the login or creates one for a card
 * contract, and authorization prices the services through the contract's tariff tree, checks
 * limits and fills the accept reply. Refusals pass through executeError, where RejectToAccept may
 * rewrite them. The constructor reads settings and makes helper objects that receive this
 * processor, and reloadConfig initialises two of them again. executeCommand and getStatus give an
 * operator text views of connections and counters, and let them kill connections.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.AbstractRadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.Digest5090RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute.RadiusAttributeString;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListener;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession.State;
import ru.seltevo.bgbilling.kernel.network.radius.eap.EAPSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.common.Utils;
import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.card.bean.Card;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.processor.LoginError;
import seltevo.billing.server.processor.dialup.ConnectionCountChecker;
import seltevo.billing.server.processor.dialup.DNSUpdater;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.processor.dialup.EventBusListener;
import seltevo.billing.server.processor.dialup.LevelManager;
import seltevo.billing.server.processor.dialup.RejectToAccept;
import seltevo.billing.server.processor.dialup.UpdateSuspendedSetter;
import seltevo.billing.server.processor.dialup.UsedConnectionsMonitor;
import seltevo.billing.server.radius.Antispam;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.processor.LC_LimitChecker;

/**
 * The dial-up module's RADIUS processor: finds the login, prices the access through the
 * contract's tariff and keeps the sessions the NASes account for.
 */
public class DialUpRadiusProcessor extends AbstractRadiusProcessor<DialUpNasConnection, DialUpNas, DialUpRadiusSessionParams> {

    private static final Logger logger = Logger.getLogger(DialUpRadiusProcessor.class);

    /**
     * Fixes the generic connection iterator to the dial-up connection and NAS types.
     */
    public interface ConnectionIterator extends RadiusProcessor.ConnectionIterator<DialUpNasConnection, DialUpNas> {
    }

    /**
     * Addresses in use, with the id of the login that holds each.
     */
    public static class UsedAddressMap extends ConcurrentHashMap<Long, Integer> {
        public void removeAddress(Long address) {
            remove(address);
        }
    }

    /**
     * Static, so this one map serves every processor instance in the JVM; keys are addresses as
     * long values.
     */
    public static final UsedAddressMap usedAddressSet = new UsedAddressMap();

    /**
     * The static addresses of each login, as the billing last announced them.
     */
    public static class StaticAddressMonitor {
        private final Map<Integer, Set<Long>> addresses = new ConcurrentHashMap<Integer, Set<Long>>();

        public void addrSetChanged(int lid, Set<Long> addrList) {
            // A later announcement for the same login replaces the whole set rather than merging
            // with it; a ConcurrentHashMap rejects null keys and values, so a null set throws
            // NullPointerException.
            addresses.put(lid, addrList);
        }
    }

    /**
     * One monitor per processor instance, unlike the static usedAddressSet.
     */
    public final StaticAddressMonitor staticAddressMonitor = new StaticAddressMonitor();

    /**
     * Session detail rows are written with INSERT ... ON DUPLICATE KEY UPDATE.
     */
    public static boolean SESSION_DETAIL_REPLACE = false;

    /**
     * Source of the 16 random state bytes for new Digest sessions.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public DialUpRadiusProcessor(RadiusSetup setup, int mid) throws BGException {
        super(setup, "dialup", mid, new DialUpNasList());
        // A session.detail.replace value above zero turns the flag on; since the field is static,
        // the last processor constructed decides it for all.
        SESSION_DETAIL_REPLACE = setup.getInt("session.detail.replace", 0) > 0;
        // The limit checker set here is the one authorization later calls through
        // setup.getLimitChecker().
        setup.setLimitChecker(new LC_LimitChecker(setup));
        RejectToAccept.initRejectToAccept(setup);
        DNSUpdater.initUpdater(setup, this);
        // These helper objects are not stored by this constructor; each one receives this
        // processor.
        new ConnectionCountChecker(this);
        new UpdateSuspendedSetter(setup, this);
        new UsedConnectionsMonitor(this);
        BillingEventBus.getInstance().addListener(new EventBusListener(this, setup));
    }

    @Override
    protected void reloadConfig() {
        // The superclass reload runs first, then only RejectToAccept and DNSUpdater are
        // initialised again from setup; the other helpers made in the constructor are not
        // re-created.
        super.reloadConfig();
        RejectToAccept.initRejectToAccept(setup);
        DNSUpdater.initUpdater(setup, this);
    }

    RadiusSetup getSetup() {
        return setup;
    }

    int getModuleId() {
        return mid;
    }

    /**
     * Chooses the session kind by the attributes the request carries: EAP-Message wins over the
     * Digest attributes, and any other request gets a plain session with no state.
     */
    @Override
    protected RadiusSession<DialUpNas, DialUpRadiusSessionParams> newRadiusSession(Connection con, RadiusPacket request, State state) {
        // 1 - User-Name
        RadiusAttributeString userNameAttribute = (RadiusAttributeString)request.getAttribute(-1, 1);
        // A request without User-Name still gets a session, with a null user name, for which
        // getLogin returns null.
        String userName = userNameAttribute != null ? userNameAttribute.getValue() : null;

        DialUpRadiusSessionParams params = new DialUpRadiusSessionParams();
        if (userName != null && userName.indexOf('@') > 0) {
            params.realm = userName.substring(userName.indexOf('@') + 1);
        }

        // 79 - EAP-Message
        if (request.getAttribute(-1, 79) != null) {
            return new EAPSession<DialUpNas, DialUpRadiusSessionParams>(userName, userNameAttribute, params);
        }
        // 109 - Digest-URI, 103 - Digest-Response
        if (request.getAttribute(-1, 109) != null || request.getAttribute(-1, 103) != null) {
            // A continuing exchange reuses the State it came with; only a new exchange gets 16
            // fresh random bytes.
            byte[] newState = state != null ? state.state : new byte[16];
            if (state == null) {
                RANDOM.nextBytes(newState);
            }
            return new Digest5090RadiusSession<DialUpNas, DialUpRadiusSessionParams>(newState, userName, userNameAttribute, params);
        }
        return new RadiusSession<DialUpNas, DialUpRadiusSessionParams>(null, userName, userNameAttribute, params);
    }

    @Override
    protected Login getLogin(DialUpNas nas, RadiusPacket request, RadiusPacket response, Connection con, String userName) {
        try {
            // A null user name or any load failure gives null, and failures are logged rather than
            // thrown.
            return userName == null ? null : Login.load(con, mid, userName);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The login of a contract made from a card: the card number with its PIN as the password,
     * created at the first use.
     */
    @Override
    protected Login getLogin(Connection con, int contractId, Card card) {
        try {
            // An existing login of the contract is reused; otherwise one is inserted and then
            // loaded again, so the returned Login carries what the database stored.
            Login login = Login.loadByCid(con, mid, contractId);
            if (login == null) {
                PreparedStatement ps = con.prepareStatement("INSERT INTO login (mid, cid, login, login_alias, pswd, status, date1) VALUES (?, ?, ?, ?, ?, 0, CURDATE())");
                ps.setInt(1, mid);
                ps.setInt(2, contractId);
                // The card code fills the numeric login column and is kept as text in login_alias.
                ps.setLong(3, Utils.parseLong(card.getCardCode()));
                ps.setString(4, card.getCardCode());
                ps.setString(5, card.getCardPinCode());
                ps.executeUpdate();
                ps.close();
                login = Login.loadByCid(con, mid, contractId);
            }
            return login;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Prices one unit of each service of the session through the contract's tariff, checks the
     * services and the login's limits, then puts the tariff's attribute sets and the
     * Session-Timeout the balance allows into the reply.
     */
    @Override
    protected int authorization(DialUpNas nas, RadiusSession<DialUpNas, DialUpRadiusSessionParams> session, RadiusPacket request,
            RadiusPacket response, Connection con, Connection conSlave, int log_record_id, ContractManager managerContract, Contract contract,
            Login login, String userName) {
        // Stays 0 for an accept; the first check that fails sets it, and the else-if chain skips
        // the checks after it.
        int errorCode = 0;
        try {
            GregorianCalendar now = new GregorianCalendar();
            // The tariff tree set valid now is stored on the contract before the session is built,
            // because the session setup and the tariff check below read it through the contract.
            contract.setTts(managerContract.getRealtimeTariffTreeSet(contract.getID(), now, module, mid, true));

            // This session only becomes a connection if every check below passes; otherwise it is
            // left unused.
            DialUpSessionRealtime dialUpSession = nas.newSession(true, request, con);
            dialUpSession.setLogin(login);
            dialUpSession.setContract(contract);
            dialUpSession.setCalculatePeriod(con, now);
            dialUpSession.resetAndInitTreeSet(now, con, new ContractStatusManager(con));

            Set<Integer> attrSets = new HashSet<Integer>();
            // checkPrices fills attrSets, which feed the reply, and nasSet, which limits the
            // NASes: an empty nasSet allows any NAS, and for example {2, 5} at NAS 3 refuses with
            // 17.
            Set<Integer> nasSet = new HashSet<Integer>();
            List<String> authAttrFilters = new ArrayList<String>();

            // With no tariff entry valid now the refusal is 3, and no pricing is attempted.
            if (contract.getTts().getTreeEntry(now) == null) {
                // 3 - no tariff
                errorCode = 3;
            } else if (!dialUpSession.checkPrices(now, attrSets, nasSet, authAttrFilters)
                    || !checkService(con, contract.getID(), dialUpSession.getServices())) {
                // 11 - no price
                errorCode = 11;
            } else if (nasSet.size() > 0 && !nasSet.contains(nas.getId())) {
                // 17 - not at this NAS
                errorCode = 17;
            } else {
                // A Hashtable rejects null values, so the phone numbers are put in only when
                // present.
                Hashtable<String, Object> params = new Hashtable<String, Object>();
                params.put("time", new GregorianCalendar());
                // the number called (phone conditions) and the caller's (from-phone conditions)
                if (dialUpSession.getToNumber() != null) {
                    params.put("phone", dialUpSession.getToNumber());
                }
                if (dialUpSession.getFromNumber() != null) {
                    params.put("from_phone", dialUpSession.getFromNumber());
                }
                // Counts this login's connections on every NAS, leaving out those still waiting
                // for Accounting Start; two active plus one waiting gives open = 2.
                int open = 0;
                for (DialUpNasConnection c : connections()) {
                    if (c.getSession().getLogin().getId() == login.getId() && c.getStatus() != NasConnection.Status.waiting) {
                        open++;
                    }
                }
                // A non-null LoginError refuses with that error's own code.
                LoginError loginError = setup.getLimitChecker().canLoginComeIn(con, login, open, params);
                if (loginError != null) {
                    errorCode = loginError.getCode();
                }
            }

            if (errorCode == 0) {
                // The connection object is built only for an accept; it writes the tariff's
                // attribute sets into the response.
                DialUpNasConnection connection = new DialUpNasConnection(dialUpSession, setup, (DialUpNasList)nasList, nas.getId());
                connection.addRadiusAttributes(response, attrSets, null, null);
                // The time the balance allows for the session; zero or less adds no
                // Session-Timeout.
                long maxTime = dialUpSession.getMaxServiceAmount(con, dialUpSession.getServiceTime(), now);
                // A value beyond the int range is capped before the cast, so 3000000000 becomes
                // 2147483647 rather than wrapping to a negative number.
                if (maxTime > 0) {
                    // 27 - Session-Timeout
                    response.setIntAttribute(-1, 27, (int)Math.min(maxTime, Integer.MAX_VALUE));
                }
                // 5 - NAS-Port: in update mode the session waits for its Accounting Start; WaitRemover drops it if none comes
                if (nas.getWorkMode() == 1 && request.getAttribute(-1, 5) != null) {
                    // In every other case the connection is not registered here, and only the
                    // reply keeps what it produced.
                    nas.setConnection(connection, request, con, conSlave);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Any exception refuses with 11, the same code as a missing price.
            errorCode = 11;
        }
        return errorCode;
    }

    /**
     * Every refusal, also those of the authentication (no money, contract closed ...), may be
     * turned into an accept by RejectToAccept; the reply as changed is what it records.
     */
    @Override
    protected int executeError(DialUpNas nas, RadiusPacket request, RadiusPacket response, int cid, int lid, int errorCode, int log_record_id) {
        // The superclass handling runs first, so RejectToAccept works on the response as the
        // superclass left it.
        super.executeError(nas, request, response, cid, lid, errorCode, log_record_id);
        // The record is written only when modifyResponse reports that it changed the reply.
        if (RejectToAccept.getRejectToAccept().modifyResponse(errorCode, response, nas)) {
            RejectToAccept.getRejectToAccept().insertErrorInBase(cid, errorCode, response);
        }
        // The original error code is returned even when the reply was turned into an accept.
        return errorCode;
    }

    /**
     * ps, kill [-nas id] [-login number], banlist and set_levels.
     */
    @Override
    public String executeCommand(String command, String params) {
        if ("ps".equals(command)) {
            // One tab-separated line per connection: login name, NAS identifier (empty when the
            // connection has no NAS), NAS port and status.
            StringBuilder result = new StringBuilder();
            for (DialUpNasConnection c : connections()) {
                DialUpSessionRealtime s = c.getSession();
                result.append(s.getLoginName()).append('\t').append(c.getNas() != null ? c.getNas().getNasIdentifier() : "")
                    .append('\t').append(s.getNasPort()).append('\t').append(c.getStatus()).append('\n');
            }
            // The total comes from getConnectionList(), not from the lines counted above.
            result.append("Total: ").append(getConnectionList().size());
            return result.toString();
        }
        if ("kill".equals(command)) {
            // Arguments are read in flag and value pairs; an unknown flag is skipped together with
            // its value, and an odd word at the end is ignored, so "-nas gw1 -x" keeps only the
            // NAS filter.
            String[] args = params.trim().split("\\s+");
            String nasFilter = null;
            int loginFilter = -1;
            for (int i = 0; i + 1 < args.length; i += 2) {
                if ("-nas".equals(args[i])) {
                    nasFilter = args[i + 1];
                } else if ("-login".equals(args[i])) {
                    loginFilter = Utils.parseInt(args[i + 1], -1);
                }
            }
            // With neither filter set the command refuses rather than killing every connection.
            if (nasFilter == null && loginFilter < 0) {
                return "kill doesn't work with empty params list";
            }
            int count = 0;
            for (DialUpNas nas : nasList.nases()) {
                // The -nas value must equal the NAS identifier exactly.
                if (nasFilter != null && !nasFilter.equals(nas.getNasIdentifier())) {
                    continue;
                }
                for (DialUpNasConnection c : nas.connections()) {
                    // -login compares the login's numeric login value, not its id; with only -nas
                    // given, every connection of that NAS is killed.
                    if (loginFilter < 0 || c.getSession().getLogin().getLogin() == loginFilter) {
                        c.kill(nas);
                        count++;
                    }
                }
            }
            // Counts the kill calls made, one per matching connection.
            return "Killed: " + count;
        }
        if ("banlist".equals(command)) {
            StringBuilder result = new StringBuilder();
            // One line per ban list key, followed by the count the Antispam instance reports.
            for (String key : Antispam.getAntispam().getBanList()) {
                result.append(key).append('\n');
            }
            result.append("Total: ").append(Antispam.getAntispam().getBanCount());
            return result.toString();
        }
        if ("set_levels".equals(command)) {
            // The whole params string goes to LevelManager.updateLevels with the flag true.
            LevelManager.updateLevels(params, true);
            return "OK levels set";
        }
        // Any other command gives null.
        return null;
    }

    @Override
    public String getStatus() {
        StringBuilder report = new StringBuilder();
        report.append("Module: ").append(mid);
        // The counters are static fields of RadiusListener, so the figures are not limited to this
        // module.
        report.append("\nAccess accept/reject per minute: ").append(RadiusListener.authenticationAcceptCounter.getCount()).append('/')
            .append(RadiusListener.authenticationRejectCounter.getCount());
        report.append("\nAccounting start/stop/update per minute: ").append(RadiusListener.accountingStartCounter.getCount()).append('/')
            .append(RadiusListener.accountingStopCounter.getCount()).append('/').append(RadiusListener.accountingUpdateCounter.getCount());
        report.append("\nIgnored auth/update/antispam per minute: ").append(RadiusListener.authenticationIgnoreCount.getCount()).append('/')
            .append(RadiusListener.accountingUpdateIgnoreCount.getCount()).append('/').append(RadiusListener.antispamIgnoreCount.getCount());
        report.append("\nConnections: ").append(getConnectionList().size());
        report.append("\nBanned: ").append(Antispam.getAntispam().getBanCount());
        // The superclass adds its common data after the module's own lines.
        addCommonStatusData(report);
        return report.toString();
    }
}
