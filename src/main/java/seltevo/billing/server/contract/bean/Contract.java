package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A contract: id, title, status (0 = may work), balance limit, end date and its place among
 * super-contracts and sub-contracts.
 */
public class Contract {

    private int id;
    private String title;
    private int status;
    private BigDecimal balanceLimit;
    private Date dateTo;
    private boolean independ;
    private boolean superContract;
    private int superId;

    public int getID() {
        return id;
    }

    /** Same as {@link #getID()}; callers use both spellings. */
    public int getId() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStatus() {
        return status;
    }

    public BigDecimal getBalanceLimit() {
        return balanceLimit;
    }

    public void setBalanceLimit(BigDecimal balanceLimit) {
        this.balanceLimit = balanceLimit;
    }

    public Date getDateTo() {
        return dateTo;
    }

    /** A sub-contract with a balance of its own. */
    public boolean isIndepend() {
        return independ;
    }

    /** A contract that has sub-contracts. */
    public boolean isSuper() {
        return superContract;
    }

    /** The super-contract of a sub-contract. */
    public int getSuperId() {
        return superId;
    }

    @Override
    public String toString() {
        return "Contract id=" + id + " title=" + title + " status=" + status + " limit=" + balanceLimit;
    }
}
