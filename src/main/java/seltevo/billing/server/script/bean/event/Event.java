package seltevo.billing.server.script.bean.event;

/**
 * Base of the events handed to event scripts: the event type, the module that raised it (0 for
 * the kernel) and the contract it concerns. Subclasses fill the fields.
 */
public abstract class Event {

    protected int typeId;
    protected int moduleId;
    protected int contractId;

    public int getTypeId() {
        return typeId;
    }

    public int getModuleId() {
        return moduleId;
    }

    public int getContractId() {
        return contractId;
    }
}
