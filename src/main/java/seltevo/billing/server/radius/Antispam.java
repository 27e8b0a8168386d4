/*
 * Counts rejected RADIUS requests per client key and bans a key for a fixed time once it collects
 * enough rejects. A single static instance is created by initAntispam, which shuts down any
 * previous one. The constructor reads the antispam.* settings and enables checking only if every
 * configured key attribute exists in the dictionary. addReject and needBan both build the same key
 * from those attributes. The run loop wakes every minute to drop expired bans and empty counters.
 */
package seltevo.billing.server.radius;

import seltevo.billing.server.util.RequestCounter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary.RadiusAttributeInfo;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.common.StopableThread;
import ru.seltevo.common.Utils;

/**
 * Счетчик отклоненных соединений
 * такт 1 минута
 *
 */
public class Antispam extends StopableThread {
    private static final Logger log = Logger.getLogger(Antispam.class);

    /**
     * Stays null until initAntispam is first called.
     */
    private static Antispam antispam = null;

    public static void initAntispam(RadiusSetup setup) {
        if (antispam != null) {
            antispam.shutdown();
        }
        antispam = new Antispam(setup);
    }

    public static Antispam getAntispam() {
        return antispam;
    }

    private static final int REVISE_PERIOD = 60 * 1000;

    /**
     * Признак необходимости проверки
     */
    private boolean antispamEnable = false;

    /**
     * Атрибуты, значения которых составляют ключ клиента.
     * Задаются в конфигурации.
     */
    private List<RadiusAttributeInfo> keyAttributes = new ArrayList<>();

    /**
     * Кол-во вызовов для блокировки
     */
    private int rejectCount = 10;
    /**
     * Период учета вызовов для блокировки
     */
    private long rejectPerTime = 2 * 60 * 1000;

    /**
     * Время блокировки
     */
    private long banTime = 10 * 60 * 1000;

    /**
     * Счетчики отклоненных запросов по ключу
     */
    private Map<String, RequestCounter> rejectCounters = new ConcurrentHashMap<>();

    /**
     * Список блокировки, время бана
     */
    private Map<String, Long> banStartTimes = new ConcurrentHashMap<>();

    private Antispam(RadiusSetup setup) {
        String prefix = "antispam.";
        List<String> keyAttributeNames = Utils.stringToList(
                setup.get(prefix + "key.attributes", null));
        // With no key attributes configured, antispamEnable stays false and the thread is never
        // started, so addReject and needBan do nothing.
        if (keyAttributeNames.size() == 0) {
            return;
        }
        for (String attrName : keyAttributeNames) {
            RadiusAttributeInfo attr = RadiusDictionary.findAttributeInfo(attrName);
            // A single unknown attribute name leaves the whole feature disabled.
            if (attr == null) {
                log.error("Antispam init attr " + attrName + " notfound!");
                return;
            }
            this.keyAttributes.add(attr);
        }

        rejectCount = setup.getInt(prefix + "reject.count", rejectCount);
        // Settings are given in seconds and stored in milliseconds. The default is passed in
        // seconds: 120000/1000 = 120, and 120 * 1000 gives back 120000.
        rejectPerTime = setup.getLong(prefix + "reject.per.time", rejectPerTime/1000) * 1000;
        banTime = setup.getLong(prefix + "ban.time", banTime/1000) * 1000;
        antispamEnable = true;
        start();
        log.info("Antispam started. Reject count " + rejectCount + " per " + rejectPerTime/1000 + " sec."
                +" ban on " + banTime/1000 + " sec.");
    }

    /**
     * Учет отклоненного запроса
     * @param request
     */
    public void addReject(RadiusPacket request) {
        if (!antispamEnable) {
            return;
        }
        String key = getKey(request);
        RequestCounter counter = rejectCounters.get(key);
        if (counter == null) {
            // The counter is constructed with the period in seconds, which is 120 by default.
            counter = new RequestCounter((int)(rejectPerTime/1000));
            rejectCounters.put(key, counter);
        }
        counter.addRequestCount();
        // On the rejectCount-th reject (10 by default), the key is banned from the current time.
        // Its counter is removed so that counting starts again after the ban.
        if (counter.getCount() >= rejectCount) {
            log.info("Add to ban: " + key);
            banStartTimes.put(key, System.currentTimeMillis());
            rejectCounters.remove(key);
        }
    }

    /**
     * Проверка на необходимость заблокировать клиента
     * @param request
     * @return
     */
    public boolean needBan(RadiusPacket request) {
        if (!antispamEnable) {
            return false;
        }
        long now = System.currentTimeMillis();
        String key = getKey(request);

        Long banStart = banStartTimes.get(key);
        // With the default banTime of 600000 ms, a key banned at time t reports true until just
        // before t + 600000. An expired entry already reports false even before run removes it.
        return banStart != null && (now - banStart) < banTime;
    }

    private String getKey(RadiusPacket packet) {
        // Appends each attribute's string value in configured order, writing "null" for a missing
        // attribute, with a space after each. With two attributes the key looks like "user1 null
        // ".
        StringBuilder key = new StringBuilder(20);
        for (RadiusAttributeInfo attr : keyAttributes) {
            RadiusAttribute attrValue = packet.getAttribute(attr.vendor, attr.type);
            if (attrValue != null) {
                key.append(attrValue.toString());
            } else {
                key.append("null");
            }
            key.append(" ");
        }
        return key.toString();
    }

    public void run() {
        // Loops until the inherited working flag is false.
        while (working) {
            try {
                long now = System.currentTimeMillis();
                Set<String> keysForRemove = new HashSet<>();
                for (Map.Entry<String, Long> entry : banStartTimes.entrySet()) {
                    long banStart = entry.getValue();
                    // Keys are collected first and removed afterwards, in a separate step. The
                    // test is strictly greater than banTime, so an entry at exactly banTime is
                    // kept until the next pass.
                    if ((now - banStart) > banTime) {
                        keysForRemove.add(entry.getKey());
                    }
                }
                banStartTimes.keySet().removeAll(keysForRemove);
                keysForRemove.clear();

                for (Map.Entry<String, RequestCounter> entry : rejectCounters.entrySet()) {
                    // A key whose counter reports zero is dropped. Its next reject creates a fresh
                    // counter.
                    if (entry.getValue().getCount() == 0) {
                        keysForRemove.add(entry.getKey());
                    }
                }
                rejectCounters.keySet().removeAll(keysForRemove);

                if (log.isDebugEnabled()) {
                    log.debug("Antispam ban size: " + banStartTimes.size() +
                            "; reject stat size: " + rejectCounters.size());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // An interrupted sleep is ignored, and the loop checks working again.
                sleep(REVISE_PERIOD);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public int getBanCount() {
        return banStartTimes.size();
    }

    public Collection<String> getBanList() {
        // Returns the map's live key view, so it reflects later bans and removals.
        return banStartTimes.keySet();
    }
}
