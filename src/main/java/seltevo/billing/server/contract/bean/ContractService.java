package seltevo.billing.server.contract.bean;

/**
 * A service a contract may use over a date range (a row of table contract_service).
 */
public class ContractService {

    private int serviceID;

    public int getServiceID() {
        return serviceID;
    }

    void setServiceID(int serviceID) {
        this.serviceID = serviceID;
    }
}
