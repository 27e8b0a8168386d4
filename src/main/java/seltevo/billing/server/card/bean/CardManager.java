/*
 * Looks up and updates the cards of card module mid. findCard reads one card row by its code into
 * a Card. addCardToContract and activated first change the in-memory Card and then write the same
 * value to its row through the shared update helper. Each public call takes its own connection
 * from the setup's pool and hands it to ServerUtils.closeConnection in a finally block. SQL errors
 * are logged, not thrown.
 */
package seltevo.billing.server.card.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.radius.RadiusSetup;

/**
 * Cards of card module mid, each call on its own connection from the setup's pool. Errors are
 * logged: a card that cannot be read is not found.
 */
public class CardManager {

    private static final Logger logger = Logger.getLogger(CardManager.class);

    private final RadiusSetup setup;
    /**
     * Only findCard filters by mid; the updates pick the row by card id alone.
     */
    private final int mid;

    public CardManager(RadiusSetup setup, int mid) {
        this.setup = setup;
        this.mid = mid;
    }

    /** The card with this code, or null. */
    public Card findCard(String code) {
        Card result = null;
        Connection con = setup.getDBConnectionFromPool();
        try {
            // The getters below read columns by position, so this column list and the
            // getInt/getString indexes must change together.
            PreparedStatement ps = con.prepareStatement("SELECT id, code, pin, series_id, pattern_id, type, service_id, cid, status, date1, date2"
                + " FROM card WHERE mid=? AND code=?");
            ps.setInt(1, mid);
            ps.setString(2, code);
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is read, so if mid and code match several rows the
            // others are ignored.
            if (rs.next()) {
                result = new Card();
                result.id = rs.getInt(1);
                result.cardCode = rs.getString(2);
                result.cardPinCode = rs.getString(3);
                result.seriesId = rs.getInt(4);
                result.patternId = rs.getInt(5);
                result.type = rs.getInt(6);
                result.serviceActivateID = rs.getInt(7);
                result.contractID = rs.getInt(8);
                result.status = rs.getInt(9);
                result.date1 = rs.getDate(10);
                result.date2 = rs.getDate(11);
            }
            ps.close();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            ServerUtils.closeConnection(con);
        }
        return result;
    }

    /** Records that the card went to contract cid on the date. */
    public void addCardToContract(GregorianCalendar date, Card card, int cid) {
        // The field is set before the write, so the Card shows the new contract even when the
        // update fails and is only logged.
        card.contractID = cid;
        update("UPDATE card SET cid=?, date_contract=? WHERE id=?", cid, TimeUtils.convertCalendarToSqlDate(date), card.id);
    }

    /** Sets the card's status (see {@link Card}). */
    public void activated(Card card, int status) {
        card.status = status;
        update("UPDATE card SET status=? WHERE id=?", status, card.id);
    }

    /**
     * Binds params in order to the query's placeholders with setObject; the count of params must
     * equal the count of question marks.
     */
    private void update(String query, Object... params) {
        Connection con = setup.getDBConnectionFromPool();
        try {
            PreparedStatement ps = con.prepareStatement(query);
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters start at 1. For addCardToContract, cid goes to 1, the SQL date
                // to 2 and card.id to 3.
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            ServerUtils.closeConnection(con);
        }
    }
}
