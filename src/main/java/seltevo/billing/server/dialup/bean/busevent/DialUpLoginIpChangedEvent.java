/*
 * Carries a module id, a login id and an address set to listeners on the billing bus; each field
 * is set once, in the constructor, and is only read afterwards through the getters.
 */
package seltevo.billing.server.dialup.bean.busevent;

import java.util.Set;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;

/**
 * The static addresses of a dial-up login were changed.
 */
public class DialUpLoginIpChangedEvent extends BillingBusEvent {

    private final int moduleId;
    private final int loginId;
    private final Set<Long> addrList;

    public DialUpLoginIpChangedEvent(int moduleId, int loginId, Set<Long> addrList) {
        this.moduleId = moduleId;
        this.loginId = loginId;
        this.addrList = addrList;
    }

    public int getModuleId() {
        return moduleId;
    }

    public int getLoginId() {
        return loginId;
    }

    /**
     * This is the set the constructor received, not a copy, so any later change the caller makes
     * to it shows here.
     */
    public Set<Long> getAddrList() {
        return addrList;
    }
}
