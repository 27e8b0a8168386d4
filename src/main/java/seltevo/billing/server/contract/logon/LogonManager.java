package seltevo.billing.server.contract.logon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * Web logons of contracts: the journals of successful (contract_logon_ok) and failed
 * (contract_logon_error) logons, and the last attempt of each contract (contract_logon_last).
 */
public class LogonManager {

    private final Connection con;

    public LogonManager(Connection con) {
        this.con = con;
    }

    /** Journals a successful logon; authType c (contract password), a (admin password) or p (one-time password). */
    public void saveLogonOk(int cid, String addr, String sessionId, String authType) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO contract_logon_ok (cid, dt, ip, session_id, auth_type) VALUES (?, NOW(), ?, ?, ?)")) {
            ps.setInt(1, cid);
            ps.setString(2, addr);
            ps.setString(3, sessionId);
            ps.setString(4, authType);
            ps.executeUpdate();
        }
    }

    /** Journals a failed logon with the login given (request parameter user); cid -1 when no contract was found. */
    public void saveLogonError(int cid, String addr, HttpServletRequest request) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO contract_logon_error (cid, dt, ip, login) VALUES (?, NOW(), ?, ?)")) {
            ps.setInt(1, cid);
            ps.setString(2, addr);
            ps.setString(3, request.getParameter("user"));
            ps.executeUpdate();
        }
    }

    /** The contract's last attempt, or null when it has none. */
    public ContractLogonLast getContractLogonLast(int cid) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT dt FROM contract_logon_last WHERE cid=?")) {
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? new ContractLogonLast(rs.getTimestamp(1)) : null;
        }
    }

    /** Sets the contract's last attempt to now from addr; err -1 when it succeeded, 1 when it failed. */
    public void updateContractLogonLast(int cid, int err, String addr) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO contract_logon_last (cid, dt, ip, err) VALUES (?, NOW(), ?, ?) "
                + "ON DUPLICATE KEY UPDATE dt=VALUES(dt), ip=VALUES(ip), err=VALUES(err)")) {
            ps.setInt(1, cid);
            ps.setString(2, addr);
            ps.setInt(3, err);
            ps.executeUpdate();
        }
    }

    /** Keeps at most the newest records successful logons of the contract, none older than period days. */
    public void clearLogonOkLog(int cid, int records, int period) throws SQLException {
        clear("contract_logon_ok", cid, records, period);
    }

    /** As {@link #clearLogonOkLog} for the failed logons. */
    public void clearLogonErrorLog(int cid, int records, int period) throws SQLException {
        clear("contract_logon_error", cid, records, period);
    }

    private void clear(String table, int cid, int records, int period) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE cid=? AND (dt < NOW() - INTERVAL ? DAY OR id <= "
                + "(SELECT id FROM (SELECT id FROM " + table + " WHERE cid=? ORDER BY id DESC LIMIT 1 OFFSET ?) x))")) {
            ps.setInt(1, cid);
            ps.setInt(2, period);
            ps.setInt(3, cid);
            ps.setInt(4, records);
            ps.executeUpdate();
        }
    }
}
