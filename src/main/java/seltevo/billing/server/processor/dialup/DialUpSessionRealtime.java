/*
 * Bills one dial-up NAS session in real time. It keeps a running total per service id, filled from
 * NAS byte counters, RADIUS attributes and an external collector, plus derived max and sum totals.
 * Each calculate() charges two things through the contract's tariff tree: the traffic not yet
 * billed, and the time from calculatedStopTime up to getStopTime, taken one clock hour at a time.
 * Charges are capped by the contract balance above its limit and by the limit checker. Each
 * charged piece is written to the session and contract accounts, the hourly login account and the
 * hourly session detail. Zone and tariff-tree changes reported by the tree can start a disconnect,
 * a CoA, an event or a payment. createSession must run first, because every later write is keyed
 * by the log record id it sets.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.common.IpNet;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.contract.bean.PaymentManager;
import seltevo.billing.server.dialup.DetailCompressRules;
import seltevo.billing.server.dialup.bean.DialUpLogin;
import seltevo.billing.server.dialup.bean.DialUpSession;
import seltevo.billing.server.dialup.bean.DialUpSessionUtils;
import seltevo.billing.server.dialup.bean.event.OpenPeriodRequestEvent;
import seltevo.billing.server.dialup.tariff.TariffZoneTariffTreeNode;
import seltevo.billing.server.dialup.traffic.Traffic;
import seltevo.billing.server.processor.LC_LimitChecker;
import seltevo.billing.server.processor.NASSession;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.script.bean.event.PaymentEvent;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.TariffTreeSet;

import java.io.Closeable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpRadiusProcessor;
import ru.seltevo.bgbilling.modules.dialup.radius.event.TariffZoneChangedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Fields used here without being declared, such as contract, login, startTime, logger,
 * logRecordId, mid and the table names, come from the superclass chain.
 */
public final class DialUpSessionRealtime extends DialUpSession implements NASSession
{
    /**
     * Service id used to charge session time; calculateTime passes it as the sid to
     * calculateService.
     */
    private int serviceTime;
    /**
     * Moment up to which time has already been charged. calculateTime moves this calendar forward
     * in place, traffic is priced at this moment, and updateSession writes it as session_stop.
     */
    private java.util.Calendar calculatedStopTime;

    private String nasPort;
    private String acctSessionID;
    /**
     * IPv4 address held as a long; createSession and updateSession write it to the ipaddr column.
     */
    private long ipAddress;
    /**
     * Networks assigned to the session; createSession stores them in the session net table and
     * restoreIpNets reloads them.
     */
    private java.util.Set<IpNet> ipNets = new java.util.HashSet<IpNet>(2);
    /**
     * Traffic definitions for the session. Every traffic method loops over this list, so it must
     * be set through setTrafficConfig before those methods run.
     */
    private java.util.List<seltevo.billing.server.dialup.traffic.Traffic> trafficConfig;
    /**
     * Current total per service id since the session started, keyed by sid; sources 1, 2, 7 and
     * the derived sources overwrite it, while collector values add to it.
     */
    private java.util.Map<Integer, Long> trafficValues = new java.util.HashMap<Integer, Long>(8);

    // общие трафики услуг с начала сессии, актуальные
    private java.util.Map<Integer, Long> calculatedTrafficValues = new java.util.HashMap<Integer, Long>(8);

    /**
     * When true, calculate periods are exact timestamps; otherwise they are whole dates. This
     * decides SQL binding, period comparison and how the month fallback ends.
     */
    private boolean secondCalculatePeriod;

    /**
     * Current calculate period. checkAndSetCalculatePeriod reloads it when a charge time falls
     * outside it, and it is null when it could not be obtained.
     */
    private java.util.Calendar calculatePeriodStart;
    private java.util.Calendar calculatePeriodEnd;
    /**
     * Set through setCloseCalculatePeriod; read only by closeCalculatePeriod after a calculate
     * that could not charge everything.
     */
    private boolean closeCalculatePeriod;
    /**
     * Per-service ranges loaded by initServiceRanges; DialUpSessionUtils.getPart uses them to work
     * out the service share of the period.
     */
    private java.util.Map<Integer, java.util.List<seltevo.billing.server.dialup.bean.DialUpSessionUtils.ServiceRange>> serviceRanges;
    /**
     * Periods with contract status 4 or 3 from the first day of the month, loaded in
     * resetAndInitTreeSet and used for the suspended tariff share.
     */
    private java.util.List<Period> suspendPeriodList;

    /**
     * attr_set from the first tree response in the current calculate that reported a zone change.
     * It is set to null at the start of each calculate and passed to the CoA modify call.
     */
    private java.util.Set<Integer> changedZoneAttributeSets;
    /**
     * Union of attr_set from every tree response during one calculate; a new empty set is made at
     * each calculate start.
     */
    private java.util.Set<Integer> fullCalcAttributeSets;

    /**
     * Id of the tree that last priced a charge. It stays 0 until the first priced charge, and
     * tariffChanged treats 0 as unknown.
     */
    private int tariffTreeId;


    /**
     * Zone per zone-set key. It starts as an immutable empty map and is only ever replaced as a
     * whole by tree responses, never changed in place, so calculate can keep the old reference as
     * a snapshot.
     */
    private java.util.Map<String, TariffZoneTariffTreeNode> dialupTariffZoneMap = Collections.emptyMap();

    public static final int DYN_DNS_OFF = 0;
    public static final int DYN_DNS_LOGIN = 1;
    public static final int DYN_DNS_ENTER_LOGIN = 2;

    private int dynDNSType = DYN_DNS_OFF;

    /**
     * Number of incremental balance additions allowed before updateContractBalance recomputes the
     * balance from the accounts; see the cycle traced there.
     */
    private static final int MAX_BALANCE_ADD = 10;

    /**
     * @return the dynDNSType
     */
    public int getDynDNSType() {
        return dynDNSType;
    }

    /**
     * @param dynDNSType
     *            the dynDNSType to set
     */
    public void setDynDNSType(int dynDNSType) {
        this.dynDNSType = dynDNSType;
    }

    /**
     * Sets the start time to now. A fake session gets a login with id 0 and a contract with id 0
     * titled FAKE, so code that reads getLogin() or contract has objects to work with.
     */
    public DialUpSessionRealtime(boolean isFake, boolean secondCalculatePeriod)
    {
        startTime = new java.util.GregorianCalendar();
        setFakeSession(isFake);
        this.secondCalculatePeriod = secondCalculatePeriod;
        if(isFake) {
            Login login = new DialUpLogin();
            login.setId(0);
            setLogin(login);

            Contract contract = new Contract();
            contract.setID(0);
            contract.setTitle("FAKE");
            setContract(contract);
        }
    }

    public int getServiceTime()
    {
        return serviceTime;
    }

    public void setServiceTime(int serviceTime)
    {
        this.serviceTime = serviceTime;
    }

    @Override
    public String getNasPort()
    {
        return nasPort;
    }

    public void setNasPort(String nasPort)
    {
        this.nasPort = nasPort;
    }

    @Override
    public String getAcctSessionID()
    {
        // An unset id comes back as "UNDEF", so createSession binds a non-null session_id.
        return acctSessionID == null ? "UNDEF" : acctSessionID;
    }

    @Override
    public void setAcctSessionID(String acctSessionID)
    {
        this.acctSessionID = acctSessionID;
    }

    @Override
    public long getIpAddress()
    {
        return ipAddress;
    }

    @Override
    public void setIpAddress(long ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    /**
     * Returns the live calendar, which calculateTime moves forward in place, not a copy.
     */
    public Calendar getCalculatedStopTime()
    {
        return calculatedStopTime;
    }

    public void setCalculatedStopTime(Calendar calculatedStopTime)
    {
        this.calculatedStopTime = calculatedStopTime;
    }

    /**
     * The list is kept as given; later changes the caller makes to it show up in every traffic
     * method.
     */
    public void setTrafficConfig(List<seltevo.billing.server.dialup.traffic.Traffic> trafficConfig)
    {
        this.trafficConfig = trafficConfig;
    }

    /**
     * Закрывать ли расчетный период, когда баланс договора ушел ниже лимита.
     *
     * @param value {@code true} - закрывать расчетный период
     */
    public void setCloseCalculatePeriod(boolean value)
    {
        this.closeCalculatePeriod = value;
    }

    public void addIpNet(IpNet net)
    {
        ipNets.add(net);
    }

    /**
     * Returns the live set, so callers can change the session's networks directly.
     */
    public Set<IpNet> getIpNetSet()
    {
        return ipNets;
    }

    /**
     * Прибавлять дополнительные значения трафиков от внешнего службы сбора трафика
     */
    public void addTrafficCollectorValuebySID(int sid, long value)
    {
        if(logger.isDebugEnabled()) {
            addLogDebug(new StringBuilder("Add collector traffic by SID => ")
                    .append(sid)
                    .append("; add => ")
                    .append(value)
                    .toString());
        }

        // Only the first config entry with source 3 and a matching sid takes the value, and break
        // stops the search. The value adds to the stored total: for example, 1000 plus 500 gives
        // 1500. When no entry matches, nothing is stored.
        for(Traffic traffic:trafficConfig) {
            if(traffic.getTrafficSource() != 3 ||
                    traffic.getServiceID() != sid)
            {
                continue;
            }
            Long currentValue = trafficValues.get(sid);
            if(currentValue != null) {
                currentValue = new Long(currentValue.longValue() + value);
            } else {
                currentValue = new Long(value);
            }

            trafficValues.put(sid, currentValue);
            if(logger.isDebugEnabled()) {
                addLogDebug(new StringBuilder("Current value => ")
                    .append(currentValue)
                    .toString());
            }
            break;
        }
        // Runs even when nothing matched, so max and sum totals that depend on this sid use the
        // new total.
        updateFunctionTraffics();
    }

    /**
     * Установить все значения трафиков от NAS либо проинициализировать их атрибутами RADIUS
     */
    public void updateRadiusTraffics(RadiusPacket packet)
    {
        // Sources 1 and 2 take the session's inbound and outbound byte counters as absolute
        // totals, replacing the stored value rather than adding to it.
        setTrafficValueByType(1, getBytesIn());
        setTrafficValueByType(2, getBytesOut());

        // значения трафика от RADIUS потока
        if(packet != null) {
            // Source 7 values come from RADIUS attributes with the configured vendor and attribute
            // code. Only string values that start with the configured prefix are used, and the
            // text after the prefix plus one separator character is parsed. For example, prefix
            // "X" and value "X=1234" give substring(2), which is "1234".
            for(Traffic traffic:trafficConfig) {
                if(traffic.getTrafficSource() == 7) {
                    List<RadiusAttribute> vendorAttributes = packet.getAttributes(traffic.getRadiusVendorCode(), traffic.getRadiusAttrCode());
                    if(vendorAttributes != null) {
                        for(RadiusAttribute ra:vendorAttributes) {
                            // Each matching attribute is read as a string attribute.
                            RadiusAttribute.RadiusAttributeString attr = (RadiusAttribute.RadiusAttributeString)ra;
                            String val = attr.getValue();
                            String prefix = traffic.getRadiusAttrPrefix();
                            if(val.startsWith(prefix)) {
                                val = val.substring(prefix.length() + 1).trim();
                                long trafficValue = Utils.parseLong(val);
                                // Only positive parsed numbers are stored, so zero or negative
                                // results leave the earlier total as it was. When several
                                // attributes match, the last positive one wins.
                                if(trafficValue > 0) {
                                    trafficValues.put(traffic.getServiceID(), trafficValue);
                                    if(logger.isDebugEnabled()) {
                                        addLogDebug(new StringBuilder("Set traffic from RADIUS sid => ")
                                                .append(traffic.getServiceID())
                                                .append("; value => ")
                                                .append(trafficValue)
                                                .toString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // With no packet, the byte counters above are still applied and the derived totals
            // below are still recomputed.
            addLogError("Trying update RADIUS traffics with null RadiusPacket");
        }

        updateFunctionTraffics();
    }


    /**
     * Установить конкретный трафик
     */
    private void setTrafficValueByType(int sourceType, long value)
    {
        if(logger.isDebugEnabled()) {
            addLogDebug(new StringBuilder("Set traffic by type => ")
                    .append(sourceType)
                    .append("; value => ")
                    .append(value)
                    .toString());
        }

        for(Traffic traffic:trafficConfig) {
            if(traffic.getTrafficSource() == sourceType) {
               trafficValues.put(traffic.getServiceID(), value);
            }
        }
    }



    /**
     * Обновить вычисляемые трафики: максимум / сумма
     */
    private void updateFunctionTraffics()
    {
        // Derived totals are computed in list order from the current trafficValues. A derived
        // entry that reads another derived sid sees that sid's fresh value only if it comes
        // earlier in the list; otherwise it sees the value from the previous update.
        for(Traffic traffic:trafficConfig) {
            if(traffic.getTrafficSource() == 5) {
                // максимум
                Long value1 = trafficValues.get(traffic.getParamSID_1());
                Long value2 = trafficValues.get(traffic.getParamSID_2());
                // Inputs that are missing count as 0; for example, 300 and 500 give 500, and 300
                // with nothing gives 300.
                long max = Math.max((value1 == null ? 0 : value1.longValue()), (value2 == null ? 0 : value2.longValue()));
                trafficValues.put(traffic.getServiceID(), max);
            } else if(traffic.getTrafficSource() == 6) {
                // сумма
                long summ = 0;
                Long value = trafficValues.get(traffic.getParamSID_1());
                if(value != null) {
                    summ += value;
                }

                value = trafficValues.get(traffic.getParamSID_2());
                if(value != null) {
                    summ += value;
                }

                value = trafficValues.get(traffic.getParamSID_3());
                if(value != null) {
                    summ += value;
                }

                value = trafficValues.get(traffic.getParamSID_4());
                if(value != null) {
                    summ += value;
                }

                trafficValues.put(traffic.getServiceID(), summ);
            }
        }
    }

    private String getTrafficServicesString()
    {
        // Builds a comma-separated sid list such as "10,11,12". It is empty when the config list
        // is empty, and restoreTraffics then skips its query.
        StringBuffer trafficServices = new StringBuffer();
        for(Traffic traffic:trafficConfig) {
            int sid = traffic.getServiceID();
            if(trafficServices.length() != 0) {
                trafficServices.append(",");
            }
            trafficServices.append(sid);
        }
        return trafficServices.toString();
    }

    public void restoreTraffics(Connection con)
    {
        String trafficServices = getTrafficServicesString();
        // Reloads the totals this session has already written to the detail table and puts the
        // same numbers in both maps. The next calculate then charges only traffic that arrives
        // after the restore. It needs the log record id and is skipped when the table does not
        // exist.
        if(ServerUtils.tableExists(con, sessionDetailTableName) && trafficServices.length() > 0) {
            try {
                StringBuffer query = new StringBuffer("SELECT sid, SUM(amount) FROM ");
                query.append(sessionDetailTableName);
                query.append(" WHERE session_id=? AND sid IN ( ");
                query.append(trafficServices);
                query.append(" ) GROUP BY sid");
                PreparedStatement ps = con.prepareStatement(query.toString());
                ps.setInt(1, getLogRecordId());
                ResultSet rs = ps.executeQuery();
                while(rs.next()) {
                    calculatedTrafficValues.put(new Integer(rs.getInt(1)), new Long(rs.getLong(2)));
                    trafficValues.put(new Integer(rs.getInt(1)), new Long(rs.getLong(2)));
                }
                ps.close();
            } catch(Exception ex) {
                // Errors are only printed; the maps keep whatever rows were read before the
                // failure.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Charges the outstanding traffic and time once. It returns true only when every traffic gap
     * and all time up to getStopTime were charged in full. Then it adds the combined cost to the
     * contract balance and the session row. The connection argument is what gets closed or
     * modified when a zone or tariff change asks for it.
     */
    public boolean calculate(RadiusSetup setup, Closeable connection, Connection con, LC_LimitChecker limitChecker, boolean useLimits)
    {
        if(logger.isDebugEnabled()) {
            addLogDebug(new StringBuilder("DialUpSessionRealtime recalculating useLimits => ")
                .append(useLimits)
                .append("; hasLimitChecker => ")
                .append(limitChecker != null)
                .toString());
        }
        assert contract != null;

        // Both sets describe this call only. The zone threads started below read
        // changedZoneAttributeSets when they run, not a copy taken here.
        changedZoneAttributeSets = null;
        fullCalcAttributeSets = new HashSet<Integer>();

        // When calculatedStopTime is already after getStopTime, the else branch runs instead: time
        // is charged before traffic, the balance rest is 0, and zones and trees are not checked.
        CalculateTrafficResult trafCalc;
        CalculateTimeResult timeCalc;

        // полный расчет, только если рассчитанное время не позже времени окончания
        if(!calculatedStopTime.after(getStopTime())) {

            // сохраняем текущие данные
            final Map<String, TariffZoneTariffTreeNode> oldDialupTariffZoneMap = this.dialupTariffZoneMap;
            // Keeps the tree id from before charging, because calculateService overwrites the
            // field with the tree that priced this round.
            int tariffTreeId = this.tariffTreeId;
            // Stays true unless traffic charging alone already changed a zone. A zone change is
            // then treated as caused by time and scheduled at the start of an hour, rather than
            // now.
            boolean zoneChangedByTime = true;

            // остаток средств сверх лимита
            float balanceRest = new BalanceUtils(con).getBalance(startTime.getTime(), contract).subtract(contract.getBalanceLimit()).floatValue();
            // The balance rest is the balance at session start minus the contract's balance limit;
            // for example, balance 100 with limit 20 leaves 80. Traffic is charged first against
            // that amount.
            trafCalc = calculateTraffic(con, limitChecker, useLimits, balanceRest);
            // Compares the zones right after traffic charging, before time is charged, to tell a
            // change caused by traffic from one caused by time.
            for (TariffZoneTariffTreeNode oldDialupTariffZone : oldDialupTariffZoneMap.values()) {
                if(zoneChanged(oldDialupTariffZone, dialupTariffZoneMap.get(oldDialupTariffZone.getZoneSet()))) {
                    zoneChangedByTime = false;
                    break;
                }
            }
            // The time charge gets what traffic left; for example, 80 minus 5.5 leaves 74.5.
            balanceRest -= trafCalc.takedMoney;
            timeCalc = calculateTime(con, limitChecker, useLimits, balanceRest);
            balanceRest -= timeCalc.takedMoney;

            // Only zone sets that were in the old map are checked. Both sides must be present, so
            // a first calculate that starts from the empty map finds no change.
            for (TariffZoneTariffTreeNode oldDialupTariffZone : oldDialupTariffZoneMap.values()) {
                final TariffZoneTariffTreeNode newDialupTariffZone;
                if(zoneChanged(oldDialupTariffZone, newDialupTariffZone = dialupTariffZoneMap.get(oldDialupTariffZone.getZoneSet()))) {
                    addLogInfo(new StringBuilder("Changed tariff zone from ")
                            .append(oldDialupTariffZone)
                            .append(" to ")
                            .append(newDialupTariffZone)
                            .toString());

                    // определяем время события
                    java.util.Calendar startZoneDo = null;
                    // A change caused by time is dated at the start of the hour of
                    // calculatedStopTime, with milliseconds kept; for example, a charge that
                    // reached 15:02:10 gives 15:00:00. Such a moment is usually already past, so
                    // the thread acts at once.
                    if(zoneChangedByTime) {
                        startZoneDo = (java.util.Calendar)calculatedStopTime.clone();
                        startZoneDo.set(java.util.Calendar.MINUTE, 0);
                        startZoneDo.set(java.util.Calendar.SECOND, 0);
                    } else {
                        // A change caused by traffic is dated at the current wall clock time.
                        startZoneDo = new GregorianCalendar();
                    }

                    // Copies into final locals so the anonymous thread can capture them.
                    final long startZoneDoTime = startZoneDo.getTimeInMillis();
                    final TariffZoneTariffTreeNode newZone = newDialupTariffZone;

                    // создаем поток
                    new Thread() {
                        // Each changed zone set gets its own thread, which runs apart from
                        // calculate and its connection; an exception is logged and ends only this
                        // thread.
                        @Override
                        public void run() {
                            try {

                                addLogInfo(new StringBuilder("Change zone do: ")
                                        .append(TimeUtils.format(new Date(startZoneDoTime), "dd.MM.yyyy HH:mm:ss"))
                                            .toString());

                                // ждем пока не наступит время изменения
                                while(System.currentTimeMillis()<startZoneDoTime) {
                                    // Checks every 100 ms until the scheduled moment; a moment
                                    // already in the past ends the wait at once.
                                    sleep(100);
                                }

                                // Reads the session's contract when the thread runs.
                                final Contract contract = DialUpSessionRealtime.this.contract;
                                // Disconnect, CoA and the zone event happen only when limits are
                                // in use; the payment below does not depend on this flag.
                                if(useLimits) {
                                    // A disconnect takes precedence over a CoA, but the zone event
                                    // below is still requested after a disconnect.
                                    if(newZone.needDisconnect())    {
                                        addLogInfo("Setting to disconnect by new zone");
                                        connection.close();
                                    } else if(newZone.needCoA()) {
                                        // производить изменения
                                        addLogInfo("Need CoA request");
                                        ((DialUpNasConnection) connection).modify(changedZoneAttributeSets);
                                    }

                                    // The event is requested only when the new zone names one.
                                    if(Utils.notBlankString(newZone.getEventName())) {
                                        addLogInfo(new StringBuilder("Call event: ")
                                                .append(newZone.getEventName()).toString());

                                        // запускаем событие обработки изменения EVENT
                                        TariffZoneChangedEvent event = new TariffZoneChangedEvent(setup.getModuleId(),
                                                ((DialUpNasConnection)connection), newZone.getEventName());

                                        EventProcessor.getInstance().request(event);
                                    }
                                }

                                // The payment uses its own pooled connection, closed in finally.
                                // It records a payment dated now with the zone's type and sum,
                                // queues a PaymentEvent, and recomputes the contract balance.
                                if(newZone.isAddPayment()) {
                                    Connection con = setup.getDBConnectionFromPool();
                                    try {

                                        Date now = new Date();
                                        Payment payment = new Payment();
                                        payment.setDate(now);
                                        payment.setPaymentTypeID(newZone.getPaymentType());
                                        payment.setSumma(new BigDecimal(newZone.getPaymentSum()));
                                        payment.setContractID(contract.getID());
                                        new PaymentManager(con).updatePayment(payment);

                                        seltevo.billing.server.script.bean.event.EventProcessor.getProcessor().addEvent(
                                                new PaymentEvent(0, payment));

                                        // обновляем баланс
                                        BalanceUtils balanceUtils = new BalanceUtils(con);
                                        // Recomputes the balance as of now so that the new payment
                                        // counts toward it.
                                        balanceUtils.updateBalance(now, contract.getID());

                                        addLogInfo("Add payment by new zone");

                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        ServerUtils.closeConnection(con);
                                    }
                                }
                            } catch(Exception e) {
                                addLogError(new StringBuilder("Error on change zone do ")
                                        .append(e.getMessage()).toString());
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }

            // Compares the tree id from before charging with the one calculateService just stored;
            // a change from or to 0 does not count.
            if(tariffChanged(tariffTreeId)) {
                try {
                    addLogInfo(new StringBuilder("Tariff tree was changed from ")
                            .append(tariffTreeId)
                            .append(" to ")
                            .append(this.tariffTreeId)
                            .toString());

                    // если параметр не задан (0) - разрываем сессию
                    boolean breakOnTariffChange = setup.getInt("no.session.break.on.tariff.change", 0) == 0;

                    // The session is broken when the setting is missing or 0; any other value
                    // keeps it open.
                    if(breakOnTariffChange) {
                        addLogInfo("Setting to disconnect by tariff tree change");
                        connection.close();
                    }
                } catch(Exception e) {
                    // Errors from reading the setting or closing the connection are logged and do
                    // not stop the calculation.
                    addLogError(e.getMessage());
                }
            }
        } else {
            // Both parts get a zero balance rest here, so with limits in use calculateService
            // charges nothing.
            timeCalc = calculateTime(con, limitChecker, useLimits, 0F);
            trafCalc = calculateTraffic(con, limitChecker, useLimits, 0F);
        }

        // Delayed session logging is used only when both the traffic and the time result ask for
        // it.
        boolean result = trafCalc.status && timeCalc.status;
        boolean logSessionDelayedUpdate = trafCalc.logSessionDelayedUpdate && timeCalc.logSessionDelayedUpdate;

        // закрываем расчетный период
        if(!result) {
            // A calculation that could not charge everything may close the calculate period, if
            // closing is enabled and the balance is below the limit.
            closeCalculatePeriod(con, calculatedStopTime);
        }

        if(logger.isDebugEnabled()) {
            addLogDebug(new StringBuilder("DialUpSessionRealtime recalculate result => ")
                    .append(result).toString());
        }

        // The combined cost of both parts is used for the balance update and the session_cost
        // increment.
        float fullTakedMoney = trafCalc.takedMoney + timeCalc.takedMoney;

        // обновляем баланс
        updateContractBalance(con, fullTakedMoney);

        // обновим сессию
        updateSession(con, fullTakedMoney, logSessionDelayedUpdate && useLimits);

        // A false result means part of the traffic or time is still unbilled; the next calculate
        // tries that remainder again.
        return result;
    }

    /**
     * A missing zone on either side counts as no change; otherwise the zones are compared with
     * equals.
     */
    private boolean zoneChanged(TariffZoneTariffTreeNode oldDialupTariffZone, TariffZoneTariffTreeNode dialupTariffZone) {
        if(dialupTariffZone != null &&
                oldDialupTariffZone != null &&
                    !oldDialupTariffZone.getZone().equals(dialupTariffZone.getZone())) {
            return true;
        }
        return false;
    }

    /**
     * 0 on either side means no tree is known yet; for example, 0 to 5 is no change, while 5 to 7
     * is a change.
     */
    private boolean tariffChanged(int tariffTreeId)
    {
        if(this.tariffTreeId != 0 && tariffTreeId != 0 &&
                this.tariffTreeId != tariffTreeId)
        {
            return true;
        }
        return false;
    }

    /**
     * Shortens the stored period when the balance at the given time is below the limit. The row is
     * found by its exact current start and end, and its end is set to the day before the given
     * time; for example, a time on the 15th gives an end on the 14th. The in-memory period fields
     * keep their old values.
     */
    private void closeCalculatePeriod(Connection con, Calendar time)
    {
        if(closeCalculatePeriod) {
            BigDecimal balance = new BalanceUtils(con).getBalance(time.getTime(), contract);
            BigDecimal limit = contract.getBalanceLimit();
            if(balance.compareTo(limit) < 0) {
                addLogInfo("Closing calculate period..");
                try {
                    Calendar beforeEnd = (Calendar)time.clone();
                    // Steps back one day, so the period ends on the day before the moment the
                    // balance ran out.
                    beforeEnd.add(Calendar.DAY_OF_YEAR, -1);
                    String query = new StringBuilder("UPDATE calculate_period_")
                        .append(getMid())
                        .append(" SET end=? WHERE cid=? AND start=? AND end=?")
                        .toString();

                    PreparedStatement ps = con.prepareStatement(query);
                    ps.setDate(1, TimeUtils.convertCalendarToSqlDate(beforeEnd));
                    ps.setInt(2, contract.getID());
                    ps.setDate(3, TimeUtils.convertCalendarToSqlDate(calculatePeriodStart));
                    ps.setDate(4, TimeUtils.convertCalendarToSqlDate(calculatePeriodEnd));
                    ps.executeUpdate();
                    ps.close();
                } catch(Exception e) {
                    // SQL errors are only printed; the calculate result is not changed.
                    e.printStackTrace();
                }
            }
        } else {
            addLogInfo("No close calculate period..");
        }
    }

    /**
     * Charges the seconds from calculatedStopTime to getStopTime in pieces that never cross an
     * hour boundary, so each piece is priced at a single hour. For example, 13:50:00 to 14:20:00
     * is 1800 s: first min(600, 1800) = 600 up to 14:00, then min(3600, 1200) = 1200, which leaves
     * 0.
     */
    private CalculateTimeResult calculateTime(Connection con, LC_LimitChecker limitChecker, boolean useLimits, float balanceRest)
    {
        CalculateTimeResult result = new CalculateTimeResult();
        // Whole seconds only; a part of a second is dropped.
        int d_sec = (int)((getStopTime().getTime().getTime()-calculatedStopTime.getTime().getTime())/1000);

        if(logger.isDebugEnabled()) {
            addLogDebug(new StringBuilder("calculatedStopTime => ")
                    .append(TimeUtils.format(calculatedStopTime,"HH:mm:ss"))
                    .append("; needStopTime => ")
                    .append(TimeUtils.format(getStopTime(),"HH:mm:ss"))
                    .toString());

            addLogDebug(new StringBuilder("delta => ")
                    .append(d_sec)
                    .toString());
        }

        int s = 0;
        do {
            // определяем конец текущего часа
            Calendar endOfHour = (Calendar)calculatedStopTime.clone();
            // Adds an hour, then clears minutes and seconds, giving the next full hour; for
            // example, 13:50:20 gives 14:00:00 (580 s), and exactly 14:00:00 gives 15:00:00 (3600
            // s).
            endOfHour.add(Calendar.HOUR_OF_DAY, 1);
            endOfHour.clear(Calendar.SECOND);
            endOfHour.clear(Calendar.MINUTE);

            int secToHourEnd = (int)((endOfHour.getTime().getTime()-calculatedStopTime.getTime().getTime())/1000);
            int sec = Math.min(secToHourEnd, d_sec);

            CalculateResult timeResult = calculateService(con, getCalculatedStopTime(), getServiceTime(),
                                                            sec, limitChecker, useLimits, balanceRest);

            // The seconds actually charged can be fewer than asked for when balance or limits cut
            // the charge. A value of 0 ends the loop, so the charge is not retried at the same
            // moment.
            s = (int)timeResult.takedService;
            d_sec -= s;
            // Moves the charged-up-to moment forward only by what was charged, so uncharged
            // seconds stay outstanding.
            calculatedStopTime.add(Calendar.SECOND, s);
            result.takedMoney += timeResult.takedMoney;
            result.takedService += s;
            result.logSessionDelayedUpdate = result.logSessionDelayedUpdate && timeResult.logSessionDelayedUpdate;

            if(logger.isDebugEnabled()) {
                addLogDebug(new StringBuilder("takedTime [ cost ] => ")
                                .append(timeResult.takedService)
                                .append(" [ ")
                                .append(timeResult.takedMoney)
                                .append(" ] ")
                                .toString());

                addLogDebug(new StringBuilder("d_sec => ")
                                .append(d_sec)
                                .append("; calculatedStopTime => ")
                                .append(TimeUtils.format(calculatedStopTime,"HH:mm:ss"))
                                .toString());
            }
        } while (s != 0 && d_sec != 0);

        // Success means the whole gap was charged; otherwise calculatedStopTime stays before the
        // stop time for the next calculate.
        result.status = d_sec == 0;

        return result;
    }

    /**
     - если появились изменения по трафику - рассчитываем стоимость(на время сессии) и добавляем
     */
    private CalculateTrafficResult calculateTraffic(Connection con, LC_LimitChecker limitChecker, boolean useLimits, float balanceRest)
    {
        // The status starts true and is ANDed for each service, so one service that is not fully
        // charged makes the whole traffic result false.
        CalculateTrafficResult result = new CalculateTrafficResult();
        result.status = true;
        addLogDebug("Calculate traffics..");
        for(Traffic traffic:trafficConfig) {

            // A sid missing from either map counts as 0.
            Long calculatedValue = calculatedTrafficValues.get(traffic.getServiceID());
            if(calculatedValue == null) {
                calculatedValue = new Long(0);
            }

            Long currentValue = trafficValues.get(traffic.getServiceID());
            if(currentValue == null) {
                currentValue = new Long(0);
            }

            if(logger.isDebugEnabled()) {
                addLogDebug(new StringBuilder("traffic SID => ")
                                .append(traffic.getServiceID())
                                .append("; value [ calculated ] => ")
                                .append(currentValue.longValue())
                                .append(" [ ")
                                .append(calculatedValue.longValue())
                                .append(" ] ")
                                .toString());
            }


            // The unbilled part; for example, current 5000 and calculated 3000 give 2000. A delta
            // of 0 returns at once from calculateService with nothing charged, and 0 == 0 keeps
            // the status true.
            long delta = currentValue.longValue() - calculatedValue.longValue();
            if(logger.isDebugEnabled()) {
                addLogDebug(new StringBuilder("traffic delta => ")
                                .append(delta)
                                .toString());
            }

            // получаем стоимость
            CalculateResult cr = calculateService(con, calculatedStopTime, traffic.getServiceID(), delta, limitChecker, useLimits, balanceRest);
            if(logger.isDebugEnabled()) {
                addLogDebug(new StringBuilder("calculated [ cost ] => ")
                                .append(cr.takedService)
                                .append(" [ ")
                                .append(cr.takedMoney)
                                .append(" ]")
                                .toString());
            }
            // When less than the delta was charged, the status becomes false; for example, delta
            // 2000 with 1200 charged.
            result.status = result.status && (delta == cr.takedService);
            if(logger.isDebugEnabled()) {
                addLogDebug(new StringBuilder("status => ")
                    .append(result.status)
                    .toString());
            }
            result.takedMoney += cr.takedMoney;
            result.logSessionDelayedUpdate = result.logSessionDelayedUpdate && cr.logSessionDelayedUpdate;

            // учитываем рассчитанный объем
            calculatedValue += cr.takedService;
            // Only the charged amount is added; in the example above calculated becomes 4200, and
            // the other 800 stays in the gap for the next calculate.
            calculatedTrafficValues.put(traffic.getServiceID(), calculatedValue);
        }
        return result;
    }


    /**
     * Prices one amount of one service at the given moment through the tariff tree. Limits can cut
     * the amount, and the result is written to accounts, login account, detail and limit counters.
     * Without a tree entry, a calculate period or enough balance, it returns 0 service and 0
     * money. An empty result is returned only for a null time.
     */
    private CalculateResult calculateService(Connection con,
                                             java.util.Calendar time,
                                             int sid, long needAmount, LC_LimitChecker limitChecker, boolean useLimits, float balanceRest)
    {
        Map<String, TariffZoneTariffTreeNode> oldDialupTariffZoneMap = this.dialupTariffZoneMap;
        CalculateResult result = new CalculateResult();
        // A null time returns an empty result before any account is touched.
        if(time == null) {
            return result;
        }

        // реальное время, до обнуления минут и секунд
        java.util.Calendar realTime = (java.util.Calendar)time.clone();

        // The tree, login account and detail use the time truncated to the hour; the untruncated
        // copy is used to look up the calculate period.
        time = (java.util.Calendar)time.clone();
        TimeUtils.clear_MIN_MIL_SEC(time);
        if(logger.isDebugEnabled()) {
            addLogDebug(new StringBuilder("DialUpSessionRealtime calculateService time => ")
                .append(TimeUtils.format(time, "HH:mm:ss"))
                .append("; serviceID => ")
                .append(sid)
                .append("; needAmount => ")
                .append(needAmount)
                .append("; useLimits => ")
                .append(useLimits)
                .toString());
        }
        try {
            Contract contract = getContract();
            if(logger.isDebugEnabled()) {
                addLogDebug(contract.toString());
            }

            // Nothing to price; this returns before the period lookup and before any account
            // writes.
            if(needAmount == 0) {
               addLogDebug("Need amount is 0 - return");
               return result;
            }

            // Reloads the period when it is unset or the real time falls outside it.
            checkAndSetCalculatePeriod(con, realTime);
            // The period could not be found or set up, so nothing is charged.
            if(calculatePeriodEnd == null) {
                    addLogError("Calculate period set error!");
                    return result;
            }

            float balance_sum = balanceRest;
            if(logger.isDebugEnabled()) {
                addLogDebug(new StringBuilder("balance => ")
                    .append(balance_sum)
                    .toString());
            }
            // если в дебете и расчет будет производиться от остатка средств
            if(useLimits) {
                // With limits in use, a negative balance rest charges nothing; for example, -3
                // returns 0 service.
                if(balance_sum<0) {
                    if(logger.isDebugEnabled()) {
                        addLogDebug("Contract in DEBET and balance rest < 0, return 0 amount..");
                    }
                    return result;
                }
            }

            if(calculatePeriodEnd == null) {
               if (logger.isDebugEnabled()) {
                   addLogError("calculatePeriodEnd is NULL!");
               }
               return result;
            }

            TariffTreeSet.TariffSetEntry tse = getContract().getTts().getTreeEntry(time);
            // Without a tree entry for this hour the result stays 0, and each zero-skipping
            // account update below writes nothing.
            if(tse != null) {
                // Records which tree priced this charge; calculate compares it with its earlier
                // snapshot.
                tariffTreeId = tse.getTree().getTreeId();
                // ищем часть дней(месяца) в который действует коректировка
                float servicePart = DialUpSessionUtils.getPart(calculatePeriodStart, calculatePeriodEnd, sid, serviceRanges);
                // смотрим какая часть периода до/после
                float tariffPart = tse.getPartOnPeriod(calculatePeriodStart, calculatePeriodEnd);
                float tariffPartSuspended = tse.getPartOnPeriod(calculatePeriodStart, calculatePeriodEnd, suspendPeriodList);
                int level = LevelManager.getLevel(getContract().getID());

                // готовим запрос к дереву тарификации
                TariffRequest req = new TariffRequest();
                req.setRequestParam("action", "calculate");
                req.setRequestParam("cid", contract.getID());
                req.setRequestParam("time", time);
                // time_real is the wall clock, unlike time, which is the charged hour.
                req.setRequestParam("time_real", new GregorianCalendar());
                req.setRequestParam("month_time", startTime);
                req.setRequestParam("sid", sid);
                req.setRequestParam("amount", needAmount);
                req.setRequestParam("period_end", calculatePeriodEnd);
                req.setRequestParam("part_service", servicePart);
                req.setRequestParam("part_tariff", tariffPart);
                req.setRequestParam("part_tariff_suspended", tariffPartSuspended);
                req.setRequestParam("tariffOptions", contract.getTariffOptions());
                req.setRequestParam("level", level);

                // The tree is sent the balance only when limits apply, so it can cap the priced
                // amount itself.
                if(useLimits) {
                    // передаем остаток на лицевом счете
                    req.setRequestParam("balance", new Float(balance_sum));
                }

                // процесс
                tse.getTree().processRequest(req);

                // удалось получить данные
                if(req.wasAccepted()) {
                    /*
                    Тут 2 варианта:
                    1. Дерево вернуло стоимость и остаток объема - берем их как есть.
                    2. Дерево вернуло цену и делитель - считаем объем и стоимость сами.
                    */
                    Float costAmount = (Float)req.getResponseParam("costAmount");

                    Float dividend = (Float)req.getResponseParam("cost");
                    Long divisor = (Long)req.getResponseParam("divisor");

                    // Only whether these keys are present matters; their values are not read.
                    result.sessionDetailDelayedUpdate = req.getResponseParam("session_detail.delayed.update") != null;
                    result.logSessionDelayedUpdate = req.getResponseParam("log_session.delayed.update") != null;

                    // The amount parameter is read back from the request after processing and used
                    // as the part the tree left unpriced.
                    Long amountRest = (Long)req.getRequestParam("amount");

                    // 1
                    if(costAmount != null && amountRest != null) {
                        if(logger.isDebugEnabled()) {
                            addLogDebug(new StringBuilder("costAmount => ").append(costAmount.toString()).toString());
                            addLogDebug(new StringBuilder("amountRest => ").append(amountRest.toString()).toString());
                        }
                        // расчитанная стоимость
                        result.takedService = useLimits ? needAmount - amountRest : needAmount;
                        result.takedMoney = costAmount;

                    } else if(dividend != null && divisor != null) {
                        // 2
                        Float tariff = (dividend >= 0 && divisor > 0) ? new Float(dividend / divisor) : null;

                        if(logger.isDebugEnabled()) {
                            addLogDebug(new StringBuilder("tariff => ")
                                    .append(tariff != null ? tariff.toString() : "NULL")
                                    .toString());
                        }

                        // Caps the amount at what the balance buys; for example, balance 10 at 0.5
                        // per unit gives 20. A zero price keeps the full requested amount.
                        long maxAmount = needAmount;
                        if(tariff == null) {
                            maxAmount = 0;
                        } else if(tariff != 0) {
                            maxAmount = (long)(balance_sum / tariff);
                        }

                        if(maxAmount < 0) { maxAmount = 0; }

                        if(logger.isDebugEnabled()) {
                            addLogDebug(new StringBuilder("maxAmount => ")
                                    .append(maxAmount)
                                    .toString());
                        }

                        result.takedMoney = 0F;
                        if(tariff != null) {
                            // Without limits the whole amount is charged; with limits the smaller
                            // of cap and request is used. Money is units times price; for example,
                            // 20 units at 0.5 give 10.
                            result.takedService = useLimits ? Math.min(maxAmount, needAmount) : needAmount;
                            result.takedMoney = result.takedService * (tariff == null ? 0F : tariff.floatValue());
                        }
                    }

                    // проверяем ограничения
                    if(useLimits && limitChecker != null && result.takedService != 0 ) {
                        if(logger.isDebugEnabled()) {
                            addLogDebug(new StringBuilder("Use limiting takedService => ")
                                .append(result.takedService)
                                .append("; takedMoney => ")
                                .append(result.takedMoney)
                                .toString());
                        }

                        Float money = new Float(result.takedMoney);
                        Long service = new Long(result.takedService);
                        // цена за единицу услуги
                        float tariff = result.takedMoney / result.takedService;
                        if(logger.isDebugEnabled()) {
                            addLogDebug(new StringBuilder("Using tariff ").append(tariff).toString());
                        }
                        Vector<Object> limits = limitChecker.limitServiceAndMoney(getLogin().getId(), sid, service, money, time, tariff);
                        service = (Long)limits.get(0);
                        money = (Float)limits.get(1);

                        if(service != null) {
                            result.takedService = service.longValue();
                        }

                        if(money != null) {
                            result.takedMoney = money.floatValue();
                        }

                        if(logger.isDebugEnabled()) {
                            addLogDebug(new StringBuilder("after Limiting serviceAmount => ")
                                .append(result.takedService)
                                .append("; summa => ")
                                .append(result.takedMoney)
                                .toString());
                        }
                    }

                    Map<String, TariffZoneTariffTreeNode> dialupTariffZoneMap =
                        (Map<String, TariffZoneTariffTreeNode>) req.getResponseParam("dialupTariffZoneMap");

                        // A response with zones replaces the whole map. The attr_set of the first
                        // response in which a zone set's zone differs is kept for the CoA.
                        if (dialupTariffZoneMap != null) {
                            boolean dialupTariffZoneChanged = false;
                            for (TariffZoneTariffTreeNode zone : dialupTariffZoneMap.values()) {
                                addLogInfo(new StringBuilder("Taking zone ").append(zone.getZone()).append(" from response on calculate sid=").append(sid).toString());

                                if(!dialupTariffZoneChanged && zoneChanged(zone, this.dialupTariffZoneMap.get(zone.getZoneSet()))) {
                                    changedZoneAttributeSets = (Set<Integer>) req.getResponseParam("attr_set");
                                    dialupTariffZoneChanged = true;
                                }
                            }
                            this.dialupTariffZoneMap = dialupTariffZoneMap;
                        }

                        // Every attr_set seen during this calculate is added to the per-call
                        // union.
                        Set<Integer> attrSets = (Set<Integer>)req.getResponseParam("attr_set");
                        if(attrSets != null) {
                            fullCalcAttributeSets.addAll(attrSets);
                        }

                    // отправляем инициализацию на рассчитанный объем
                    if(costAmount != null && amountRest != null) {

                        // Only for variant 1, this sends the amount finally charged, after limits,
                        // back to the tree with action init.
                        req = new TariffRequest();
                        req.setRequestParam("action", "init");
                        req.setRequestParam("cid", new Integer(contract.getID()));
                        req.setRequestParam("time", time);
                        req.setRequestParam("month_time", startTime);
                        req.setRequestParam("sid", new Integer(sid));
                        req.setRequestParam("period_end", calculatePeriodEnd);
                        req.setRequestParam("amount", new Long(result.takedService));
                        req.setRequestParam("part_service", servicePart);
                        req.setRequestParam("part_tariff", tariffPart);
                        req.setRequestParam("part_tariff_suspended", tariffPartSuspended);
                        req.setRequestParam("tariffOptions", contract.getTariffOptions());
                        req.setRequestParam("level", level);

                        tse.getTree().processRequest(req);
                        addLogDebug("Send action=init request ot tarifff tree..");
                    }
                } else {
                    // A rejected request charges nothing, but the account steps below still run
                    // with zero values.
                    addLogError(new StringBuilder("Request wasn't accepted: ")
                            .append(req.toString())
                            .toString());
               }
            }

            // отсекаем сумму до 5 знаков после запятой
            result.takedMoney = (int)(result.takedMoney * 100000.0) / 100000F;

            // Money was just cut, not rounded, to five decimals: the int cast truncates toward
            // zero, so 0.1234567 becomes 0.12345.
            if(logger.isDebugEnabled()) {
               addLogDebug(new StringBuilder("takedService => ")
                       .append(result.takedService)
                       .append("; takedMoney => ")
                       .append(result.takedMoney)
                       .toString());
            }

            // обновляем счета сессии и договора по расчитанной услуге
            updateSessionAndContractAccounts(con, sid, result.takedMoney);

            // обновляем полный отчет по счетам -- если используется учет счетов
            if(limitChecker != null && limitChecker.hasConditions(getLogin().getId())) {
                // The hourly login account is written only when the limit checker has conditions
                // for this login.
                updateLoginAccount(con, time, sid, result.takedService, result.takedMoney);
            }

            // обновляем отчеты
            updateSessionDetail(con, time, sid, result.takedService, result.sessionDetailDelayedUpdate && useLimits);

            // Takes the charged amount and money off the limit and package counters.
            if(limitChecker != null) {
                // обновляем счетчики пакетов услуг
                limitChecker.substFromLimits(getLogin().getId(), sid, time, result.takedService, result.takedMoney);
            }
        } catch(Exception ex) {
            // An exception is printed and the result as it stood is returned, so earlier writes
            // may already be done.
            ex.printStackTrace();
        }

        return result;
    }


    /**
     * Inserts the session log row with start and stop both at startTime and zero time and cost. It
     * then takes the generated id as the log record id, and finally stores one net row per IP
     * network. Errors are printed and the id may stay unset.
     */
    public void createSession(Connection con)
    {
        String query = null;
        try
        {
            query = new StringBuilder("INSERT INTO ")
                .append(logSessionTableName)
                .append(" ( lid, nas_id, nas_port, session_id, session_start, session_stop, ")
                .append("session_time, session_cost, from_number, to_number, lr, ipaddr,")
                .append("login_name, sid_time, fake ) VALUES ")
                .append("( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )")
                .toString();


            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, getLogin().getId());
            ps.setInt(2, getNasID());
            ps.setString(3, getNasPort());
            ps.setString(4, getAcctSessionID());
            ps.setTimestamp(5, new Timestamp(getStartTime().getTime().getTime()));
            ps.setTimestamp(6, new Timestamp(getStartTime().getTime().getTime()));
            // Time and cost start at zero; updateSession increases them on each calculate.
            ps.setInt(7, 0);
            ps.setFloat(8, 0F);
            ps.setString(9, getFromNumber() == null ? "UNDEF" : getFromNumber());
            ps.setString(10, getToNumber() == null ? "UNDEF" : getToNumber());
            // lr links the row to the request log record.
            ps.setInt(11, getRequestLogRecordId());
            ps.setLong(12, getIpAddress());
            ps.setString(13, getLoginName());
            ps.setInt(14, getServiceTime());
            ps.setInt(15, isFakeSession() ? 1 : 0);
            // The generated id is read right after this insert on the same connection, before any
            // other insert, so it belongs to this row.
            ps.executeUpdate();
            // идентификатор сессии
            setLogRecordId(ServerUtils.lastInsertId(con));
            ps.close();

            // One prepared statement is reused for every network, with only net and mask changed
            // each time.
            if(ipNets.size() > 0) {
                query = new StringBuilder("INSERT INTO ")
                    .append(sessionNetTableName)
                    .append(" (session_id, net, mask) VALUES (?, ?, ?) ")
                    .toString();

                ps = con.prepareStatement(query);
                ps.setInt(1, getLogRecordId());

                for(IpNet net:ipNets) {
                    ps.setLong(2, net.net);
                    ps.setLong(3, net.mask);
                    ps.executeUpdate();
                }
                ps.close();
            }
            return;
        }
        catch(Exception ex) {ex.printStackTrace();}
    }



    /**
     * обновление баланса договора дополнительных данных
     * @param sid - услуга
     * @param summa - сумма
     */
    protected void updateSessionAndContractAccounts(Connection con, int sid, float summa)
    {
        String query = null;

        // если сумма нулевая, смысла в апдейте нет
        if (summa == 0)  return;

        // A negative id, missing connection, contract or start time, or negative sid ends the
        // update with a message on stderr.
        if(logRecordId < 0 || con == null || sid < 0 || contract == null || contract.getID() < 0 || startTime == null) {
            System.err.println("Error params seltevo.billing.server.call.bean.Session::updateBalanceAndAccounts()");
            return;
        }

        try
        {
            if(logger.isDebugEnabled()) {
                addLogDebug(new StringBuilder("Session updateBalanceAndAccounts sid => ").append(sid).append("; summa => ").append(summa).toString());
            }

            BalanceUtils balanceUtils = new BalanceUtils(con);
            // The contract account entry is dated at session start, not at the hour being charged.
            balanceUtils.addContractAccount(contract.getID(), startTime.getTime(), sid, summa);

            // s_session_account
            query = new StringBuilder("UPDATE ")
                .append(sessionAccountTableName)
                .append(" SET summa=summa+? WHERE sid=? AND session_id=? ")
                .toString();

            // Update first, then insert: 0 affected rows means this sid has no account row in this
            // session yet.
            PreparedStatement psUpdateSessionAccount = con.prepareStatement(query);
            psUpdateSessionAccount.setFloat(1, summa);
            psUpdateSessionAccount.setInt(2, sid);
            psUpdateSessionAccount.setInt(3, logRecordId);

            if(psUpdateSessionAccount.executeUpdate()==0)
            {
                if(logger.isDebugEnabled()) { addLogDebug(new StringBuilder("inserting new record in ").append(sessionAccountTableName).toString()); }

                query = new StringBuilder("INSERT INTO ")
                    .append(sessionAccountTableName)
                    .append(" (sid, summa, cid, session_id) ")
                    .append(" VALUES(?, ?, ?, ?)")
                    .toString();

                PreparedStatement psInsertSessionAccount = con.prepareStatement(query);
                psInsertSessionAccount.setInt(1, sid);
                psInsertSessionAccount.setFloat(2, summa);
                psInsertSessionAccount.setInt(3, contract.getID());
                psInsertSessionAccount.setInt(4, logRecordId);
                psInsertSessionAccount.executeUpdate();
                psInsertSessionAccount.close();
            }
            psUpdateSessionAccount.close();
        } catch(Exception ex) { ex.printStackTrace();}
    }

    /**
     * Обновление почасового счета логина по услуге
     */
    protected void updateLoginAccount(Connection con, java.util.Calendar time, int serviceID, long serviceAmount, float summa)
    {
        if(logger.isDebugEnabled()) {
            addLogDebug(new StringBuilder("Session updateLoginAccount serviceID => ")
                .append(serviceID).append("; amount => ")
                .append(serviceAmount).append("; summa => ")
                .append(summa).toString());
        }

        // если сумма нулевая, смысла в апдейте нет
        if (serviceAmount == 0 && summa == 0)  return;

        try
        {
            // счет логина
            String query = new StringBuilder("UPDATE ")
                .append(loginAccountTableName)
                .append(" SET amount=amount + ?, sum=sum + ? WHERE ")
                .append(" lid=? AND sid=? AND dm=? AND hh=?").toString();

            // Rows are keyed by login, sid, day of month and hour of the truncated time; for
            // example, a charge at 14:00 on the 5th goes to dm 5, hh 14.
            PreparedStatement ps = con.prepareStatement(query);
            ps.setLong(1, serviceAmount);
            ps.setFloat(2, summa);
            ps.setInt(3, getLogin().getId());
            ps.setInt(4, serviceID);
            ps.setInt(5, time.get(java.util.Calendar.DAY_OF_MONTH));
            ps.setInt(6, time.get(java.util.Calendar.HOUR_OF_DAY));

            if(ps.executeUpdate()==0) {

                ps.close();

                if(logger.isDebugEnabled()) { addLogDebug(new StringBuilder("inserting new record in").append(loginAccountTableName).toString()); }

                query = new StringBuilder("INSERT INTO ")
                        .append(loginAccountTableName)
                        .append(" values (?, ?, ?, ?, ?, ?) ")
                        .toString();

                // The insert is positional, so the table's columns must be in the order dm, hh,
                // lid, sid, amount, sum.
                ps = con.prepareStatement(query);
                ps.setInt(1, time.get(java.util.Calendar.DAY_OF_MONTH));
                ps.setInt(2, time.get(java.util.Calendar.HOUR_OF_DAY));
                ps.setInt(3, getLogin().getId());
                ps.setInt(4, serviceID);
                ps.setLong(5, serviceAmount);
                ps.setFloat(6, summa);
                ps.executeUpdate();
                ps.close();
            } else {
                ps.close();
            }
        } catch(Exception ex) {ex.printStackTrace();}
    }

    /**
     * Counts incremental balance additions for this session only.
     */
    private int balanceAddCount = 0;

    private void updateContractBalance(Connection con, float addCost)
    {
        if(logger.isDebugEnabled()) addLogDebug(new StringBuilder("Updating contract_balance add cost=").append(addCost).toString());

        // пропускаем нулевые расчеты
        if(addCost == 0F) {
            if(logger.isDebugEnabled()) addLogDebug("Skip zero update balance");
            return;
        }


        BalanceUtils bu = new BalanceUtils(con);
        // Post-increment with > 10: calls 1 to 11 add incrementally, and the 12th recomputes and
        // resets to 0. That makes a cycle of eleven additions and one full recompute over non-zero
        // charges.
        if(balanceAddCount++ > MAX_BALANCE_ADD) {
          // скидываем счетчик и обновляем баланс абсолютно
            if(logger.isDebugEnabled()) addLogDebug("Append account");
            // Recomputes the balance from the accounts, which corrects drift from the incremental
            // additions.
            bu.setBalanceFromAccount(contract, startTime);
            balanceAddCount = 0;
        } else {
            if(logger.isDebugEnabled()) addLogDebug("Insert account");
            bu.addBalanceAccount(contract, startTime, addCost);
        }
    }

    /**
     * Makes sure at least one updateSession call writes, even when it has nothing to add.
     */
    private boolean wasFirstUpdate = false;

    private void updateSession(Connection con, float addCost, boolean delayedUpdate)
    {
        if(logger.isDebugEnabled()) {
          addLogDebug(new StringBuilder("DialUpSessionRealtime updateSession ")
                  .append(" addCost => ")
                  .append(addCost)
                  .append("; bytesIn => ")
                  .append(getBytesIn())
                  .append("; bytesOut => ")
                  .append(getBytesOut())
                  .toString());
        }
        // A write is skipped only after the first write, and only when nothing was charged and a
        // delayed update was requested.
        if(wasFirstUpdate && addCost == 0F && delayedUpdate) {
            if(logger.isDebugEnabled()) addLogDebug("Update log_session_delayed");
            return;
        }
        wasFirstUpdate = true;

        String query = null;

        try
        {
            // MySQL evaluates single-table UPDATE assignments from left to right, so session_time
            // is computed from the new session_stop.
            query = new StringBuilder("UPDATE LOW_PRIORITY ")
                .append(logSessionTableName)
                .append(" SET session_stop=?,")
                .append(" session_time=TIME_TO_SEC( TIMEDIFF( session_stop, session_start) ),")
                .append(" session_cost=session_cost+?,")
                .append(" input_octets=?, output_octets=?, ipaddr=? WHERE id=?")
                .toString();


            PreparedStatement ps = con.prepareStatement(query);
            // Stop is the charged-up-to moment, so the stored length follows the billed time, not
            // the NAS time.
            ps.setTimestamp(1, TimeUtils.convertCalendarToTimestamp(calculatedStopTime));
            ps.setFloat(2, addCost);
            ps.setLong(3, getBytesIn());
            ps.setLong(4, getBytesOut());
            ps.setLong(5, getIpAddress());
            ps.setInt(6, getLogRecordId());
            ps.executeUpdate();
            ps.close();
        } catch(Exception ex) {ex.printStackTrace();}
    }

    public void closeSession(Connection con, int status)
    {
        String query = null;
        PreparedStatement ps = null;

         try {
             query = new StringBuilder("UPDATE ")
                .append(logSessionTableName)
                .append(" SET status=? WHERE id=?")
                .toString();
            ps = con.prepareStatement(query);
            ps.setInt(1, status);
            ps.setInt(2, getLogRecordId());
            ps.executeUpdate();
            ps.close();
         } catch(Exception ex) {ex.printStackTrace();}
    }

    /**
     * Turns the remaining balance into a number of units at the price of one unit: balance / cost
     * * divisor; for example, balance 50, cost 2 and divisor 60 give 1500. It returns 0 without a
     * tree entry, when the request is rejected, or when the price is unusable. A cost of 0 makes
     * the float quotient infinite, and the long cast turns it into Long.MAX_VALUE.
     */
    public long getMaxServiceAmount(Connection con, int serviceId, java.util.Calendar time)
    {
        long result = 0;

        TariffTreeSet.TariffSetEntry tse = getContract().getTts().getTreeEntry(time);
        if(tse != null) {

            float servicePart = DialUpSessionUtils.getPart(calculatePeriodStart, calculatePeriodEnd, serviceId, serviceRanges);
            float tariffPart = tse.getPartOnPeriod(calculatePeriodStart, calculatePeriodEnd);
            float tariffPartSuspended = tse.getPartOnPeriod(calculatePeriodStart, calculatePeriodEnd, suspendPeriodList);

            // готовим запрос к дереву тарификации
            TariffRequest req = new TariffRequest();
            req.setRequestParam("action", "calculate");
            req.setRequestParam("cid", new Integer(getContract().getID()));
            req.setRequestParam("sid", serviceId);
            req.setRequestParam("time", time);
            req.setRequestParam("month_time", startTime);
            req.setRequestParam("amount", new Long(1));
            req.setRequestParam("period_end", calculatePeriodEnd);
            req.setRequestParam("part_service", servicePart);
            req.setRequestParam("part_tariff", tariffPart);
            req.setRequestParam("part_tariff_suspended", tariffPartSuspended);

            // процесс
            tse.getTree().processRequest(req);

            if(req.wasAccepted() ) {
               Float cost = (Float)req.getResponseParam("cost");
               Long divisor = (Long)req.getResponseParam("divisor");

               if(cost != null && cost >= 0 && divisor != null && divisor > 0) {
                  // с помощью метода получаем остаток на договоре
                  float balance = contract.getBalanceRest(con, time);
                  result = (long)((balance / cost) * divisor);
               }
            }
        }

        return result;
    }

    /**
     * Returns true only when the time service and every traffic service have a usable price, and
     * stops at the first one that does not. attrSets, nasSet and authAttrFilters are filled as
     * outputs; without a tree entry the result is false.
     */
    public boolean checkPrices(Calendar time, Set<Integer> attrSets, Set<Integer> nasSet, List<String> authAttrFilters) {

        TariffTreeSet.TariffSetEntry tse = getContract().getTts().getTreeEntry(time);
        if(tse != null) {

            // сравниваем услуги
            if(!checkServicePrice(tse, serviceTime, time, attrSets, nasSet, authAttrFilters)) {
                return false;
            }

            // сравниваем трафики
            for(Traffic traffic:trafficConfig) {
                // читаем изменение по услуге
                int sid = traffic.getServiceID();

                if(!checkServicePrice(tse, sid, time, attrSets, nasSet, authAttrFilters)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * The time service id plus every traffic service id; duplicates collapse in the set.
     */
    public Set<Integer> getServices() {
        Set<Integer> result = new HashSet<Integer>();
        result.add(serviceTime);
        for(Traffic tr:trafficConfig) {
            result.add(tr.getServiceID());
        }
        return result;
    }

    /**
     * Asks the tree to price one unit. It counts as priced when the tree priced it outright
     * (nothing left and costAmount present) or returned a usable cost and divisor. On acceptance
     * it also takes over the zone map and the realm flag from the response.
     */
    private boolean checkServicePrice(TariffTreeSet.TariffSetEntry tse, int sid, Calendar time, Set<Integer> attrSets, Set<Integer> nasSet, List<String> authAttrFilters)
    {
        boolean result = false;

        float servicePart = DialUpSessionUtils.getPart(calculatePeriodStart, calculatePeriodEnd, sid, serviceRanges);
        float tariffPart = tse.getPartOnPeriod(calculatePeriodStart, calculatePeriodEnd);
        float tariffPartSuspended = tse.getPartOnPeriod(calculatePeriodStart, calculatePeriodEnd, suspendPeriodList);
        // готовим запрос к дереву тарификации
        TariffRequest req = new TariffRequest();
        req.setRequestParam("action", "calculate");
        req.setRequestParam("cid", new Integer(getContract().getID()));
        req.setRequestParam("sid", new Integer(sid));
        req.setRequestParam("time", time);
        req.setRequestParam("month_time", startTime);
        req.setRequestParam("amount", new Long(1));
        req.setRequestParam("period_end", calculatePeriodEnd);
        req.setRequestParam("part_service", servicePart);
        req.setRequestParam("part_tariff", tariffPart);
        req.setRequestParam("part_tariff_suspended", tariffPartSuspended);
        req.setRequestParam("tariffOptions", contract.getTariffOptions());
        req.setRequestParam("level", LevelManager.getLevel(getContract().getID()));

        // процесс
        tse.getTree().processRequest(req);

        if(req.wasAccepted() ) {
            // весь объем посчитан и стоимость известна
            Long amountRest = (Long)req.getRequestParam("amount");
            // Nothing left unpriced together with a costAmount means the tree priced the unit
            // outright; otherwise the cost and divisor pair is checked.
            result = amountRest != null && amountRest == 0 && req.getResponseParam("costAmount") != null;
            if(!result) {
                Float cost = (Float)req.getResponseParam("cost");
                Long divisor = (Long)req.getResponseParam("divisor");
                result = cost != null && cost >= 0 && divisor != null && divisor > 0;
            }

            // Attribute sets and filters are collected only when the unit is priced.
            if(result) {
                Set<Integer> attrSet = (Set<Integer>)req.getResponseParam("attr_set");
                if(attrSet != null) {
                    attrSets.addAll(attrSet);
                }

                int pos = 0;
                String value = null;
                String prefix = "radius.auth.attr.filter.";
                
                // Filters are read as a numbered series from 1 and stop at the first missing
                // number; for example, keys .1, .2 and .4 give only the first two.
                while((value = (String)req.getResponseParam(prefix + (++pos))) != null){
                	authAttrFilters.add(value);
                }
            }

            // nas_set is read from the request parameters and added even when the unit is not
            // priced.
            Set<Integer> nases = (Set<Integer>)req.getRequestParam("nas_set");
            if(nases != null) {
                nasSet.addAll(nases);
            }
                                          // получить зоны
            Map<String, TariffZoneTariffTreeNode> newDialupTariffZoneMap =
                                  (Map<String, TariffZoneTariffTreeNode>) req.getResponseParam("dialupTariffZoneMap");

                              // Apart from calculateService, this is the only place that replaces
                              // the zone map, so it sets the snapshot the next calculate compares
                              // against.
                              if (newDialupTariffZoneMap != null) {
                                  dialupTariffZoneMap = newDialupTariffZoneMap;
                              }

                for (TariffZoneTariffTreeNode zone : dialupTariffZoneMap.values()) {
                    addLogInfo(new StringBuilder("Taking zone ").append(zone.getZone()).append(" from response on calculate sid=").append(sid).toString());
                }

            boolean notSendRealm = req.getResponseParam("not.send.realm.attributes") != null;

            // When the flag is present, the login's rp mode becomes 1; the login is used as a
            // DialUpLogin.
            if (notSendRealm)
                ((DialUpLogin)login).setRpMode(1);
        }

        return result;
    }

    /**
     * Contract status codes whose periods make up suspendPeriodList.
     */
    private static final Set<Integer> suspendedOrClosed = new HashSet<Integer>(Arrays.asList(4, 3));

    /**
     * Сбросить сервисы, по которым применен сброс, и проинициализировать дерево тарификации
     * @param time - дата счета
     * @param con - соединение с БД
     * @param contractStatusManager - менеджер статусов договора
     * @throws SQLException
     */
    public void resetAndInitTreeSet(Calendar time, Connection con, ContractStatusManager contractStatusManager) throws SQLException {
        // Service ranges are loaded first because initForMonth needs them for getPart. Suspended
        // periods are loaded from the first day of the month of the given time. The trees are then
        // reset and replayed, which uses calculatePeriodStart and calculatePeriodEnd, so the
        // period must already be set.
        initServiceRanges(con);
        Calendar month = (Calendar)time.clone();
        TimeUtils.clear_HOUR_MIN_MIL_SEC(month);
        // Moves to the first day of the month with the time of day cleared; for example, the 17th
        // at 10:30 becomes the 1st at 00:00.
        month.set(Calendar.DAY_OF_MONTH, month.getActualMinimum(Calendar.DAY_OF_MONTH));
        suspendPeriodList = contractStatusManager.getPeriodList(contract.getID(), suspendedOrClosed, month.getTime(), null);
        initTree(time, con, contract.getTts());
    }

    /**
     * The list starts with the time service, followed by each traffic sid; for example, "1,10,11".
     */
    private void initServiceRanges(Connection con) {
        StringBuffer sids = new StringBuffer(20);
        sids.append(serviceTime);
        for(Traffic traffic:trafficConfig) {
            sids.append(",");
            sids.append(traffic.getServiceID());
        }
        serviceRanges = new DialUpSessionUtils(con, mid).getServiceRangeMap(contract.getID(), sids.toString());
    }

    /**
     * Shared by all sessions. Each contract has a counter that is also the lock, so tree
     * initialisations for the same contract run one at a time. The entry is removed when the last
     * one finishes.
     */
    private static Map<Integer, AtomicInteger> contractInitCountMap = new HashMap<Integer, AtomicInteger>();

    private void initTree(Calendar time, Connection con, TariffTreeSet tts)
    {
        StringBuffer sids = new StringBuffer(20);

        Integer cid = new Integer(getContract().getID());
        AtomicInteger currentCount = null;
        // The map's own lock guards only creating and looking up the counter.
        synchronized (contractInitCountMap) {
            if((currentCount = contractInitCountMap.get(cid)) == null) {
                contractInitCountMap.put(cid, currentCount = new AtomicInteger());
            }
        }

        // The count goes up before waiting on the lock, so the entry is not removed while another
        // initialisation for the same contract is still queued.
        currentCount.incrementAndGet();
        synchronized (currentCount) {
            // Every tree in the set is reset for every service of the session; a sid can appear
            // more than once when several trees reset it.
            for(TariffModuleTree tree:tts.getTreeList()) {
                // сброс времени
                resetService(tree, serviceTime, sids);
                // сброс трафика
                for(Traffic traffic:trafficConfig){
                    resetService(tree, traffic.getServiceID(), sids);
                }
            }

            // востановить те, что были сброшены
            if(sids.length() > 0) {
                // проходим все месяцы расчетного периода
                Calendar start = (Calendar)calculatePeriodStart.clone();
                // One month's detail table is replayed per step, from the period start through the
                // month of the period end; for example, a period from the 15th of one month to the
                // 14th of the next reads two tables.
                Calendar end = (Calendar)calculatePeriodEnd.clone();
                String tableName = null;
                while(TimeUtils.monthsDelta(start, end) >= 0) {
                    tableName = ServerUtils.getModuleMonthTableName("session_detail", start.getTime(), getMid());
                    initForMonth(con, cid, tableName, sids.toString(), tts, start);
                    start.add(Calendar.MONTH, 1);
                }
            }
        }

        // убираем счетчик, если других инициализаций по договору нет
        if(currentCount.decrementAndGet() == 0) {
            // The last initialisation for this contract removes the entry so the map does not
            // grow.
            synchronized (contractInitCountMap) {
                contractInitCountMap.remove(cid);
            }
        }
    }

    /**
     * Replays every detail row of the contract, from any session, from the period start date
     * onward into the tree for each row's time. Each row goes in as an init request, so tree state
     * reflects what was already used. A missing table is skipped; errors are logged.
     */
    private void initForMonth(Connection con, Integer cid, String sessionDetailTable, String sids, TariffTreeSet tts, Calendar month)
    {
        try {
            if(ServerUtils.tableExists(con, sessionDetailTable)) {
              String query = new StringBuilder("SELECT dtime, amount, sid FROM ")
                    .append(sessionDetailTable)
                    .append(" WHERE cid=? AND sid IN ( ")
                    .append(sids)
                    .append(" ) AND TO_DAYS(dtime)>=TO_DAYS(?)")
                    .toString();

                PreparedStatement ps = con.prepareStatement(query);
                ps.setInt(1, cid);
                ps.setDate(2, TimeUtils.convertCalendarToSqlDate(calculatePeriodStart));

                TariffRequest req = null;
                Calendar time = null;

                // The level is read once per month table, not per row.
                int level = LevelManager.getLevel(getContract().getID());
                ResultSet rs = ps.executeQuery();
                while(rs.next()) {
                    req = new TariffRequest();
                    req.setRequestParam("cid", cid);
                    req.setRequestParam("action", "init");

                    time = TimeUtils.convertTimestampToCalendar(rs.getTimestamp(1));
                    Integer sid = Integer.valueOf(rs.getInt(3));


                    TariffTreeSet.TariffSetEntry tse = tts.getTreeEntry(time);
                    if(tse != null) {
                        float servicePart = DialUpSessionUtils.getPart(calculatePeriodStart, calculatePeriodEnd, sid, serviceRanges);
                        float tariffPart = tse.getPartOnPeriod(calculatePeriodStart, calculatePeriodEnd);
                        float tariffPartSuspended = tse.getPartOnPeriod(calculatePeriodStart, calculatePeriodEnd, suspendPeriodList);

                        req.setRequestParam("sid", sid);
                        req.setRequestParam("time", time);
                        req.setRequestParam("month_time", startTime);
                        req.setRequestParam("amount", new Long(rs.getLong(2)));
                        // Each request gets its own copy of the period end.
                        req.setRequestParam("period_end", calculatePeriodEnd.clone());
                        req.setRequestParam("part_service", servicePart);
                        req.setRequestParam("part_tariff", tariffPart);
                        req.setRequestParam("part_tariff_suspended", tariffPartSuspended);
                        req.setRequestParam("tariffOptions", contract.getTariffOptions());
                        req.setRequestParam("level", level);

                        tse.getTree().processRequest(req);
                    } else {
                        // A row with no tree for its time is logged and skipped.
                        logger.error(new StringBuilder("Not found tariff on:")
                                    .append(TimeUtils.formatDate(time))
                                    .append("; cid: ")
                                    .append(cid)
                                    .toString());
                    }
                }
                rs.close();
                ps.close();
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Reloads the period when either bound is unset or the time falls outside it. In second mode
     * instants are compared; otherwise TimeUtils.dateBefore is used, to match the date storage of
     * that mode.
     */
    private void checkAndSetCalculatePeriod(Connection con, Calendar time)
    {
        // если периода нет или дата выходит за его рамки - запрашиваем период заново
        if(calculatePeriodStart == null || calculatePeriodEnd == null                   ||
              (secondCalculatePeriod && (
                        time.before(calculatePeriodStart) || calculatePeriodEnd.before(time)
              ))
          ||
          (!secondCalculatePeriod && (
                        TimeUtils.dateBefore(time, calculatePeriodStart) || TimeUtils.dateBefore(calculatePeriodEnd, time)
              ))
        ) {
            setCalculatePeriod(con, time);
        }
    }

    /**
     * Если сброс по услуге применен, то добавляет её SID в список SIDов, по которым были применены сбросы
     * @param tree - дерево тарификации
     * @param sid - код услуги
     * @param sids - список SIDов через запятую, по которым были применены сбросы
     */
    private void resetService(TariffModuleTree tree, int sid, StringBuffer sids)
    {
        // Any value under the reset response key means the tree reset this service for the
        // contract. The sid is then added to a ", " separated list, such as "10, 11", for the
        // replay.
        TariffRequest req = new TariffRequest();
        req.setRequestParam("action", "reset");
        req.setRequestParam("sid", new Integer(sid));
        req.setRequestParam("cid", new Integer(getContract().getID()));

        tree.processRequest(req);
        if(req.getResponseParam("reset") != null) {
            if(sids.length() != 0) {
                sids.append(", ");
            }
            sids.append(sid);
        }
    }


    /**
     * Per service, a pair of the record hour in milliseconds and the amount waiting to be written
     * under delayed updates.
     */
    private java.util.Map<Integer, long[]> delayedDetailData = new java.util.HashMap<Integer, long[]>();

    protected void updateSessionDetail(Connection con, java.util.Calendar time, int serviceID, long serviceAmount, boolean delayedUpdate)
    {
        if(logger.isDebugEnabled()) {
            addLogDebug(new StringBuilder("DialUpSession updateSessionDetail() serviceID => ")
                .append(serviceID)
                .append("; amount => ")
                .append(serviceAmount)
                .toString());
        }

        // если сумма нулевая, смысла в апдейте нет
        if (serviceAmount == 0)  return;

        try
        {
            // The compress rules map the hour to the hour the record is written under, and a
            // negative value skips the write; for example, hour 3 mapped to 0 is written at 00:00.
            int hour = DetailCompressRules.getCompressRules().getRecordHour(time.get(Calendar.HOUR_OF_DAY), serviceID);
            if (hour >= 0) {

                if (hour != time.get(Calendar.HOUR_OF_DAY)) {
                    time = (Calendar)time.clone();
                    time.set(Calendar.HOUR_OF_DAY, hour);
                }

                TimeUtils.clear_MIN_MIL_SEC(time);
                long hourTime = time.getTimeInMillis();

                // Under delayed updates, amounts add up while the hour stays the same; a new hour
                // writes out the old bucket and starts a new one. For example, 100 and 50 at 14:00
                // are cached as 150, then 30 at 15:00 writes 150 for 14:00 and caches 30.
                if(delayedUpdate) {
                    long[] serviceData = delayedDetailData.get(serviceID);
                    if(serviceData == null) {
                        serviceData = new long[2];
                        serviceData[0] = hourTime;
                        serviceData[1] = 0;
                        delayedDetailData.put(serviceID, serviceData);
                    }

                    if(serviceData[0] == hourTime) {
                        serviceData[1] += serviceAmount;
                        return;
                    } else {
                        changeSessionDetail(con, new java.util.Date(serviceData[0]), serviceID, serviceData[1]);

                        serviceData[0] = hourTime;
                        serviceData[1] = serviceAmount;
                    }
                } else {
                    // Without delay, any cached amount is written out first, or merged when it is
                    // for the same hour; for example, a cached 150 plus 20 at 14:00 is written as
                    // one 170.
                    long[] cached = delayedDetailData.remove(serviceID);
                    if(cached != null) {
                        if(cached[0] == hourTime) {
                            serviceAmount += cached[1];
                        } else {
                            changeSessionDetail(con, new java.util.Date(cached[0]), serviceID, cached[1]);
                        }
                    }
                    changeSessionDetail(con, time.getTime(), serviceID, serviceAmount);
                }
            } else {
                if(logger.isDebugEnabled()) {
                    logger.debug("Skip write detail by compress rule");
                }
            }
        } catch (Exception ex) {
        ex.printStackTrace(); }
    }

    private void changeSessionDetail(Connection con, java.util.Date time, int serviceID, long serviceAmount)
    throws SQLException
    {
        // In replace mode, a single MySQL ON DUPLICATE KEY insert adds to an existing row; this
        // depends on a unique key over the row's identifying columns.
        if(DialUpRadiusProcessor.SESSION_DETAIL_REPLACE) {
            String query = new StringBuilder("INSERT INTO ")
                .append(sessionDetailTableName)
                .append(" (session_id, sid, cid, dtime, amount) VALUES (?, ?, ?, ?, ? )")
                .append(" ON DUPLICATE KEY UPDATE amount=amount+?")
                .toString();

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, getLogRecordId());
            ps.setInt(2, serviceID);
            ps.setInt(3, getContract().getID());
            ps.setTimestamp(4, TimeUtils.convertDateToTimestamp(time));
            ps.setLong(5, serviceAmount);
            ps.setLong(6, serviceAmount);
            ps.executeUpdate();
            ps.close();

        } else {
            // нет строки, нет апдейта
            String query = new StringBuilder("UPDATE ")
                    .append(sessionDetailTableName)
                    .append(" SET amount=amount + ? WHERE ")
                    .append(" session_id=? AND sid=? AND dtime=?")
                    .toString();

            // Update first; 0 affected rows means there is no row yet for this session, sid and
            // hour, so one is inserted.
            PreparedStatement ps = con.prepareStatement(query);
            ps.setLong(1, serviceAmount);
            ps.setInt(2, getLogRecordId());
            ps.setInt(3, serviceID);
            ps.setTimestamp(4, TimeUtils.convertDateToTimestamp(time));

            if(ps.executeUpdate()==0) {

                ps.close();

                if(logger.isDebugEnabled()) {
                    addLogDebug(new StringBuilder("inserting new record in").append(sessionDetailTableName).toString());
                }

                query = new StringBuilder("INSERT INTO ")
                        .append(sessionDetailTableName)
                        .append(" (session_id, sid, cid, dtime, amount) VALUES (?, ?, ?, ?, ? ) ")
                        .toString();

                ps = con.prepareStatement(query);
                ps.setInt(1, getLogRecordId());
                ps.setInt(2, serviceID);
                ps.setInt(3, getContract().getID());
                ps.setTimestamp(4, TimeUtils.convertDateToTimestamp(time));
                ps.setLong(5, serviceAmount);
                ps.executeUpdate();
                ps.close();
            } else {
                ps.close();
            }
        }
    }

    public java.util.Calendar getCalculatePeriodEnd() {
        return calculatePeriodEnd;
    }

    public java.util.Calendar getCalculatePeriodStart() {
        return calculatePeriodStart;
    }

    /**
     * Stores the given calendars as they are; the caller's objects become the session's period.
     */
    public void setCalculatePeriod(java.util.Calendar start, java.util.Calendar end) {
        calculatePeriodStart = start;
        calculatePeriodEnd = end;
    }

    /**
     * Looks up the period that contains the request date in the module's period table. If none is
     * found, it asks a script and saves the script's answer, or falls back to the month of the
     * request date. Both bounds are cleared first, so any failure leaves them null, which
     * calculateService treats as an error.
     */
    public void setCalculatePeriod(Connection con, java.util.Calendar requestDate)
    {
        calculatePeriodStart = null;
        calculatePeriodEnd = null;

        String tableName = new StringBuilder("calculate_period_").append(getMid()).toString();
        addLogInfo("Request for taking calculate period..");

        try{
             if(ServerUtils.tableExists(con, tableName)) {
                String query = new StringBuilder("SELECT start, end FROM ")
                    .append(tableName)
                    .append(" WHERE cid=? AND start<=? AND end>=? LIMIT 1")
                    .toString();

                PreparedStatement ps = con.prepareStatement(query);
                ps.setInt(1, getContract().getID());
                // Timestamps are bound in second mode and dates otherwise, matching how the
                // periods are stored.
                if(secondCalculatePeriod) {
                    ps.setTimestamp(2, TimeUtils.convertCalendarToTimestamp(requestDate));
                    ps.setTimestamp(3, TimeUtils.convertCalendarToTimestamp(requestDate));
                } else {
                    ps.setDate(2, TimeUtils.convertCalendarToSqlDate(requestDate));
                    ps.setDate(3, TimeUtils.convertCalendarToSqlDate(requestDate));
                }

                ResultSet rs = ps.executeQuery();
                // Only the first matching row is used, because the query has LIMIT 1.
                if(rs.next()) {
                    if(secondCalculatePeriod) {
                        calculatePeriodStart = TimeUtils.convertTimestampToCalendar(rs.getTimestamp(1));
                        calculatePeriodEnd = TimeUtils.convertTimestampToCalendar(rs.getTimestamp(2));
                    } else {
                        calculatePeriodStart = TimeUtils.convertDateToCalendar(rs.getDate(1));
                        calculatePeriodEnd = TimeUtils.convertDateToCalendar(rs.getDate(2));
                    }
                }
                ps.close();

                // nothing in db
                if(calculatePeriodStart == null) {
                    // a) спрашиваем у скрипта
                    // b) скрипт не обработал запрос - берем месяц
                    // c) период от скрипта сохраняем в бд

                    addLogDebug("Request period to script..");
                    // The script is asked with the module, contract and login name for a period
                    // that contains the request date.
                    OpenPeriodRequestEvent event = new OpenPeriodRequestEvent(getMid(), contract, loginName);
                    event.setRequestDate(requestDate);

                    seltevo.billing.server.script.bean.event.EventProcessor.getProcessor().processEvent(con, event);

                    // A processed event that set both bounds is saved, so later lookups find it in
                    // the table. One that set only one bound or none leaves the period null.
                    if(event.isProcessed()) {
                        addLogDebug("Script processed request");
                        if(event.getPeriodStart() != null && event.getPeriodEnd() != null) {
                            calculatePeriodStart = event.getPeriodStart();
                            calculatePeriodEnd = event.getPeriodEnd();

                            // записываем в БД
                            query = new StringBuilder("INSERT INTO ")
                                .append(tableName)
                                .append(" (cid, start, end) VALUES (? ,? ,?)")
                                .toString();

                            ps = con.prepareStatement(query);
                            ps.setInt(1, getContract().getID());
                            if(secondCalculatePeriod) {
                                ps.setTimestamp(2, TimeUtils.convertCalendarToTimestamp(calculatePeriodStart));
                                ps.setTimestamp(3, TimeUtils.convertCalendarToTimestamp(calculatePeriodEnd));
                            } else {
                                ps.setDate(2, TimeUtils.convertCalendarToSqlDate(calculatePeriodStart));
                                ps.setDate(3, TimeUtils.convertCalendarToSqlDate(calculatePeriodEnd));
                            }

                            ps.executeUpdate();
                            ps.close();
                        } else {
                            addLogError("Not start and end set up in event after request!");
                        }
                    } else {
                        addLogDebug("Set start and end of month.");
                        // The month fallback is not saved to the table, so it is worked out again
                        // on the next lookup.
                        setMonthAsCalculatePeriod(requestDate);
                    }
                }
            } else {
                // Without the table, the period stays null.
                addLogError(new StringBuilder("Table ")
                    .append(tableName).append(" doesn't exists!").toString());
            }
        } catch(Exception ex) {
            // Any exception sends an alarm under a fixed key, sent only when
            // AlarmSender.needAlarmSend allows, and is printed.
            String key = "bgbs.contract.script.error";
            long cur = System.currentTimeMillis();
            AlarmErrorMessage message = new AlarmErrorMessage(key, "Ошибка работы BGBS скрипта", ex.getMessage(), ex);
            if (AlarmSender.needAlarmSend(key, cur, 0))
                AlarmSender.sendAlarm(message, cur);
            ex.printStackTrace();
        }

        addLogInfo(new StringBuilder("calculatePeriodStart: ")
                .append(TimeUtils.format(calculatePeriodStart, "yyyy-MM-dd HH:mm:ss"))
                .append("; calculatePeriodEnd: ")
                .append(TimeUtils.format(calculatePeriodEnd, "yyyy-MM-dd HH:mm:ss")).toString());
    }

    /**
     * The period runs from the first to the last day of the request's month and keeps the
     * request's time of day; in second mode the end is moved to 23:59:59. For example, the 17th at
     * 10:30 in a 30-day month gives the 1st 10:30 to the 30th 10:30, or the 30th 23:59:59 in
     * second mode.
     */
    public void setMonthAsCalculatePeriod(java.util.Calendar requestDate)
    {
        java.util.Calendar dt = (java.util.Calendar)requestDate.clone();
        dt.set(java.util.Calendar.DAY_OF_MONTH, dt.getActualMinimum(java.util.Calendar.DAY_OF_MONTH));

        calculatePeriodStart = dt;

        dt = (java.util.Calendar)requestDate.clone();
        dt.set(java.util.Calendar.DAY_OF_MONTH, dt.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
        if(secondCalculatePeriod) {
          dt.set(java.util.Calendar.HOUR_OF_DAY, dt.getActualMaximum(java.util.Calendar.HOUR_OF_DAY));
          dt.set(java.util.Calendar.MINUTE, 59);
          dt.set(java.util.Calendar.SECOND, 59);
        }
        calculatePeriodEnd = dt;
    }

    /**
     * Adds the stored networks to the current set without clearing it first; errors are printed.
     */
    public void restoreIpNets(Connection con)
    {
        try {
            String query = new StringBuilder("SELECT net, mask FROM ")
                .append(sessionNetTableName)
                .append(" WHERE session_id=?")
                .toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, getLogRecordId());
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                IpNet ipNet = new IpNet();
                ipNet.net = rs.getLong(1);
                ipNet.mask = rs.getLong(2);
                ipNets.add(ipNet);
            }
            ps.close();
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Returns the live map; calculateService and checkServicePrice replace it with each response
     * that carries zones.
     */
    public Map<String, TariffZoneTariffTreeNode> getZoneMap() {
        return dialupTariffZoneMap;
    }
}
