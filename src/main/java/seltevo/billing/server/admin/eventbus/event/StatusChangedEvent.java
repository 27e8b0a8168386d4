package seltevo.billing.server.admin.eventbus.event;

/**
 * The status of a contract was changed; status 0 lets the contract work.
 */
public class StatusChangedEvent extends BillingBusEvent {

    private final int contractId;
    private final int newStatus;

    public StatusChangedEvent(int contractId, int newStatus) {
        this.contractId = contractId;
        this.newStatus = newStatus;
    }

    public int getContractId() {
        return contractId;
    }

    public int getNewStatus() {
        return newStatus;
    }
}
