package seltevo.billing.server;

/**
 * A web login found by a module's ModuleAuth: the contract it opens, the contract title and the
 * stored password (plain or its digest).
 */
public class ModuleUser {

    private final int contractId;
    private final String contractTitle;
    private final String password;

    public ModuleUser(int contractId, String contractTitle, String password) {
        this.contractId = contractId;
        this.contractTitle = contractTitle;
        this.password = password;
    }

    public int getContractId() {
        return contractId;
    }

    public String getContractTitle() {
        return contractTitle;
    }

    public String getPassword() {
        return password;
    }

    /** Without the password. */
    @Override
    public String toString() {
        return "contractId=" + contractId + "; contractTitle=" + contractTitle;
    }
}
