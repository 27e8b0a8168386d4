/*
 * Loads the NAS rows of one module over a connection supplied by the caller. getNasList returns
 * the NASes valid on a date, without their configuration. setNasConfig then reads the config text
 * into a chosen NAS by its id. Both methods close their statement but leave the connection open.
 */
package seltevo.billing.server.call.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import seltevo.billing.common.TimeUtils;

/**
 * Reads the NASes of module mid from table nas.
 */
public class NasManager {

    /**
     * Every query uses this connection. The manager never closes it.
     */
    private final Connection con;
    private final int mid;

    public NasManager(Connection con, int mid) {
        this.con = con;
        this.mid = mid;
    }

    /**
     * The NASes whose period (date1..date2, null = open) holds the date, by id; their
     * configuration is read by setNasConfig.
     */
    public List<NAS> getNasList(Calendar date) throws SQLException {
        List<NAS> result = new ArrayList<NAS>();
        // A null date1 or date2 counts as open, so a NAS with both null matches any date. Both
        // bounds are inclusive: a date2 equal to the given date still matches.
        PreparedStatement ps = con.prepareStatement("SELECT id, ip, identifier, secret, vendor, script FROM nas WHERE mid=?"
            + " AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) ORDER BY id");
        ps.setInt(1, mid);
        ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date));
        ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date));
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            NAS nas = new NAS();
            nas.id = rs.getInt(1);
            // The address is read as a long, so a value with the high bit set stays positive.
            nas.ipAddress = rs.getLong(2);
            nas.identifier = rs.getString(3);
            nas.secret = rs.getString(4);
            nas.vendor = rs.getInt(5);
            nas.script = rs.getString(6);
            result.add(nas);
        }
        // Closing the statement also closes its result set.
        ps.close();
        return result;
    }

    /** Reads the configuration text of the NAS into it. */
    public void setNasConfig(NAS nas) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT config FROM nas WHERE id=?");
        ps.setInt(1, nas.id);
        ResultSet rs = ps.executeQuery();
        // When no row has this id, configString keeps its old value, which is null for a NAS fresh
        // from getNasList.
        if (rs.next()) {
            nas.configString = rs.getString(1);
        }
        ps.close();
    }
}
