/*
 * Lists the services of a contract that are in force on a given day, one ContractService per sid.
 * It uses a connection the caller supplies, and SQLException goes up to the caller.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import seltevo.billing.common.TimeUtils;

/**
 * Reads the services of contracts (table contract_service: cid, sid, date1, date2 null = open).
 */
public class ContractServiceManager {

    private final Connection con;

    public ContractServiceManager(Connection con) {
        this.con = con;
    }

    /** The contract's services in force on the day of date. */
    public List<ContractService> getContractServiceList(int cid, GregorianCalendar date) throws SQLException {
        List<ContractService> result = new ArrayList<ContractService>();
        // Both ends are inclusive, and a null date2 means no end. Example: a row from 1 March to
        // 31 March is returned for 31 March, but not for 1 April.
        try (PreparedStatement ps = con.prepareStatement("SELECT sid FROM contract_service WHERE cid=? AND date1<=? AND (date2 IS NULL OR date2>=?)")) {
            // The same day is bound to both date placeholders.
            java.sql.Date day = TimeUtils.convertCalendarToSqlDate(date);
            ps.setInt(1, cid);
            ps.setDate(2, day);
            ps.setDate(3, day);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ContractService service = new ContractService();
                service.setServiceID(rs.getInt(1));
                // Only the service id is filled in; when no row matches, the list is empty.
                result.add(service);
            }
        }
        return result;
    }
}
