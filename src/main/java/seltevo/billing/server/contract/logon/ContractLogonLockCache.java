package seltevo.billing.server.contract.logon;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.Server;

/**
 * Web logon attempts per login name, in memory. A name with web.logon.lock.count attempts (default
 * 10) within the last web.logon.lock.time seconds (default 300) is locked until enough of them
 * are older than that.
 */
public class ContractLogonLockCache {

    private final int count;
    private final long time;
    private final Map<String, List<Long>> attempts = new HashMap<String, List<Long>>();

    public ContractLogonLockCache() {
        Setup setup = Server.getSetupData();
        count = setup.getInt("web.logon.lock.count", 10);
        time = setup.getInt("web.logon.lock.time", 300) * 1000L;
    }

    /** When the name's lock ends, or null when it is not locked. */
    public synchronized Date checkLogonLock(String name) {
        List<Long> list = attempts.get(name);
        if (list == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        list.removeIf(t -> t <= now - time);
        if (list.isEmpty()) {
            attempts.remove(name);
        }
        return list.size() < count ? null : new Date(list.get(list.size() - count) + time);
    }

    /** Counts an attempt to log in as the name (to contract cid). */
    public synchronized void updateLogonLock(int cid, String name) {
        attempts.computeIfAbsent(name, k -> new ArrayList<Long>()).add(System.currentTimeMillis());
    }
}
