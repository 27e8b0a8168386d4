package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import seltevo.billing.common.BGException;
import seltevo.billing.common.MacrosProcessor;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.tariff.TariffTreeSet;

/**
 * Reads contracts (table contract) and makes new ones from a pattern (table contract_pattern).
 */
public class ContractManager {

    private static final Logger log = Logger.getLogger(ContractManager.class);

    /** A contract is a super-contract when some contract names it as its super-contract. */
    private static final String SELECT = "SELECT c.id, c.title, c.status, c.closesumma, c.date2, c.independ, c.scid, "
        + "EXISTS (SELECT 1 FROM contract s WHERE s.scid=c.id) FROM contract c ";

    private final Connection con;

    public ContractManager(Connection con) {
        this.con = con;
    }

    /** The contract, or null when there is none (or on a read error, which is logged). */
    public Contract getContractByID(int id) {
        List<Contract> list = select("WHERE c.id=?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The sub-contracts of a super-contract, in id order. */
    public List<Contract> getSubContracts(int superId) {
        return select("WHERE c.scid=? ORDER BY c.id", superId);
    }

    /** The contract's tariff trees not ended before the date. */
    public TariffTreeSet getRealtimeTariffTreeSet(int cid, Calendar date, String module, int mid, boolean realtime) {
        return TariffTreeSet.load(con, cid, date);
    }

    /**
     * Makes a contract from the pattern, open from the date: its title (when null, the pattern's title
     * template with the macros <code>${name}</code> of titleParams filled in), password, status and
     * balance limit, the status period, the pattern's tariff tree and services from the date on.
     * With sub a sub-contract of superCid is made, with a balance of its own when subMode is 1.
     */
    public Contract createFromPattern(int patternId, String title, GregorianCalendar date, String pswd,
            Map<String, Object> titleParams, boolean sub, int superCid, int subMode) throws Exception {
        String template;
        BigDecimal closesumma;
        int status;
        int treeId;
        String sids;
        try (PreparedStatement ps = con.prepareStatement("SELECT title, closesumma, status, tree_id, sids FROM contract_pattern WHERE id=?")) {
            ps.setInt(1, patternId);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                throw new BGException("Contract pattern not found: " + patternId);
            }
            template = rs.getString(1);
            closesumma = rs.getBigDecimal(2);
            status = rs.getInt(3);
            treeId = rs.getInt(4);
            sids = rs.getString(5);
        }

        if (title == null) {
            Map<String, String> values = new HashMap<String, String>();
            for (Map.Entry<String, Object> e : titleParams.entrySet()) {
                if (e.getValue() != null) {
                    values.put(e.getKey(), e.getValue().toString());
                }
            }
            title = new MacrosProcessor(template).getProcessedString(values);
        }

        java.sql.Date date1 = TimeUtils.convertCalendarToSqlDate(date);
        int cid;
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO contract (title, pswd, date1, status, closesumma, scid, independ) VALUES (?, ?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, title);
            ps.setString(2, pswd);
            ps.setDate(3, date1);
            ps.setInt(4, status);
            ps.setBigDecimal(5, closesumma);
            ps.setInt(6, sub ? superCid : 0);
            ps.setBoolean(7, sub && subMode == 1);
            ps.executeUpdate();
            cid = ServerUtils.lastInsertId(ps);
        }

        insert("INSERT INTO contract_status (cid, status, date1) VALUES (?, ?, ?)", cid, status, date1);
        if (treeId > 0) {
            insert("INSERT INTO contract_tariff (cid, tree_id, date1) VALUES (?, ?, ?)", cid, treeId, date1);
        }
        for (Integer sid : Utils.toIntegerList(sids)) {
            insert("INSERT INTO contract_service (cid, sid, date1) VALUES (?, ?, ?)", cid, sid, date1);
        }

        return getContractByID(cid);
    }

    private void insert(String sql, int cid, int value, java.sql.Date date1) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, cid);
            ps.setInt(2, value);
            ps.setDate(3, date1);
            ps.executeUpdate();
        }
    }

    private List<Contract> select(String where, int param) {
        List<Contract> result = new ArrayList<Contract>();
        try (PreparedStatement ps = con.prepareStatement(SELECT + where)) {
            ps.setInt(1, param);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Contract contract = new Contract();
                contract.setID(rs.getInt(1));
                contract.setTitle(rs.getString(2));
                contract.setStatus(rs.getInt(3));
                contract.setBalanceLimit(rs.getBigDecimal(4));
                contract.setDateTo(rs.getDate(5));
                contract.setIndepend(rs.getBoolean(6));
                contract.setSuperId(rs.getInt(7));
                contract.setSuper(rs.getBoolean(8));
                result.add(contract);
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }
}
