package seltevo.billing.server.admin.eventbus.event;

/**
 * The tariff options of a contract were changed.
 */
public class TariffOptionChanged extends BillingBusEvent {

    private final int contractId;

    public TariffOptionChanged(int contractId) {
        this.contractId = contractId;
    }

    public int getContractId() {
        return contractId;
    }
}
