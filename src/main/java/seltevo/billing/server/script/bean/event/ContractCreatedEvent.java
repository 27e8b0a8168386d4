/*
 * Carries a newly created contract to event scripts and copies its id into the inherited
 * contractId.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.Contract;

/**
 * A contract was created.
 */
public class ContractCreatedEvent extends Event {

    private final Contract contract;

    public ContractCreatedEvent(Contract contract) {
        this.contract = contract;
        this.contractId = contract.getID();
    }

    public Contract getContract() {
        return contract;
    }
}
