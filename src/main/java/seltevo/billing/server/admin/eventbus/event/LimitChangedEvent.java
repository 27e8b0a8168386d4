/*
 * Immutable bus event carrying the contract id and the limit it was set to. Listeners receive it
 * in a batch through BillingEventBus.
 */
package seltevo.billing.server.admin.eventbus.event;

import java.math.BigDecimal;

/**
 * The balance limit of a contract was changed.
 */
public class LimitChangedEvent extends BillingBusEvent {

    private final int contractId;
    /**
     * A BigDecimal keeps the limit amount exact.
     */
    private final BigDecimal newLimit;

    public LimitChangedEvent(int contractId, BigDecimal newLimit) {
        this.contractId = contractId;
        this.newLimit = newLimit;
    }

    public int getContractId() {
        return contractId;
    }

    public BigDecimal getNewLimit() {
        return newLimit;
    }
}
