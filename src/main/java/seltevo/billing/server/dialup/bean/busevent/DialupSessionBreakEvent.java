package seltevo.billing.server.dialup.bean.busevent;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;

/**
 * Break a session, found by its log record id, through the NAS.
 */
public class DialupSessionBreakEvent extends BillingBusEvent {

    private final int moduleId;
    private final int logRecordId;

    public DialupSessionBreakEvent(int moduleId, int logRecordId) {
        this.moduleId = moduleId;
        this.logRecordId = logRecordId;
    }

    public int getModuleId() {
        return moduleId;
    }

    public int getLogRecordId() {
        return logRecordId;
    }
}
