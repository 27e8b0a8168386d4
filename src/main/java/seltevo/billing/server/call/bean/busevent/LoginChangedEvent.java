/*
 * Immutable bus event for a changed login. Its values are fixed at construction. Listeners pick it
 * out by class, then use the module id and login id to find the login.
 */
package seltevo.billing.server.call.bean.busevent;

import java.util.Date;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;

/**
 * A login was changed: its status (true = on) and its period.
 */
public class LoginChangedEvent extends BillingBusEvent {

    private final int moduleId;
    private final int loginId;
    /**
     * A boolean flag, unlike the numeric status column of table login, where 0 means on.
     */
    private final boolean newStatus;
    private final Date dateFrom;
    private final Date dateTo;

    public LoginChangedEvent(int moduleId, int loginId, boolean newStatus, Date dateFrom, Date dateTo) {
        this.moduleId = moduleId;
        this.loginId = loginId;
        this.newStatus = newStatus;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public int getModuleId() {
        return moduleId;
    }

    public int getLoginId() {
        return loginId;
    }

    public boolean getNewStatus() {
        return newStatus;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }
}
