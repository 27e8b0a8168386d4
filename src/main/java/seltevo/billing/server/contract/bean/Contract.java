package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import seltevo.billing.server.tariff.TariffTreeSet;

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
    private TariffTreeSet tts;
    private ContractTariffOptionList tariffOptions;

    public int getID() {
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

    void setStatus(int status) {
        this.status = status;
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

    void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    /** A sub-contract with a balance of its own. */
    public boolean isIndepend() {
        return independ;
    }

    void setIndepend(boolean independ) {
        this.independ = independ;
    }

    /** A contract that has sub-contracts. */
    public boolean isSuper() {
        return superContract;
    }

    void setSuper(boolean superContract) {
        this.superContract = superContract;
    }

    /** The super-contract of a sub-contract. */
    public int getSuperId() {
        return superId;
    }

    void setSuperId(int superId) {
        this.superId = superId;
    }

    /** The tariff trees a realtime session bills by. */
    public TariffTreeSet getTts() {
        return tts;
    }

    public void setTts(TariffTreeSet tts) {
        this.tts = tts;
    }

    public ContractTariffOptionList getTariffOptions() {
        return tariffOptions;
    }

    public void setTariffOptions(ContractTariffOptionList tariffOptions) {
        this.tariffOptions = tariffOptions;
    }

    /** The money left above the balance limit at the time (the balance minus the limit). */
    public float getBalanceRest(Connection con, Calendar time) {
        return new BalanceUtils(con).getBalance(time.getTime(), this).subtract(balanceLimit).floatValue();
    }

    @Override
    public String toString() {
        return "Contract id=" + id + " title=" + title + " status=" + status + " limit=" + balanceLimit;
    }
}
