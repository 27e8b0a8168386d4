/*
 * Holds one payment to a contract, which PaymentManager.updatePayment stores as a row of table
 * payment.
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A payment to a contract: date, payment type and sum.
 */
public class Payment {

    /**
     * Written as a java.sql.Date to the row's dt column.
     */
    private Date date;
    private int paymentTypeID;
    /**
     * BigDecimal keeps the amount exact when it is stored and later summed.
     */
    private BigDecimal summa;
    /**
     * The cid under which the payment row is stored.
     */
    private int contractID;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getPaymentTypeID() {
        return paymentTypeID;
    }

    public void setPaymentTypeID(int paymentTypeID) {
        this.paymentTypeID = paymentTypeID;
    }

    public BigDecimal getSumma() {
        return summa;
    }

    public void setSumma(BigDecimal summa) {
        this.summa = summa;
    }

    public int getContractID() {
        return contractID;
    }

    public void setContractID(int contractID) {
        this.contractID = contractID;
    }
}
