package seltevo.billing.server.tariff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.common.model.Period;
import seltevo.billing.common.TimeUtils;

/**
 * The tariff trees of one contract, each in force for whole days from date1 to date2 (open when
 * null), in the order of their start.
 */
public class TariffTreeSet {

    private static final Logger log = Logger.getLogger(TariffTreeSet.class);

    private final List<TariffSetEntry> entries;

    TariffTreeSet(List<TariffSetEntry> entries) {
        this.entries = entries;
    }

    /**
     * The contract's entries of contract_tariff not ended before the date. A read error is logged
     * and leaves the entries read so far.
     */
    public static TariffTreeSet load(Connection con, int cid, Calendar date) {
        List<TariffSetEntry> entries = new ArrayList<TariffSetEntry>();
        try (PreparedStatement ps = con.prepareStatement("SELECT tree_id, date1, date2 FROM contract_tariff WHERE cid=? AND (date2 IS NULL OR date2>=?) ORDER BY date1, id")) {
            ps.setInt(1, cid);
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                TariffModuleTree tree = TariffTreesCache.getCache().getTree(con, rs.getInt(1));
                if (tree == null) {
                    log.error("Contract " + cid + ": no tariff tree " + rs.getInt(1));
                } else {
                    entries.add(new TariffSetEntry(TimeUtils.convertDateToCalendar(rs.getDate(2)), TimeUtils.convertDateToCalendar(rs.getDate(3)), tree));
                }
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return new TariffTreeSet(entries);
    }

    /** The first entry in force on the day of time, or null. */
    public TariffSetEntry getTreeEntry(Calendar time) {
        for (TariffSetEntry entry : entries) {
            if (entry.covers(time)) {
                return entry;
            }
        }
        return null;
    }

    /** The tree of {@link #getTreeEntry(Calendar)}, or null. */
    public TariffModuleTree getTree(Calendar time) {
        TariffSetEntry entry = getTreeEntry(time);
        return entry == null ? null : entry.getTree();
    }

    /** Every tree of the set, once each. */
    public List<TariffModuleTree> getTreeList() {
        List<TariffModuleTree> result = new ArrayList<TariffModuleTree>();
        for (TariffSetEntry entry : entries) {
            if (!result.contains(entry.getTree())) {
                result.add(entry.getTree());
            }
        }
        return result;
    }

    /** The trees of all entries in force on the day of time. */
    public List<TariffModuleTree> getTreeList(Calendar time) {
        List<TariffModuleTree> result = new ArrayList<TariffModuleTree>();
        for (TariffSetEntry entry : entries) {
            if (entry.covers(time)) {
                result.add(entry.getTree());
            }
        }
        return result;
    }

    public static class TariffSetEntry {

        private final Calendar date1;
        private final Calendar date2;
        private final TariffModuleTree tree;

        public TariffSetEntry(Calendar date1, Calendar date2, TariffModuleTree tree) {
            this.date1 = date1;
            this.date2 = date2;
            this.tree = tree;
        }

        public TariffModuleTree getTree() {
            return tree;
        }

        boolean covers(Calendar day) {
            return !TimeUtils.dateBefore(day, date1) && (date2 == null || !TimeUtils.dateBefore(date2, day));
        }

        /** The share of the days from start to end (both included) on which this entry is in force. */
        public float getPartOnPeriod(Calendar start, Calendar end) {
            return getPartOnPeriod(start, end, null);
        }

        /**
         * As {@link #getPartOnPeriod(Calendar, Calendar)}, without the days inside any of the
         * periods (e.g. suspensions of the contract; a null bound is open).
         */
        public float getPartOnPeriod(Calendar start, Calendar end, List<Period> excluded) {
            int days = 0;
            int part = 0;
            for (Calendar day = (Calendar) start.clone(); !TimeUtils.dateBefore(end, day); day.add(Calendar.DAY_OF_YEAR, 1)) {
                days++;
                if (covers(day) && !inside(day, excluded)) {
                    part++;
                }
            }
            return days == 0 ? 0f : (float) part / days;
        }

        private static boolean inside(Calendar day, List<Period> periods) {
            if (periods != null) {
                for (Period period : periods) {
                    if ((period.getDateFrom() == null || !TimeUtils.dateBefore(day.getTime(), period.getDateFrom()))
                            && (period.getDateTo() == null || !TimeUtils.dateBefore(period.getDateTo(), day.getTime()))) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
