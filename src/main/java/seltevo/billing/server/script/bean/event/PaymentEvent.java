package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.Payment;

/**
 * A payment was added to a contract by module moduleId (0 for the kernel).
 */
public class PaymentEvent extends Event {

    private final Payment payment;

    public PaymentEvent(int moduleId, Payment payment) {
        this.moduleId = moduleId;
        this.payment = payment;
        this.contractId = payment.getContractID();
    }

    public Payment getPayment() {
        return payment;
    }
}
