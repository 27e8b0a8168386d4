package seltevo.billing.server.contract.logon;

import java.util.Date;

/**
 * The last web logon attempt of a contract.
 */
public class ContractLogonLast {

    private final Date dateTime;

    public ContractLogonLast(Date dateTime) {
        this.dateTime = dateTime;
    }

    public Date getDateTime() {
        return dateTime;
    }
}
