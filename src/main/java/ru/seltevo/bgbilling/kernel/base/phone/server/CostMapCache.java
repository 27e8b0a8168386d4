package ru.seltevo.bgbilling.kernel.base.phone.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import seltevo.billing.common.BGException;

/**
 * The minute prices of the call directions of a phone module, from voice_cost. Loaded once per
 * module.
 */
public class CostMapCache {

    private static final Map<Integer, CostMapCache> caches = new ConcurrentHashMap<Integer, CostMapCache>();

    /** dest → price of a minute */
    private final Map<Integer, Float> costs = new HashMap<Integer, Float>();

    /** The prices of module mid; a read error is thrown and the next call tries again. */
    public static CostMapCache getInstance(Connection con, int mid) throws BGException {
        CostMapCache cache = caches.get(mid);
        if (cache == null) {
            cache = new CostMapCache();
            try (PreparedStatement ps = con.prepareStatement("SELECT dest, cost FROM voice_cost WHERE mid=?")) {
                ps.setInt(1, mid);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    cache.costs.put(rs.getInt(1), rs.getFloat(2));
                }
            } catch (SQLException e) {
                throw new BGException("Can't load the cost map of module " + mid + ": " + e.getMessage(), e);
            }
            caches.put(mid, cache);
        }
        return cache;
    }

    /** The price of a minute to direction dest, or null when the map has none. */
    public Float getCost(int dest) {
        return costs.get(dest);
    }
}
