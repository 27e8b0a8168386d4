package seltevo.billing.server.tariff.voice.calc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Finds the call direction (dest) and traffic zone of a phone number by its longest prefix listed
 * in voice_dest for the module. Loaded once per module.
 */
public class ZoneDestFinder {

    private static final Logger log = Logger.getLogger(ZoneDestFinder.class);
    private static final Map<Integer, ZoneDestFinder> finders = new ConcurrentHashMap<Integer, ZoneDestFinder>();

    /** prefix → {dest, zone} */
    private final Map<String, int[]> prefixes = new HashMap<String, int[]>();

    /** The finder of module mid; a read error is logged and leaves the finder empty. */
    public static ZoneDestFinder getZoneFinder(Connection con, int mid) {
        return finders.computeIfAbsent(mid, m -> {
            ZoneDestFinder finder = new ZoneDestFinder();
            try (PreparedStatement ps = con.prepareStatement("SELECT prefix, dest, zone FROM voice_dest WHERE mid=?")) {
                ps.setInt(1, m);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    finder.prefixes.put(rs.getString(1), new int[] { rs.getInt(2), rs.getInt(3) });
                }
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
            }
            return finder;
        });
    }

    /** {dest, zone} of the longest listed prefix of phone, or null when none is listed. */
    public int[] find(String phone) {
        for (int len = phone.length(); len > 0; len--) {
            int[] found = prefixes.get(phone.substring(0, len));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
