/*
 * Checks AlarmSender.needAlarmSend's per-key throttle. A key gets true, then false until a full
 * period after its last true, and other keys are not affected. At 30999, only 29999 ms have
 * passed, and at 31000 exactly 30000 have, which is allowed again.
 */
package seltevo.billing.server.admin.errorlog;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AlarmSenderTest {

    @Test
    void allowsOneAlarmPerKeyWithinPeriod() {
        assertTrue(AlarmSender.needAlarmSend("test.key", 1000, 30000));
        assertFalse(AlarmSender.needAlarmSend("test.key", 30999, 30000));
        assertTrue(AlarmSender.needAlarmSend("test.other", 30999, 30000));
        assertTrue(AlarmSender.needAlarmSend("test.key", 31000, 30000));
    }
}
