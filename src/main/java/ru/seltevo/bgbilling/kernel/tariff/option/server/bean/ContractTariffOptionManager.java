package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * Reads contract tariff options from contract_tariff_option.
 */
public class ContractTariffOptionManager {

    private final Connection con;

    public ContractTariffOptionManager(Connection con) {
        this.con = con;
    }

    /** The options of contract cid in force on the day of date (date2 null = open), by option id. */
    public ContractTariffOptionList getContractRealtimeTariffOptionList(int cid, Date date) throws SQLException {
        ContractTariffOptionList result = new ContractTariffOptionList();
        try (PreparedStatement ps = con.prepareStatement("SELECT option_id FROM contract_tariff_option WHERE cid=? AND date1<=? AND (date2 IS NULL OR date2>=?) ORDER BY option_id")) {
            java.sql.Date day = new java.sql.Date(date.getTime());
            ps.setInt(1, cid);
            ps.setDate(2, day);
            ps.setDate(3, day);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getInt(1));
            }
        }
        return result;
    }
}
