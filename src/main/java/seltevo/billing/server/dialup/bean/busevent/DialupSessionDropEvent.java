package seltevo.billing.server.dialup.bean.busevent;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;

/**
 * Drop a session, found by its log record id, without asking the NAS.
 */
public class DialupSessionDropEvent extends BillingBusEvent {

    private final int moduleId;
    private final int logRecordId;

    public DialupSessionDropEvent(int moduleId, int logRecordId) {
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
