/*
 * Immutable bus event naming the deleted login by module id and login id. No other data about the
 * login is carried.
 */
package seltevo.billing.server.call.bean.busevent;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;

/**
 * A login of a module was deleted.
 */
public class LoginDeleteEvent extends BillingBusEvent {

    private final int moduleId;
    private final int loginId;

    public LoginDeleteEvent(int moduleId, int loginId) {
        this.moduleId = moduleId;
        this.loginId = loginId;
    }

    public int getModuleId() {
        return moduleId;
    }

    public int getLoginId() {
        return loginId;
    }
}
