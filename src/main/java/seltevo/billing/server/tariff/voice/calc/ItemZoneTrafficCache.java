package seltevo.billing.server.tariff.voice.calc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Call seconds per login and traffic zone, added as calls are logged.
 */
public class ItemZoneTrafficCache {

    private final Map<String, Long> seconds = new ConcurrentHashMap<String, Long>();

    public void addZoneTraffic(int lid, int zone, int time) {
        seconds.merge(lid + "/" + zone, (long) time, Long::sum);
    }

    public long getZoneTraffic(int lid, int zone) {
        return seconds.getOrDefault(lid + "/" + zone, 0L);
    }
}
