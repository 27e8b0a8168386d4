/*
 * Base for per-NAS inspectors that tear down and modify user sessions and, in polling mode, check
 * them, all from one background thread started by init. Callers enqueue connections through kill
 * and modify. Each pass of runImpl sends a bounded block of requests and records every tracked
 * send with its send time, retry count and packet id. It resends on timeout until a retry limit
 * and then raises listener events. Subclasses supply the protocol through sendKillRequest,
 * sendCheckRequest and optionally sendModifyRequest, and report replies through fireModified and
 * fireNotKilled. newInstance builds a concrete inspector by class name, carrying pending queues
 * over from a previous one, and destroy ends the loop once tracked kills are settled.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.radius.RadiusSetup;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.inspectors.PodNasConnectionInspector;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorCisco;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorCisco36x;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorHuaweiExpert;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorMPD;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorMsRRAS;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorPPPD;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorUSRoboticsNetServer;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.ScriptNasConnectionInspector;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.WiFiConnectionInspector;
import ru.seltevo.common.ParameterMap;

public abstract class NasConnectionInspector
{
    private static final Logger logger = Logger.getLogger(NasConnectionInspector.class);

    /**
     * Packet budget for one pass. New kills, new modifications, kill resends, modification resends
     * and polls all draw on it in that order, so polling only gets what is left over.
     */
    private static final int REQUESTS_IN_BLOCK = 10;

    /**
     * Задержка опроса сессии в мили секундах
     */
    protected static final int SLEEP = 500;

    protected final RadiusSetup setup;
    protected final InetAddress nasIPAddress;

    /**
     * Total kill packets per connection, counting the first; checkKill gives up once the resend
     * counter reaches killRetries - 1.
     */
    private final int killRetries;
    /**
     * Время ожидания после послыки сброса
     */
    private final int killTimout;

    /**
     * Количество попыток сделать модификацию соединения через CoA запросы
     */
    private int modifyRetries;
    /**
     * Время ожидания после посылки CoA запроса
     */
    private int modifyTimout;

    private volatile boolean run = true;
    /**
     * Live connections keyed by NAS port, which is how fireNotKilled looks them up; in polling
     * mode runImpl walks its values.
     */
    private final Map<String, ? extends NasConnection<?>> connections;

    /**
     * Очередь на уничтожение сессий пользователей
     */
    protected final BlockingQueue<NasConnection<?>> killQueue;

    protected final BlockingQueue<NasConnection<?>> modifyQueue;

    /**
     * Комплект для хранения сессий, для которых был отпрален запрос на сброс и в завникосимтости от
     * внутреннего значения параметра сессии решается послаь повторно запрос или нет
     */
    private final ConcurrentMap<NasConnection<?>, long[]> killMap = new ConcurrentHashMap<>();

    /**
     * Комплект для хранения сессий, для которых был отпрален запрос на модификацию через CoA запросы
     */
    private final ConcurrentMap<NasConnection<?>, long[]> modifyMap = new ConcurrentHashMap<>();

    protected final Random random = new Random();

    protected Nas<?, ?, ?> nas;

    /**
     * Признак режима опроса состояния сессий.
     * Сессии опрашиваются через sendCheckRequest(NasConnection con)
     */
    private final boolean check;

    /**
     * Polling cursor kept across passes so a large connection set is checked one block at a time;
     * it is set back to null when exhausted so the next pass starts over with a fresh size. Only
     * the inspector thread touches it.
     */
    private Iterator<? extends NasConnection<?>> checkIterator;

    /**
     * Connection the cursor stopped on when the budget ran out; it is examined first on the next
     * pass.
     */
    private NasConnection<?> lastCheck;

    /**
     * Количество сессий для {@link #checkIterator}
     */
    private int checkSize;

    /**
     * Количество секунд между опросом сессии
     */
    private int checkSleepTime;

    /**
     * При появлении событий будут вызваны соответствующие методы коллекции
     */
    private final CopyOnWriteArraySet<NasConnectionListener> listeners = new CopyOnWriteArraySet<>();

    protected NasConnectionInspector(RadiusSetup setup, InetAddress nasIPAddress, byte[] secret,
            Map<String, ? extends NasConnection<?>> connections, ParameterMap params, NasConnectionInspector old)
    {
        this.setup = setup;
        this.nasIPAddress = nasIPAddress;
        this.connections = connections;

        // Polling is on only when dialup.workmode is 2; the default 1 leaves it off.
        check = params.getInt("dialup.workmode", 1) == 2;
		checkSleepTime = params.getInt("nas.inspector.sleep_time", 60);

        // The generic key wins, the older SNMP-specific key is only the fallback, and 5 is the
        // last resort.
        killRetries = params.getInt("nas.inspector.kill.max_messages", params.getInt("nas.inspector.snmp.kill.max_messages", 5));
        // Configured in seconds, kept in milliseconds: the default 10 becomes 10000 ms.
        killTimout = params.getInt("nas.inspector.kill.max_wait", 10) * 1000;

        modifyRetries = params.getInt("nas.inspector.coa.retries", 3);
        modifyTimout = params.getInt("nas.inspector.coa.timeout", 5) * 1000;

        // Reusing the previous inspector's queues keeps the kill and modify requests it had not
        // yet drained, so a reconfigured NAS does not lose them.
        if(old != null)
        {
            killQueue = old.killQueue;
            modifyQueue = old.modifyQueue;
        }
        else
        {
            killQueue = new LinkedBlockingQueue<>();
            modifyQueue = new LinkedBlockingQueue<>();
        }

        // Default listener that turns give-up events into admin alarms, each throttled per alarm
        // key through AlarmSender.needAlarmSend. It dereferences nas, which only init assigns.
        addListener(new NasConnectionListener()
        {
            @Override
            public void notKilled(NasConnection<?> con)
            {
                String key = "radius.dialup.error.session.drop";
                long time = System.currentTimeMillis();
                if(seltevo.billing.server.admin.errorlog.AlarmSender.needAlarmSend(key, time, 10000))
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Не удалось разорвать сессию: ");
                    sb.append("NASID=").append(nas.getId()).append("; ");
                    sb.append("LOGIN: ").append(con.session.getLoginName()).append("; ");
                    sb.append("START: ").append(TimeUtils.format(con.session.getStartTime(), "dd.MM.yyyy HH:mm:ss"));
                    sb.append(" после ").append(killRetries);
                    sb.append(" попыток сброса. ");
                    sb.append("Количество попыток сброса настраивается переменной ");
                    sb.append("'nas.inspector.kill.max_messages' конфигурации NASа, ");
                    sb.append("интервал между попытками в секундах - 'nas.inspector.kill.max_wait'.");

                    seltevo.billing.server.admin.errorlog.AlarmSender.sendAlarm(
                            new seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage(
                                    key, "Не удалось разорвать сессию DialUp модуля", sb.toString()), time);
                }
            }

            @Override
            public void notModified(NasConnection<?> con)
            {
                String key = "radius.dialup.coa.not.answer";
                long time = System.currentTimeMillis();
                if(seltevo.billing.server.admin.errorlog.AlarmSender.needAlarmSend(key, time, 10000))
                {
                    // The cast assumes a DialUpSessionRealtime session; any other session type
                    // raises ClassCastException here.
                    DialUpSessionRealtime session = (DialUpSessionRealtime) con.getSession();
                    StringBuilder sb = new StringBuilder();
                    sb.append("Не получен ответ на ").append(modifyRetries);
                    sb.append(" CoA запросов.\n");
                    sb.append("\n Свойства соединения не были изменены. Количество повторых запросов");
                    sb.append(" задается переменной 'nas.inspector.coa.retries' ");
                    sb.append("конфигурации NASа, интервал в секундах между попытками -");
                    sb.append(" 'nas.inspector.coa.timeout'.\n");
                    sb.append("User-Name: ").append(session.getLoginName());
                    sb.append("; Acct-Session-Id: ").append(session.getAcctSessionID());
                    sb.append("; Nas-Port: ").append(session.getNasPort());

                    seltevo.billing.server.admin.errorlog.AlarmSender.sendAlarm(
                            new seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage(
                                    key, "Не получены ответы на CoA запросы", sb.toString()), time);
                }
            }
        });
    }

    /**
     * Resolves legacy names first, then requires a public constructor with exactly this
     * six-argument signature. A class that is not a NasConnectionInspector fails in asSubclass
     * with ClassCastException, and exceptions thrown by the constructor arrive wrapped in
     * InvocationTargetException. The new inspector does not run until init is called.
     */
    public static NasConnectionInspector newInstance(String className, RadiusSetup setup,
            InetAddress nasIPAddress, byte[] secret, Map<String, ?> connections, ParameterMap params,
            NasConnectionInspector old) throws ClassNotFoundException,
            SecurityException, NoSuchMethodException, IllegalArgumentException,
            InstantiationException, IllegalAccessException,
            InvocationTargetException
    {
        Class<? extends NasConnectionInspector> clazz =
            Class.forName(wrapInspectorClassName(className)).asSubclass(NasConnectionInspector.class);

        Constructor<? extends NasConnectionInspector> constr =
            clazz.getConstructor(RadiusSetup.class, InetAddress.class, byte[].class, Map.class,
                    ParameterMap.class, NasConnectionInspector.class);

        return constr.newInstance(setup, nasIPAddress, secret, connections, params, old);
    }

    /**
     * Maps older class names, including the numbered TypeN aliases, to their current
     * implementations; any other name, such as one that is already current, comes back unchanged.
     * Example: both SNMPNASConnectionInspectorType3 and SNMPNASConnectionInspectorCisco yield
     * SNMPNasConnectionInspectorCisco.
     */
    private static String wrapInspectorClassName(String clazz)
    {
    	if("seltevo.billing.server.processor.PoDNASConnectionInspector".equals(clazz))
    	{
    		return PodNasConnectionInspector.class.getName();
    	}

    	if("seltevo.billing.server.processor.ScriptNASConnectionInspector".equals(clazz))
    	{
    		return ScriptNasConnectionInspector.class.getName();
    	}

        if("seltevo.billing.server.processor.SNMPNASConnectionInspectorMPD".equals(clazz) ||
                "seltevo.billing.server.processor.SNMPNASConnectionInspectorType5".equals(clazz))
        {
            return SNMPNasConnectionInspectorMPD.class.getName();
        }

        if("seltevo.billing.server.processor.SNMPNASConnectionInspectorPPPD".equals(clazz) ||
                "seltevo.billing.server.processor.SNMPNASConnectionInspectorType2".equals(clazz))
        {
            return SNMPNasConnectionInspectorPPPD.class.getName();
        }

        if("seltevo.billing.server.processor.SNMPNASConnectionInspectorCisco".equals(clazz) ||
                "seltevo.billing.server.processor.SNMPNASConnectionInspectorType3".equals(clazz))
        {
            return SNMPNasConnectionInspectorCisco.class.getName();
        }

        if("seltevo.billing.server.processor.SNMPNASConnectionInspectorCisco36x".equals(clazz) ||
                "seltevo.billing.server.processor.SNMPNASConnectionInspectorType1".equals(clazz))
        {
            return SNMPNasConnectionInspectorCisco36x.class.getName();
        }

        if("seltevo.billing.server.processor.SNMPNASConnectionInspectorHuaweiExpert".equals(clazz) ||
                "seltevo.billing.server.processor.SNMPNASConnectionInspectorType4".equals(clazz))
        {
            return SNMPNasConnectionInspectorHuaweiExpert.class.getName();
        }

        if("seltevo.billing.server.processor.SNMPNASConnectionInspectorMsRRAS".equals(clazz) ||
                "seltevo.billing.server.processor.SNMPNASConnectionInspectorType7".equals(clazz))
        {
            return SNMPNasConnectionInspectorMsRRAS.class.getName();
        }

        if("seltevo.billing.server.processor.SNMPNASConnectionInspectorUSRoboticsNetServer".equals(clazz) ||
                "seltevo.billing.server.processor.SNMPNASConnectionInspectorType6".equals(clazz))
        {
            return SNMPNasConnectionInspectorUSRoboticsNetServer.class.getName();
        }

        if("seltevo.billing.server.processor.WiFiConnectionInspector".equals(clazz))
        {
            return WiFiConnectionInspector.class.getName();
        }

        return clazz;
    }

    /**
     * Backed by a copy-on-write set, so adding the same listener twice has no effect, and event
     * loops iterate a snapshot while listeners are being added or removed.
     */
    public void addListener(NasConnectionListener l)
    {
    	listeners.add(l);
    }

    public void removeListener(NasConnectionListener l)
    {
    	listeners.remove(l);
    }

    /**
     * Sends one status poll; runImpl calls it only once a connection's scaled poll interval has
     * elapsed.
     */
    protected abstract void sendCheckRequest(NasConnection<?> con);
    /**
     * Returns the packet id of the sent request, or -1, in which case runImpl does not track the
     * connection for resends.
     */
    protected abstract long sendKillRequest(NasConnection<?> con);

    /**
     * Отправляет запрос на модификацию соединения.
     *
     * По умолчанию отправляет KILL запрос.
     *
     * @return the PacketId of sended request
     */
    protected long sendModifyRequest(NasConnection<?> con)
    {
    	return sendKillRequest(con);
    }

    /**
     * Main loop of the inspector thread. Each pass reads the clock once, so every send and timeout
     * test in that pass uses the same timestamp. It then spends the block budget and sleeps in
     * onIdle. A Throwable is logged and the loop keeps going.
     */
    protected void runImpl()
    {
        while(run)
        {
            try
            {
                long milliseconds = System.currentTimeMillis();

                int packetCount = REQUESTS_IN_BLOCK;

                List<NasConnection<?>> toKill = new ArrayList<>();
                // drainTo moves at most the remaining budget and returns how many it moved, and
                // that count is charged even when a send returns -1.
                packetCount -= killQueue.drainTo(toKill, packetCount);
				for(NasConnection<?> con : toKill)
				{
				    long id = sendKillRequest(con);
				    if(id != -1)
				    {
				        // Tracking entry {sent at, resends 0, packet id}. An id of -1 means
				        // nothing was sent, so the connection gets no resends.
				        killMap.put(con, new long[] { milliseconds, 0, id });
				    }
				}

                List<NasConnection<?>> toModify = new ArrayList<>();
                // Modifications get only what kills left: with 7 kills queued, at most 3 modify
                // requests go out in this pass.
                packetCount -= modifyQueue.drainTo(toModify, packetCount);
                for(NasConnection<?> con : toModify)
                {
                    long id = sendModifyRequest(con);
                    if(id != -1)
                    {
                        modifyMap.put(con, new long[] { milliseconds, 0, id });
                    }
                }

                // Resends use the remaining budget. If it is already 0, checkKill can still send
                // one resend before it breaks, because it decrements before testing.
                packetCount = checkKill(milliseconds, packetCount);

                packetCount = checkModified(milliseconds, packetCount);

				if(check && packetCount > 0)
				{
				    // A new sweep records the size used to scale the poll interval.
				    if(checkIterator == null)
				    {
				        checkSize = connections.size();
				        checkIterator = connections.values().iterator();
				    }

				    if(lastCheck == null)
                    {
                        lastCheck = checkIterator.hasNext() ? checkIterator.next() : null;
                    }

                    // The poll interval grows with the connection count. checkSize / 100 uses
                    // integer division, so 5000 connections give log10(50) ≈ 1.7, rounded to 2,
                    // and each connection is polled at most every 2 × 60 s. Up to 3199 connections
                    // the multiplier stays 1; under 100, log10(0) is negative infinity, which
                    // rounds and casts to 0 and is then raised to 1.
                    int multiplier = Math.max(1, (int) Math.round(Math.log10(checkSize / 100)));
                    while(lastCheck != null)
                    {
                        // Polling stamps lastUpdate itself, so a connection is not polled again
                        // until another scaled interval has passed.
                        if(lastCheck.lastUpdate + multiplier * checkSleepTime * 1000 <= milliseconds)
                        {
                            lastCheck.lastUpdate = milliseconds;

                            sendCheckRequest(lastCheck);

                            // Budget spent: the loop breaks with lastCheck still on this
                            // connection. The next pass re-tests it, finds it freshly stamped and
                            // moves on.
                            if(--packetCount <= 0)
                                break;
                        }
                        lastCheck = checkIterator.hasNext() ? checkIterator.next() : null;
                    }

				    // Sweep finished, so the next pass creates a new iterator that picks up
				    // connections added since.
				    if(lastCheck == null)
				    {
				        checkIterator = null;
				    }
				}

                onIdle();
            }
            catch(Throwable t)
            {
                logger.error(t.getMessage(), t);
            }
        }

        // After destroy, only tracked kills are driven to completion. Undrained queued kills and
        // pending modifications are not processed here, though a replacement inspector sharing the
        // queues can take the queued ones. The do-while runs at least one pass even when nothing
        // is pending.
        do
        {
            try
            {
                long milliseconds = System.currentTimeMillis();

                int packetCount = REQUESTS_IN_BLOCK;

                packetCount = checkKill(milliseconds, packetCount);

                onIdle();
            } catch(Throwable t)
            {
                logger.error(t.getMessage(), t);
            }
        } while(killMap.size() > 0);

        // Runs on the inspector thread once every kill entry is settled.
        preDestroy();
    }

    /**
     * Overridable pause between passes. An interrupt surfaces as InterruptedException, which
     * runImpl catches and logs before it keeps looping.
     */
    protected void onIdle() throws InterruptedException
    {
        Thread.sleep(SLEEP);
    }

    /**
     * Walks every tracked kill: stopped connections are dropped, and timed-out ones are resent or
     * given up. With killRetries 5 and a 10 s timeout, timeouts at counters 0 through 3 trigger
     * resends, five packets in all, and the fifth timeout, more than 50 s after the first send,
     * gives up.
     */
    private int checkKill(long milliseconds, int packetCount)
    {
        // The ConcurrentHashMap iterator tolerates puts and removals by other threads during this
        // walk.
        Iterator<Map.Entry<NasConnection<?>, long[]>> iter = killMap.entrySet().iterator();
        while(iter.hasNext())
        {
            Map.Entry<NasConnection<?>, long[]> e = iter.next();
            NasConnection<?> con = e.getKey();
            long[] value = e.getValue();
            // A stopped connection needs no further kills, so its entry is dropped without an
            // event.
            if(con.getStatus() == NasConnection.Status.stopped)
            {
                iter.remove();
            }
            else if(milliseconds - value[0] > killTimout)
            {
                if(value[1] >= killRetries - 1)
                {
                    // Raises notKilled only if the connection is still marked for kill; the entry
                    // is removed either way.
                    notKilled(con);
                    iter.remove();
                }
                else
                {
                    value[0] = milliseconds;
                    ++value[1];

                    sendKillRequest(con);

                    if(--packetCount <= 0)
                        break;
                }
            }
        }
        return packetCount;
    }

    /**
     * Same resend scheme as checkKill, driven by modifyRetries and modifyTimout. On give-up it
     * notifies listeners directly, without the isKill guard that kills use.
     */
    private int checkModified(long milliseconds, int packetCount)
    {
        Iterator<Map.Entry<NasConnection<?>, long[]>> iter = modifyMap.entrySet().iterator();
        while(iter.hasNext())
        {
            Map.Entry<NasConnection<?>, long[]> e = iter.next();
            NasConnection<?> con = e.getKey();
            long[] value = e.getValue();
            if(con.getStatus() == NasConnection.Status.stopped)
            {
                iter.remove();
            }
            else if(milliseconds - value[0] > modifyTimout)
            {
                if(value[1] >= modifyRetries - 1)
                {
                    for(NasConnectionListener l : listeners)
                    {
                        l.notModified(con);
                    }
                    iter.remove();
                }
                else
                {
                    value[0] = milliseconds;
                    ++value[1];

                    sendModifyRequest(con);

                    if(--packetCount <= 0)
                        break;
                }
            }
        }
        return packetCount;
    }

    protected final void fireModified(NasConnection<?> con, long id)
    {
        // Subclasses call this when a reply arrives. The entry is cleared only if the reply's id
        // matches the stored packet id, and the two-argument remove leaves the map alone if
        // another thread has replaced the entry meanwhile.
        long[] value = modifyMap.get(con);
        if(value != null && value[2] == id)
            modifyMap.remove(con, value);
    }

    protected final void fireNotKilled(String nasPort)
    {
        // Subclasses report a failed kill by NAS port. The tracking entry is dropped only if this
        // call actually raised the event, so a connection no longer marked for kill stays tracked
        // until checkKill settles it.
        NasConnection<?> con = connections.get(nasPort);
    	if(con != null && notKilled(con))
    	{
    	    killMap.remove(con);
    	}
    }

    /**
     * Synchronized so that the isKill test and the notKill reset happen together: when checkKill
     * and fireNotKilled race on one connection, listeners hear notKilled only once.
     */
    private final boolean notKilled(NasConnection<?> con)
    {
        synchronized(this)
        {
            if(con.isKill())
            {
                con.notKill();

                for(NasConnectionListener l : listeners)
                {
                    l.notKilled(con);
                }

                return true;
            }
            return false;
        }
    }

    /**
     * Отправить сброс соединения
     */
    public void kill(NasConnection<?> con)
    {
        // Only enqueues. The inspector thread sends the request on a later pass, sharing the
        // ten-request block with modifications.
        killQueue.add(con);
    }

    /**
     * Queued like kill; unless a subclass overrides sendModifyRequest, the request goes out as a
     * kill.
     */
    public void modify(NasConnection<?> con)
    {
        modifyQueue.add(con);
    }

    protected void init(final Nas<?, ?, ?> nas)
    {
        // Assigned before the thread starts, because both the loop and the alarm listener use nas.
        this.nas = nas;
        // запускаем в отдельном потоке
        new Thread("nas-con-insp-" + getClass().getSimpleName() + "-" + nas.getNasIdentifier())
        {
            @Override
            public void run()
            {
                runImpl();
            }
        }.start();
    }

    public InetAddress getHost()
    {
        return nasIPAddress;
    }

    /**
     * Уничтожает инспектор
     */
    public final void destroy()
    {
        // Returns at once without waiting. runImpl finishes its current pass, drains tracked kills
        // and then calls preDestroy.
        run = false;
    }

    /**
     * Вызывается перед удалением объекта
     */
    protected void preDestroy()
    {
        // This also removes the default alarm listener, so no alarms are raised after shutdown.
        listeners.clear();
    }
}
