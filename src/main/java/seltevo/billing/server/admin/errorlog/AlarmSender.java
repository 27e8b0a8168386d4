package seltevo.billing.server.admin.errorlog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

/**
 * Sends administrator alarms to the log, at most one per key within a given period.
 */
public class AlarmSender {

    private static final Logger log = Logger.getLogger(AlarmSender.class);

    private static final Map<String, Long> lastSendTime = new HashMap<String, Long>();

    /**
     * Whether an alarm with this key may go out at time (ms): true if none was allowed in the
     * last period ms, and then time counts as the key's last alarm.
     */
    public static synchronized boolean needAlarmSend(String key, long time, long period) {
        Long last = lastSendTime.get(key);
        if (last != null && time - last < period) {
            return false;
        }
        lastSendTime.put(key, time);
        return true;
    }

    public static void sendAlarm(AlarmErrorMessage message, long time) {
        log.error(new StringBuilder("ALARM [").append(message.getKey()).append("] ").append(new Date(time))
                .append(' ').append(message.getTitle()).append('\n').append(message.getMessage()).toString(),
                message.getThrowable());
    }
}
