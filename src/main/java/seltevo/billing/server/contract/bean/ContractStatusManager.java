package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.common.model.Period;

/**
 * Reads the status periods of contracts (table contract_status: cid, status, date1, date2 null = open).
 */
public class ContractStatusManager {

    private final Connection con;

    public ContractStatusManager(Connection con) {
        this.con = con;
    }

    /**
     * The periods of the contract in one of the statuses that overlap the days from..to (to null =
     * open), in order of their start.
     */
    public List<Period> getPeriodList(int cid, Set<Integer> statuses, Date from, Date to) throws SQLException {
        List<Period> result = new ArrayList<Period>();
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < statuses.size(); i++) {
            in.append(i == 0 ? "?" : ", ?");
        }
        try (PreparedStatement ps = con.prepareStatement("SELECT date1, date2 FROM contract_status WHERE cid=? AND status IN (" + in
                + ") AND (date2 IS NULL OR date2>=?)" + (to != null ? " AND date1<=?" : "") + " ORDER BY date1")) {
            int index = 1;
            ps.setInt(index++, cid);
            for (int status : statuses) {
                ps.setInt(index++, status);
            }
            ps.setDate(index++, new java.sql.Date(from.getTime()));
            if (to != null) {
                ps.setDate(index++, new java.sql.Date(to.getTime()));
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(new Period(rs.getDate(1), rs.getDate(2)));
            }
        }
        return result;
    }
}
