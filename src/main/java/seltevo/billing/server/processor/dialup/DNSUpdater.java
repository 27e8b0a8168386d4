/*
 * Keeps dynamic DNS A records in line with dialup sessions. registerHost and unregisterHost are
 * called from other threads and only enqueue tasks; a single background thread drains the queue in
 * order and sends TSIG-signed DNS UPDATE messages over UDP to the configured resolver. One
 * instance is held statically and replaced through initUpdater. The thread starts, and tasks are
 * queued, only when the zone, resolver, key name and key value are all set. Registration replaces
 * the host's A record with the session IP; removal deletes the name unless another connection with
 * the same host name started later.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.common.IPUtils;

import java.util.Calendar;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TSIG;
import org.xbill.DNS.Type;
import org.xbill.DNS.Update;

import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpRadiusProcessor;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.StopableThread;
import ru.seltevo.common.Utils;

public class DNSUpdater extends StopableThread {

    private static DNSUpdater updater;

    /**
     * The previous updater is shut down before its replacement is built; getUpdater returns null
     * until the first call here.
     */
    public static void initUpdater(Preferences setup, DialUpRadiusProcessor processor) {
        if (updater != null) {
            updater.shutdown();
        }
        updater = new DNSUpdater(setup, processor);
    }

    public static DNSUpdater getUpdater() {
        return updater;
    }

    private Logger log = Logger.getLogger("processor");

    private boolean updateDNS = false;

    /**
     * Unbounded and lock-free, because producers are session threads while the only consumer is
     * run().
     */
    private Queue<Task> queue = new ConcurrentLinkedQueue<Task>();

    private String zone;
    private String dnsResolver;

    private String sharedKeyName;
    private String sharedKeyValue;

    private int ttl;

    private DialUpRadiusProcessor processor;

    private DNSUpdater(Preferences setup, DialUpRadiusProcessor processor) {
        this.zone = setup.get("dyn.dns.zone", null);
        this.dnsResolver = setup.get("dyn.dns.resolver", null);
        this.sharedKeyName = setup.get("dyn.dns.shared.key.name", null);
        this.sharedKeyValue = setup.get("dyn.dns.shared.key.value", null);
        ttl = setup.getInt("dyn.dns.ttl", 3600);

        // Any blank setting leaves updateDNS false, which both keeps the thread from starting and
        // makes the register and unregister calls drop their tasks.
        updateDNS = Utils.notBlankString(this.zone)
                && Utils.notBlankString(this.dnsResolver)
                && Utils.notBlankString(this.sharedKeyName)
                && Utils.notBlankString(this.sharedKeyValue)
                ;

        this.processor = processor;

        log.info("Dynamic DNS init => " + updateDNS);
        if (updateDNS) {
            log.info("zone: " + zone
                    + "; resolver: " + dnsResolver
                    + "; sharedKeyName: " + sharedKeyName
                    + "; sharedKeyValue: ***");
            start();
        }
    }

    @Override
    public void run() {
        while (working) {
            try {
                // An empty queue is rechecked every 100 ms; a failing task is logged and skipped,
                // and it is not retried.
                Task nextTask = queue.poll();
                if (nextTask != null) {
                    if (nextTask.type == Task.TYPE_REGISTER) {
                        regHost(nextTask.session);
                    } else {
                        unregHost(nextTask.session);
                    }
                } else {
                    sleep(100);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        log.info("Stopping DnsUpdater");
    }

    public void registerHost(DialUpSessionRealtime session) {
        // Sessions with any other dynamic DNS type are ignored, as are all sessions while updating
        // is disabled.
        int dnsType = session.getDynDNSType();
        // 1 - имя по логину, 2 - имя по полному имени входа
        if (updateDNS && (
                dnsType == DialUpSessionRealtime.DYN_DNS_LOGIN
                        || dnsType == DialUpSessionRealtime.DYN_DNS_ENTER_LOGIN)
                ) {
            Task task = new Task();
            task.type = Task.TYPE_REGISTER;
            task.session = session;
            queue.add(task);
        }
    }

    public void unregisterHost(DialUpSessionRealtime session) {
        int dnsType = session.getDynDNSType();
        if (updateDNS && (dnsType == DialUpSessionRealtime.DYN_DNS_LOGIN
                || dnsType == DialUpSessionRealtime.DYN_DNS_ENTER_LOGIN)
                ) {
            Task task = new Task();
            task.type = Task.TYPE_UNREGISTER;
            task.session = session;
            queue.add(task);
        }
    }

    private void regHost(DialUpSessionRealtime session) {
        Name zone = null;
        Name host = null;
        Resolver res = null;

        try {
            zone = Name.fromString(this.zone);
            host = Name.fromString(getHostName(session), zone);
            Update update = new Update(zone);
            // replace drops any existing A records for the name and adds one with the session IP,
            // converted from its long form to a dotted string.
            update.replace(host, Type.A, ttl, IPUtils.convertLongIpToString(session.getIpAddress()));

            session.addLogInfo("Register dynamic host " + host + " => " + IPUtils.convertLongIpToString(session.getIpAddress()));
            res = new SimpleResolver(dnsResolver);
            res.setTSIGKey(new TSIG(TSIG.HMAC_MD5, sharedKeyName, sharedKeyValue));
            res.setTCP(false);
            Message reply = res.send(update);
            // A non-NOERROR answer is written only to the session log, while exceptions such as a
            // timeout go only to the processor log.
            if (reply.getRcode() != Rcode.NOERROR) {
                session.addLogError("Dynamic host not registered: " + Rcode.string(reply.getRcode()));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    private void unregHost(DialUpSessionRealtime session) {
        Name zone = null;
        Name host = null;
        Resolver res = null;

        try {
            String closedLogin = getHostName(session);
            Calendar closedStart = session.getStartTime();
            // Without a start time there is no way to tell whether a later session owns the
            // record, so it is left in place.
            if (closedStart == null) {
                session.addLogInfo("Skip remove DNS record, becouse startTime=null");
                return;
            }

            // Проверка на доп. сессии
            for (DialUpNasConnection nasCon : processor.connections()) {
                DialUpSessionRealtime dialupSession = nasCon.getSession();
                String login = getHostName(dialupSession);
                if (login.equals(closedLogin)) {
                    Calendar startTime = dialupSession.getStartTime();
                    if (startTime != null && (startTime.after(closedStart))) {
                        session.addLogInfo("DNS not removed, find later session");
                        return;
                    }
                }
            }

            zone = Name.fromString(this.zone);
            host = Name.fromString(closedLogin, zone);

            session.addLogInfo("Unregister dynamic host " + host);

            Update update = new Update(zone);
            // delete(host) removes every record type under the name, not only the A record.
            update.delete(host);
            res = new SimpleResolver(dnsResolver);
            res.setTSIGKey(new TSIG(TSIG.HMAC_MD5, sharedKeyName, sharedKeyValue));
            res.setTCP(false);
            Message reply = res.send(update);
            if (reply.getRcode() != Rcode.NOERROR) {
                session.addLogError("Dynamic host not removed: " + Rcode.string(reply.getRcode()));
            }
            return;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    private String getHostName(DialUpSessionRealtime session) {
        String result = null;
        int dynDNSType = session.getDynDNSType();
        String loginName = session.getLoginName();
        // ENTER_LOGIN turns "User@Dom" into "user-dom". The other type uses getLogin() plus "-"
        // and the text after the first '@' of the login name, when '@' is not the first character,
        // and it is not lower-cased. Example: getLogin() "user" with login name "x@Dom" gives
        // "user-Dom".
        if (dynDNSType == DialUpSessionRealtime.DYN_DNS_ENTER_LOGIN) {
            result = loginName.replace('@', '-').toLowerCase();
        } else {
            result = String.valueOf(session.getLogin().getLogin());
            int pos = loginName.indexOf('@');
            if (pos > 0) {
                result += "-" + loginName.substring(pos + 1);
            }
        }

        return result;
    }

    private static class Task {
        public static final int TYPE_REGISTER = 1;
        public static final int TYPE_UNREGISTER = 2;

        /**
         * Defaults to registration; both enqueue methods set the type explicitly.
         */
        public int type = TYPE_REGISTER;

        public DialUpSessionRealtime session;
    }

}
