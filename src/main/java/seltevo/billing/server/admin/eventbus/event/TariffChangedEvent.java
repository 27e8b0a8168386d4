package seltevo.billing.server.admin.eventbus.event;

/**
 * The tariffs of a contract were changed.
 */
public class TariffChangedEvent extends BillingBusEvent {

    private final int contractId;

    public TariffChangedEvent(int contractId) {
        this.contractId = contractId;
    }

    public int getContractId() {
        return contractId;
    }
}
