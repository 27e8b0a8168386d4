package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

import seltevo.billing.common.TimeUtils;

/**
 * Contract balances. Payments (table payment) and accounts, the money taken for services (table
 * contract_account, per day and service), are kept per day. Table contract_balance holds one row per
 * contract and month: summa1 the incoming balance, summa2 the payments and summa3 the accounts of the
 * month, so the outgoing balance is summa1 + summa2 - summa3 and is the next month's incoming one.
 * Read and write errors are logged.
 */
public class BalanceUtils {

    private static final Logger log = Logger.getLogger(BalanceUtils.class);

    private final Connection con;

    public BalanceUtils(Connection con) {
        this.con = con;
    }

    public BigDecimal getBalance(Date date, Contract contract) {
        return getBalance(date, contract.getID());
    }

    /**
     * The balance at the end of the day of date: the incoming balance of its month plus the payments
     * minus the accounts of that month up to and including the day.
     */
    public BigDecimal getBalance(Date date, int cid) {
        Calendar month = month(date);
        java.sql.Date from = TimeUtils.convertCalendarToSqlDate(month);
        java.sql.Date to = new java.sql.Date(date.getTime());
        try {
            return incoming(cid, month, true)
                .add(sum("SELECT SUM(summa) FROM payment WHERE cid=? AND dt>=? AND dt<=?", cid, from, to))
                .subtract(sum("SELECT SUM(summa) FROM contract_account WHERE cid=? AND dt>=? AND dt<=?", cid, from, to));
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return BigDecimal.ZERO;
        }
    }

    /** Recomputes the month rows from the month of date on, e.g. after a payment dated then. */
    public void updateBalance(Date date, int cid) {
        rebuild(cid, month(date));
    }

    /** Adds money taken for service sid on the day of date. */
    public void addContractAccount(int cid, Date date, int sid, float summa) {
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO contract_account (cid, dt, sid, summa) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE summa=summa+VALUES(summa)")) {
            ps.setInt(1, cid);
            ps.setDate(2, new java.sql.Date(date.getTime()));
            ps.setInt(3, sid);
            ps.setFloat(4, summa);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    /** Recomputes the month rows from the month of time on, from the accounts and payments. */
    public void setBalanceFromAccount(Contract contract, Calendar time) {
        rebuild(contract.getID(), month(time.getTime()));
    }

    /**
     * Adds summa, already written with {@link #addContractAccount}, to the accounts of the month of
     * time and takes it from the incoming balance of the later months. Without a row for the month the
     * rows are recomputed.
     */
    public void addBalanceAccount(Contract contract, Calendar time, float summa) {
        int cid = contract.getID();
        Calendar month = month(time.getTime());
        try (PreparedStatement ps = con.prepareStatement("UPDATE contract_balance SET summa3=summa3+? WHERE cid=? AND yy=? AND mm=?");
                PreparedStatement later = con.prepareStatement("UPDATE contract_balance SET summa1=summa1-? WHERE cid=? AND yy*12+mm>?")) {
            ps.setFloat(1, summa);
            ps.setInt(2, cid);
            ps.setInt(3, month.get(Calendar.YEAR));
            ps.setInt(4, month.get(Calendar.MONTH) + 1);
            if (ps.executeUpdate() == 0) {
                rebuild(cid, month);
            } else {
                later.setFloat(1, summa);
                later.setInt(2, cid);
                later.setInt(3, key(month));
                later.executeUpdate();
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    /** Writes the row of the month and then of every later month that has one, in order. */
    private void rebuild(int cid, Calendar month) {
        try {
            List<Integer> keys = new ArrayList<Integer>();
            keys.add(key(month));
            try (PreparedStatement ps = con.prepareStatement("SELECT yy*12+mm FROM contract_balance WHERE cid=? AND yy*12+mm>? ORDER BY yy, mm")) {
                ps.setInt(1, cid);
                ps.setInt(2, key(month));
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    keys.add(rs.getInt(1));
                }
            }
            for (int key : keys) {
                Calendar start = new GregorianCalendar((key - 1) / 12, (key - 1) % 12, 1);
                Calendar next = (Calendar) start.clone();
                next.add(Calendar.MONTH, 1);
                java.sql.Date from = TimeUtils.convertCalendarToSqlDate(start);
                java.sql.Date to = TimeUtils.convertCalendarToSqlDate(next);
                try (PreparedStatement ps = con.prepareStatement("REPLACE INTO contract_balance (cid, yy, mm, summa1, summa2, summa3) VALUES (?, ?, ?, ?, ?, ?)")) {
                    ps.setInt(1, cid);
                    ps.setInt(2, start.get(Calendar.YEAR));
                    ps.setInt(3, start.get(Calendar.MONTH) + 1);
                    ps.setBigDecimal(4, incoming(cid, start, false));
                    ps.setBigDecimal(5, sum("SELECT SUM(summa) FROM payment WHERE cid=? AND dt>=? AND dt<?", cid, from, to));
                    ps.setBigDecimal(6, sum("SELECT SUM(summa) FROM contract_account WHERE cid=? AND dt>=? AND dt<?", cid, from, to));
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * The incoming balance of the month: its own summa1 (when withOwn and the row exists), else the
     * outgoing balance of the last earlier month that has a row, else 0.
     */
    private BigDecimal incoming(int cid, Calendar month, boolean withOwn) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT yy*12+mm, summa1, summa1+summa2-summa3 FROM contract_balance WHERE cid=? AND yy*12+mm" + (withOwn ? "<=" : "<") + "? ORDER BY yy DESC, mm DESC LIMIT 1")) {
            ps.setInt(1, cid);
            ps.setInt(2, key(month));
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return BigDecimal.ZERO;
            }
            return rs.getInt(1) == key(month) ? rs.getBigDecimal(2) : rs.getBigDecimal(3);
        }
    }

    private BigDecimal sum(String sql, int cid, java.sql.Date from, java.sql.Date to) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, cid);
            ps.setDate(2, from);
            ps.setDate(3, to);
            ResultSet rs = ps.executeQuery();
            rs.next();
            BigDecimal result = rs.getBigDecimal(1);
            return result != null ? result : BigDecimal.ZERO;
        }
    }

    /** The first day of the month of date. */
    private static Calendar month(Date date) {
        Calendar month = TimeUtils.clear_HOUR_MIN_MIL_SEC(TimeUtils.convertDateToCalendar(date));
        month.set(Calendar.DAY_OF_MONTH, 1);
        return month;
    }

    /** yy*12+mm of the month, as in the queries. */
    private static int key(Calendar month) {
        return month.get(Calendar.YEAR) * 12 + month.get(Calendar.MONTH) + 1;
    }
}
