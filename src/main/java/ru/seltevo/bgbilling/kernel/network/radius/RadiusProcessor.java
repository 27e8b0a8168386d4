/*
 * Base RADIUS request processor for one billing module. It finds the sending NAS from a packet and
 * runs access requests through a cache of sessions keyed by State and through subclass
 * authentication. It passes accounting requests to the NAS connection handlers according to their
 * status type. The constructor loads the NAS list, schedules a cleaner that drops expired sessions
 * every 90 seconds, and registers listeners that reload the config and the NAS list on module
 * events. Both request paths run the NAS script before and after the core work. Subclasses supply
 * session creation, authentication, authorization, command execution and status.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.common.BGException;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.processor.event.RadiusAuthenticationEvent;
import seltevo.billing.server.radius.RadiusSetup;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute.RadiusAttributeString;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession.State;
import ru.seltevo.bgbilling.kernel.network.radius.eap.EAPTLSAuthenticator;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.modules.call.event.events.NasListModifiedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.logging.NestedContext;

public abstract class RadiusProcessor<C extends NasConnection<?>, N extends Nas<C, ?, ?>, P> {

    private static final Logger logger = Logger.getLogger(RadiusProcessor.class);

    /**
     * Only sessions that have a non-null stateAttribute are stored here, keyed by the contents of
     * their State bytes. A concurrent map is used because the cleaner runs on the scheduler thread
     * while request threads read and insert.
     */
    private final Map<State, RadiusSession<N, P>> sessionMap;

    protected final RadiusSetup setup;
    protected final String module;
    protected final int mid;
    protected final NasList<C, N> nasList;

    /**
     * Callback for processConnections. Returning false stops the walk over every remaining
     * connection of every NAS, not just the current NAS.
     */
    public interface ConnectionIterator<C extends NasConnection<?>, N extends Nas<C, ?, ?>> {
        public boolean processConnection(N nas, C connection);
    }

    class RadiusSessionCleaner implements Runnable {

        @Override
        public void run() {
            long time = System.currentTimeMillis();
            Iterator<Map.Entry<State, RadiusSession<N, P>>> i = sessionMap.entrySet().iterator();
            while (i.hasNext()) {
                // Each access request sets killTime to now plus 8000 ms, and this sweep runs every
                // 90 s. A session therefore lives between 8 and about 98 seconds after its last
                // request.
                if (time > i.next().getValue().killTime) {
                    i.remove();
                }
            }
            if (logger.isDebugEnabled())
                logger.debug("After clean old rad sessions: " + sessionMap.size());
        }
    }

    /**
     * The order matters: EAP-TLS is initialised and the NAS list is loaded before the cleaner and
     * the listeners start. Listener-driven reloads can therefore only replace a list that is
     * already built.
     */
    public RadiusProcessor(RadiusSetup setup, String module, int mid, NasList<C, N> nasList) throws BGException {
        this.setup = setup;
        this.module = module;
        this.mid = mid;
        this.nasList = nasList;

        this.sessionMap = new ConcurrentHashMap<State, RadiusSession<N, P>>();

        EAPTLSAuthenticator.init(setup);

        reloadNasList();

        // очистка радиус сессий каждые 90 секунд
        setup.getScheduledExecutorService().scheduleAtFixedRate(new RadiusSessionCleaner(), 90, 90, TimeUnit.SECONDS);

        EventProcessor.getInstance().addListener(new EventListener<ModuleConfigModifiedEvent>() {
            @Override
            public void notify(ModuleConfigModifiedEvent e, EventListenerContext ctx) {
                // Module id 0 matches every processor as well as this one's own mid. The config is
                // reloaded before the NAS list.
                if (e.getModuleId() == 0 || e.getModuleId() == mid) {
                    reloadConfig();
                    reloadNasList();
                    afterNasListReload();
                }
            }
        }, ModuleConfigModifiedEvent.class);

        EventProcessor.getInstance().addListener(new EventListener<NasListModifiedEvent>() {
            @Override
            public void notify(NasListModifiedEvent e, EventListenerContext ctx) {
                if (e.getModuleId() == mid) {
                    reloadNasList();
                    afterNasListReload();
                }
            }
        }, NasListModifiedEvent.class);
    }

    protected void reloadConfig() {
        NestedContext.push("processor");
        try {
            logger.info("Reloading config");

            // Reloads through the static RadiusSetup.getRadiusSetup(), not through the setup field
            // given to the constructor.
            RadiusSetup.getRadiusSetup().reloadConfig();

        } finally {
            NestedContext.pop();
        }
    }

    protected void reloadNasList() {
        NestedContext.push("processor");
        try {
            logger.info("Reloading nas list");

            // The pooled connection is closed in the finally block even if load throws. The outer
            // finally pops the NestedContext so the log context stays balanced.
            Connection con = setup.getDBConnectionFromPool();
            try {
                nasList.load(setup, this, con, mid);
            } finally {
                ServerUtils.closeConnection(con);
            }
        } finally {
            NestedContext.pop();
        }
    }

    /**
     * Hook for subclasses. It is called after each event-driven NAS list reload, but not after the
     * initial load in the constructor.
     */
    protected void afterNasListReload() {

    }

    /**
     * Looks up the NAS by NAS-Identifier (attribute 32) first and falls back to NAS-IP-Address
     * (attribute 4). Returns null when neither attribute is present or matches.
     */
    protected final N getNas(SocketAddress clientAddress, RadiusPacket packet) {
        N nas = null;

        // The cast assumes that attribute 32 is always parsed as a string attribute.
        RadiusAttributeString nasIdentifier = (RadiusAttributeString) packet.getAttribute(-1, 32);

        if (nasIdentifier != null)
            nas = nasList.get(nasIdentifier.getValue());

        if (nas == null) {
            RadiusAttribute nasIP = packet.getAttribute(-1, 4);
            if (nasIP != null) {
                try {
                    // getByAddress throws UnknownHostException when the byte array is not 4 or 16
                    // bytes long. That case is logged and nas stays null.
                    nas = nasList.get(InetAddress.getByAddress(nasIP.getDataAsByteArray()));
                } catch (UnknownHostException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

        return nas;
    }

    public NasList<C, N> getNasList() {
        return nasList;
    }

    public final Iterable<C> connections() {
        return nasList.connections();
    }

    abstract public String executeCommand(String command, String params);

    public void processConnections(ConnectionIterator<C, N> iterator) {
        // The labeled break leaves both loops at the first false returned by the iterator.
        nasLoop: for (N nas : nasList.nases()) {
            for (C con : nas.connections()) {
                if (!iterator.processConnection(nas, con))
                    break nasLoop;
            }
        }
    }

    protected void preprocessAccessRequest(N nas, RadiusPacket request, RadiusPacket response, Connection con,
            Connection conSlave) {
        nas.getScript().processRequest(request, response, con, conSlave, setup);
    }

    protected void preprocessAccountingRequest(N nas, RadiusPacket request, RadiusPacket response, Connection con,
            Connection conSlave) {
        nas.getScript().processRequest(request, response, con, conSlave, setup);
    }

    protected void postprocessAccessRequest(N nas, RadiusPacket request, RadiusPacket response, Connection con,
            Connection conSlave) {
        nas.getScript().postprocessRequest(request, response, con, conSlave, setup);
    }

    protected void postprocessAccountingRequest(N nas, RadiusPacket request, RadiusPacket response, Connection con,
            Connection conSlave) {
        nas.getScript().postprocessRequest(request, response, con, conSlave, setup);
    }

    public void accessRequest(N nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave) {

        // обработка пакета по скрипту
        preprocessAccessRequest(nas, request, response, con, conSlave);

        // Attribute 24 is State. Its raw bytes are wrapped in a State so they can be looked up in
        // sessionMap by content.
        RadiusAttribute stateAttribute = request.getAttribute(-1, 24);

        State state;

        if (stateAttribute != null)
            state = new State(stateAttribute.getDataAsByteArray());
        else
            state = null;

        Date date = new Date();

        // The request is logged before session handling. The returned id is passed to
        // authentication and to the event, and later used to add the response to the same log
        // record.
        int log_record_id = RadiusUtils.insertToLog(setup, mid, request, date);

        RadiusSession<N, P> radiusSession = getRadiusSession(request, state);

        // A new session expires in 8 s. It is cached only if it has its own state attribute, and
        // it is keyed by that attribute's bytes rather than by the incoming state.
        if (radiusSession == null) {
            logger.debug("Create new radius session.");
            radiusSession = newRadiusSession(con, request, state);
            radiusSession.killTime = System.currentTimeMillis() + 8000L;
            if (radiusSession.stateAttribute != null)
                sessionMap.put(new State(radiusSession.stateAttribute), radiusSession);
        } else {
            radiusSession.killTime = System.currentTimeMillis() + 8000L;
        }

        radiusSession.accessRequest(this, nas, request, response, con, conSlave, log_record_id);

        // Copies the session's state into the response, so a client continuing the exchange sends
        // it back and is matched by getRadiusSession.
        if (radiusSession.stateAttribute != null)
            response.setAttribute(new RadiusAttribute(-1, 24, ByteBuffer.wrap(radiusSession.stateAttribute)));

        // finish processing
        byte result = response.getCode();

        // The authentication event is raised only for a final Accept or Reject, and only when the
        // session has both a login and a contract. Challenges and other codes raise no event.
        if ((result == RadiusPacket.ACCESS_ACCEPT || result == RadiusPacket.ACCESS_REJECT) && radiusSession.login != null
                && radiusSession.contract != null) {
            seltevo.billing.server.script.bean.event.EventProcessor.getProcessor().processEvent(
                    new RadiusAuthenticationEvent(radiusSession, mid, log_record_id, request, response));
        }

        // обработка пакета по скрипту
        postprocessAccessRequest(nas, request, response, con, conSlave);

        RadiusUtils.addToLog(setup, mid, response, date, log_record_id);
    }

    /**
     * Returns null when there is no state or no cached session for it. On a hit, a request without
     * User-Name (attribute 1) gets a clone of the session's stored User-Name attribute, so later
     * steps still see the user.
     */
    private RadiusSession<N, P> getRadiusSession(RadiusPacket request, State state) {
        RadiusSession<N, P> session = null;

        if (state != null) {
            // попытка найти сессию через state
            session = sessionMap.get(state);
            if (session != null) {
                RadiusAttribute uName = request.getAttribute(-1, 1);
                if (uName == null) {
                    request.setAttribute(session.userNameAttribute.clone());
                }
            }
        }

        return session;
    }

    protected abstract RadiusSession<N, P> newRadiusSession(Connection con, RadiusPacket request, State state);

    /**
     * The packet is fanned out before script preprocessing. Unlike access requests, accounting
     * writes nothing to the RADIUS log here.
     */
    public void accountingRequest(N nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave) {
        nas.fanoutPacket(request);
        preprocessAccountingRequest(nas, request, response, con, conSlave);
        accounting(nas, request, response, con, conSlave);
        postprocessAccountingRequest(nas, request, response, con, conSlave);
    }

    protected abstract int authentication(N nas, RadiusSession<N, P> session, RadiusPacket request, RadiusPacket response, Connection con,
            Connection conSlave, int log_record_id);

    protected abstract int authorization(N nas, RadiusSession<N, P> session, RadiusPacket request, RadiusPacket response, Connection con,
            Connection conSlave, int log_record_id, ContractManager managerContract, Contract contract, Login login, String userName);

    protected void accounting(N nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave) {
        // 40 - Acct-Status-Type
        int acctStatusType = request.getIntAttribute(-1, 40, 0);

        // Acct-Status-Type defaults to 0 when it is missing. Values other than 1, 2 and 3 call no
        // NAS handler.
        switch (acctStatusType) {
            case 1: // Start
                nas.startConnection(request, response, con, conSlave);
                break;

            case 2: // Stop
                nas.stopConnection(request, response, con, conSlave);
                break;

            case 3: // Interim
                nas.updateConnection(request, response, con, conSlave);
                break;
        }
        // Set after the switch, so every accounting request gets an Accounting-Response whatever
        // its status type.
        response.setCode(RadiusPacket.ACCOUNTING_RESPONSE);
    }

    /**
     * getConstructor finds only a public (RadiusSetup, int) constructor. A subclass must therefore
     * supply the module name and NAS list itself to the four-argument base constructor. Exceptions
     * from that constructor, such as BGException, arrive wrapped in InvocationTargetException.
     */
    @SuppressWarnings("unchecked")
    static public RadiusProcessor<?, Nas<?, ?, ?>, ?> newInstance(Class<? extends RadiusProcessor> clazz, RadiusSetup setup, int mid)
            throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException,
            InvocationTargetException {
        Constructor<? extends RadiusProcessor> constr = clazz.getConstructor(new Class[] { RadiusSetup.class, Integer.TYPE });
        return constr.newInstance(new Object[] { setup, mid });
    }

    /**
     * Builds a new list holding every connection of every NAS, in the order of nasList.nases().
     * Changes to the returned list do not affect the NASes.
     */
    protected List<C> getConnectionList() {
        List<C> result = new ArrayList<C>();
        for (N nas : nasList.nases()) {
            for (C con : nas.connections()) {
                result.add(con);
            }
        }
        return result;
    }

    public abstract String getStatus();
}
