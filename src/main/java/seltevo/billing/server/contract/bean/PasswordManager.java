package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One-time passwords of contracts (table contract_password_once): each logs in to its contract once.
 */
public class PasswordManager {

    private final Connection con;

    public PasswordManager(Connection con) {
        this.con = con;
    }

    /** The title of the contract the one-time password belongs to, or null. */
    public String findContractTitle(String password) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT c.title FROM contract_password_once p JOIN contract c ON c.id=p.cid WHERE p.pswd=?")) {
            ps.setString(1, password);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Removes the one-time password. */
    public void deleteContractTitle(String password) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM contract_password_once WHERE pswd=?")) {
            ps.setString(1, password);
            ps.executeUpdate();
        }
    }
}
