/*
 * Applies billing bus events to the dialup sessions that the RADIUS processor holds in memory.
 * eventOccured lets the base listener handle the batch first, then sends each event to at most one
 * handler, chosen by its type. Handlers either walk connections through processConnections, whose
 * callback receives each NAS with its connection, or loop over connections() directly. They kill
 * or drop connections, or patch the session's contract and login objects in place. Session, login
 * and IP events are filtered by the module id from setup, while limit, status, tariff and
 * tariff-option events are matched by contract id alone.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;
import seltevo.billing.server.admin.eventbus.event.LimitChangedEvent;
import seltevo.billing.server.admin.eventbus.event.StatusChangedEvent;
import seltevo.billing.server.admin.eventbus.event.TariffChangedEvent;
import seltevo.billing.server.admin.eventbus.event.TariffOptionChanged;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.Session;
import seltevo.billing.server.call.bean.busevent.LoginChangedEvent;
import seltevo.billing.server.call.bean.busevent.LoginDeleteEvent;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.dialup.bean.busevent.DialUpLoginIpChangedEvent;
import seltevo.billing.server.dialup.bean.busevent.DialupSessionBreakEvent;
import seltevo.billing.server.dialup.bean.busevent.DialupSessionDropEvent;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffTreeSet;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionManager;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNas;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpRadiusProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class EventBusListener extends seltevo.billing.server.processor.EventBusListener {

    /**
     * Source of the live connections; every handler reads or changes sessions through it.
     */
    private DialUpRadiusProcessor processor;
    /**
     * Gives the module id used to filter events and the pool that the tariff handlers borrow
     * database connections from.
     */
    private RadiusSetup setup;

    public EventBusListener(DialUpRadiusProcessor processor, RadiusSetup setup) {
        this.processor = processor;
        this.setup = setup;
    }

    @Override
    public void eventOccured(List<BillingBusEvent> eventList) {

        // The base listener sees the whole batch before any dialup handling, so its work on an
        // event happens before the connection changes made here.
        super.eventOccured(eventList);

        // Each branch ends with continue, so an event runs one handler at most; events of any
        // other type are ignored here.
        for (final BillingBusEvent event : eventList) {
            if (event instanceof DialupSessionBreakEvent) {
                final DialupSessionBreakEvent sbEvent = (DialupSessionBreakEvent) event;
                breakSession(sbEvent);
                continue;
            }

            if (event instanceof DialupSessionDropEvent) {
                DialupSessionDropEvent dEvent = (DialupSessionDropEvent) event;
                dropSession(dEvent);
                continue;
            }

            if (event instanceof LoginDeleteEvent) {
                final LoginDeleteEvent delEvent = (LoginDeleteEvent) event;
                loginRemoved(delEvent);
                continue;
            }

            if (event instanceof LoginChangedEvent) {
                LoginChangedEvent lcEvent = (LoginChangedEvent) event;
                loginChanged(lcEvent);
                continue;
            }

            if (event instanceof DialUpLoginIpChangedEvent) {
                DialUpLoginIpChangedEvent ipChangedEvent = (DialUpLoginIpChangedEvent) event;
                loginIpsChanged(ipChangedEvent);
                continue;
            }

            if (event instanceof LimitChangedEvent) {
                LimitChangedEvent lcEvent = (LimitChangedEvent) event;
                changeLimit(lcEvent);
                continue;
            }

            if (event instanceof StatusChangedEvent) {
                StatusChangedEvent scEvent = (StatusChangedEvent) event;
                statusChanged(scEvent);
                continue;
            }

            if (event instanceof TariffChangedEvent) {
                TariffChangedEvent tcEvent = (TariffChangedEvent) event;
                tariffChanged(tcEvent);
                continue;
            }

            if (event instanceof TariffOptionChanged) {
                TariffOptionChanged toEvent = (TariffOptionChanged) event;
                tariffOptionChanged(toEvent);
            }

        }

    }

    private void loginRemoved(final LoginDeleteEvent delEvent) {
        // Deletions for another module's logins are ignored, so a login id shared across modules
        // cannot kill sessions here.
        if (delEvent.getModuleId() != setup.getModuleId())
            return;

        processor.processConnections(new DialUpRadiusProcessor.ConnectionIterator() {

            @Override
            public boolean processConnection(DialUpNas nas, DialUpNasConnection con) {

                // The callback returns true on a match as well, so every connection of the deleted
                // login is killed, not just the first.
                if (con.getSession().getLogin().getId() == delEvent.getLoginId()) {
                    con.getSession().addLogInfo("Killing session, because login was removed");
                    con.kill(nas);
                }

                return true;
            }
        });

    }

    private void changeLimit(LimitChangedEvent lcEvent) {

        // Only the in-memory contract of each matching session gets the new limit; nothing is
        // written to the database and no connection is killed.
        for (DialUpNasConnection con : processor.connections()) {

            Session session = con.getSession();

            if (session.getContract().getID() == lcEvent.getContractId()) {
                session.getContract().setBalanceLimit(lcEvent.getNewLimit());
                session.addLogInfo(new StringBuilder("Changing limit on ").append(Utils.formatBigDecimalSumm(lcEvent.getNewLimit())).toString());
            }

        }

    }

    /**
     * The session is found by its log record id, which should match at most one connection.
     */
    private void breakSession(final DialupSessionBreakEvent sbEvent) {
        if (sbEvent.getModuleId() != setup.getModuleId())
            return;

        processor.processConnections(new DialUpRadiusProcessor.ConnectionIterator() {

            @Override
            public boolean processConnection(DialUpNas nas, DialUpNasConnection con) {

                if (con.getSession().getLogRecordId() == sbEvent.getLogRecordId()) {
                    con.getSession().addLogInfo("Killing connection by user request");
                    con.kill(nas);
                    // Returns false after the kill, unlike the login and status handlers, which
                    // return true for every connection; the processor's walk decides what that
                    // value means.
                    return false;
                }

                return true;
            }
        });
    }

    private void dropSession(final DialupSessionDropEvent dEvent) {
        if (dEvent.getModuleId() != setup.getModuleId())
            return;

        processor.processConnections(new DialUpRadiusProcessor.ConnectionIterator() {
            @Override
            public boolean processConnection(DialUpNas nas, DialUpNasConnection nasCon) {
                if (nasCon.getSession().getLogRecordId() == dEvent.getLogRecordId()) {
                    nasCon.getSession().addLogInfo("Droping connection by user request");
                    // Unlike breakSession, this asks the NAS to drop the connection by the
                    // session's NAS port instead of calling kill on the connection.
                    nas.dropConnection(nasCon.getSession().getNasPort());
                    return false;
                }

                return true;
            }
        });
    }

    private void statusChanged(final StatusChangedEvent scEvent) {
        // Status 0 is the only one treated as working; any other value, for example 3, kills every
        // connection of that contract.
        boolean canWork = scEvent.getNewStatus() == 0;
        if (canWork) {
            return;
        }

        processor.processConnections(new DialUpRadiusProcessor.ConnectionIterator() {

            @Override
            public boolean processConnection(DialUpNas nas, DialUpNasConnection con) {
                if (con.getSession().getContract().getID() == scEvent.getContractId()) {
                    con.getSession().addLogInfo("Killing connection by status change");
                    con.kill(nas);
                }

                return true;
            }
        });
    }

    private void loginChanged(final LoginChangedEvent lcEvent) {
        if (lcEvent.getModuleId() != setup.getModuleId())
            return;

        // Computed once before the walk, against the current time. A disabled login breaks; so
        // does an enabled one whose dateTo is already past, such as yesterday. A null dateTo
        // counts as open-ended and cannot cause a break.
        final boolean needBreak = !(lcEvent.getNewStatus()) || ((lcEvent.getDateTo() != null) && (TimeUtils.dateBefore(lcEvent.getDateTo(), new Date())));

        processor.processConnections(new DialUpRadiusProcessor.ConnectionIterator() {

            @Override
            public boolean processConnection(DialUpNas nas, DialUpNasConnection con) {
                Login login = con.getSession().getLogin();
                if (login.getId() == lcEvent.getLoginId()) {
                    if (needBreak) {
                        // The kill comes before the log entry here, the reverse of the other
                        // handlers.
                        con.kill(nas);
                        con.getSession().addLogInfo("Killing by LoginChange event");
                    } else {
                        // When no break is needed, the session's own Login copy takes the new
                        // period, so later checks against it use the new dates.
                        login.setDate1(lcEvent.getDateFrom());
                        login.setDate2(lcEvent.getDateTo());
                        con.getSession().addLogInfo(new StringBuilder("Changing login period on ").append(TimeUtils.formatPeriod(lcEvent.getDateFrom(), lcEvent.getDateTo())).toString());
                    }
                }

                return true;
            }
        });
    }

    private void loginIpsChanged(final DialUpLoginIpChangedEvent ipChangedEvent) {
        if (ipChangedEvent.getModuleId() != setup.getModuleId())
            return;

        // Only the login id and its new address list are handed on; the static address monitor
        // does the rest.
        processor.staticAddressMonitor.addrSetChanged(ipChangedEvent.getLoginId(), ipChangedEvent.getAddrList());
    }

    /**
     * Reloads the contract tariff set as of the session start. The connection is killed if there
     * is no tree at the calculated stop time, if the tree id differs (or the session had no tree
     * there), or if the same tree was re-initialised. Otherwise the new set replaces the old one.
     */
    private void tariffChanged(final TariffChangedEvent tariffChanged) {
        // One pooled connection serves the whole walk; finally returns it even if a tree lookup
        // throws.
        Connection con = setup.getDBConnectionFromPool();
        try {
            final ContractManager contractManager = new ContractManager(con);

            processor.processConnections(new DialUpRadiusProcessor.ConnectionIterator() {
                @Override
                public boolean processConnection(DialUpNas nas, DialUpNasConnection con) {

                    DialUpSessionRealtime session = con.getSession();

                    int contractId = tariffChanged.getContractId();
                    if (session.getContract().getID() == contractId) {

                        // The new tree set is loaded as of the session start, so that it is
                        // comparable with the set the session began with.
                        TariffTreeSet tts = contractManager.getRealtimeTariffTreeSet(contractId, session.getStartTime(), "dialup", setup.getModuleId(), true);

                        // Both the new and the current set are asked for their tree at the same
                        // instant, the session's calculated stop time, so the two answers can be
                        // compared directly.
                        TariffModuleTree newTariffModuleTree = tts.getTree(session.getCalculatedStopTime());

                        TariffTreeSet currentTts = session.getContract().getTts();
                        TariffModuleTree currentTree = currentTts.getTree(session.getCalculatedStopTime());

                        session.addLogInfo("Tariff set was changed!");

                        if (newTariffModuleTree == null) {
                            session.addLogInfo("Not found current tariff in current tree");
                            con.kill(nas);
                        } else {
                            if (currentTree == null || newTariffModuleTree.getTreeId() != currentTree.getTreeId()) {
                                session.addLogInfo("Current contract tariff was changed");
                                con.kill(nas);
                            } else {
                                if (newTariffModuleTree.getTimeAtInit() != currentTree.getTimeAtInit()) {
                                    session.addLogInfo("Tariff tree was changed");
                                    con.kill(nas);
                                } else {
                                    session.addLogInfo("Reinit connection tree set");
                                    session.getContract().setTts(tts);
                                }
                            }
                        }

                    }

                    return true;
                }
            });
        } catch (Exception e) {
            // The exception is only printed, so a failure on one tariff event does not stop the
            // rest of the batch.
            e.printStackTrace();
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Unlike tariffChanged, this never kills a connection; each matching session simply gets the
     * option list reloaded as of its start time.
     */
    private void tariffOptionChanged(final TariffOptionChanged tariffOptionChanged) {
        Connection con = setup.getDBConnectionFromPool();
        try {
            ContractTariffOptionManager ctom = new ContractTariffOptionManager(con);

            for (DialUpNasConnection nasCon : processor.connections()) {

                Session session = nasCon.getSession();

                int contractId = tariffOptionChanged.getContractId();
                if (session.getContract().getID() == contractId) {
                    // Start time is passed in milliseconds; each matching session reloads
                    // separately, so two sessions of one contract with different start times can
                    // get different lists.
                    ContractTariffOptionList tariffOptionList = ctom.getContractRealtimeTariffOptionList(
                            contractId,
                            session.getStartTime().getTime());

                    session.getContract().setTariffOptions(tariffOptionList);
                    session.addLogInfo("Tariff options was changed!");
                    session.addLogInfo(tariffOptionList.toString());

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ServerUtils.closeConnection(con);
        }
    }
}
