package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stores payments (table payment). The balance is not touched: callers update it after.
 */
public class PaymentManager {

    private final Connection con;

    public PaymentManager(Connection con) {
        this.con = con;
    }

    /** Adds the payment, dated on the day of its date. */
    public void updatePayment(Payment payment) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO payment (cid, dt, pt, summa) VALUES (?, ?, ?, ?)")) {
            ps.setInt(1, payment.getContractID());
            ps.setDate(2, new java.sql.Date(payment.getDate().getTime()));
            ps.setInt(3, payment.getPaymentTypeID());
            ps.setBigDecimal(4, payment.getSumma());
            ps.executeUpdate();
        }
    }
}
