/*
 * Reads the title of a card series of module mid, on a connection the caller supplies and that is
 * never closed here.
 */
package seltevo.billing.server.card.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Card series of card module mid (table card_series).
 */
public class CardSeriesManager {

    private static final Logger logger = Logger.getLogger(CardSeriesManager.class);

    /**
     * The caller owns this connection; each call prepares its own statement on it.
     */
    private final Connection con;
    private final int mid;

    public CardSeriesManager(Connection con, int mid) {
        this.con = con;
        this.mid = mid;
    }

    /** Title of the series, or null when there is none (errors are logged). */
    public String getSeriesTitle(int id) {
        String result = null;
        try {
            // Both id and mid must match, so a series id from another module gives null.
            PreparedStatement ps = con.prepareStatement("SELECT title FROM card_series WHERE id=? AND mid=?");
            ps.setInt(1, id);
            ps.setInt(2, mid);
            ResultSet rs = ps.executeQuery();
            // Only the first row is read when several match.
            if (rs.next()) {
                result = rs.getString(1);
            }
            ps.close();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }
}
