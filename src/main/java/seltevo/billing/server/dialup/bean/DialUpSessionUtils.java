package seltevo.billing.server.dialup.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

/**
 * The periods a contract has its services in (table contract_service), and the part of a
 * calculate period they cover.
 */
public class DialUpSessionUtils {

    private static final Logger logger = Logger.getLogger(DialUpSessionUtils.class);

    /** Days date1..date2 of a contract's service; null = open. */
    public static class ServiceRange {
        private final LocalDate date1;
        private final LocalDate date2;

        private ServiceRange(LocalDate date1, LocalDate date2) {
            this.date1 = date1;
            this.date2 = date2;
        }
    }

    private final Connection con;

    public DialUpSessionUtils(Connection con, int mid) {
        this.con = con;
    }

    /** The service ranges of contract cid by service, for the services of the comma list sids. Errors are logged. */
    public Map<Integer, List<ServiceRange>> getServiceRangeMap(int cid, String sids) {
        Map<Integer, List<ServiceRange>> result = new HashMap<Integer, List<ServiceRange>>();
        List<Integer> sidList = Utils.toIntegerList(sids);
        if (sidList.isEmpty()) {
            return result;
        }
        StringBuilder query = new StringBuilder("SELECT sid, date1, date2 FROM contract_service WHERE cid=? AND sid IN (");
        for (int i = 0; i < sidList.size(); i++) {
            query.append(i == 0 ? "?" : ",?");
        }
        query.append(")");
        try {
            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, cid);
            for (int i = 0; i < sidList.size(); i++) {
                ps.setInt(i + 2, sidList.get(i));
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                java.sql.Date date1 = rs.getDate(2);
                java.sql.Date date2 = rs.getDate(3);
                result.computeIfAbsent(rs.getInt(1), k -> new ArrayList<ServiceRange>())
                    .add(new ServiceRange(date1 == null ? null : date1.toLocalDate(), date2 == null ? null : date2.toLocalDate()));
            }
            ps.close();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * The part of the days start..end that the ranges of service sid cover, e.g. a service from
     * the 16th in a 30-day period gives 0.5. 1 when the service has no ranges (or there is no
     * period).
     */
    public static float getPart(Calendar start, Calendar end, int sid, Map<Integer, List<ServiceRange>> ranges) {
        List<ServiceRange> list = ranges == null ? null : ranges.get(sid);
        if (list == null || list.isEmpty() || start == null || end == null) {
            return 1f;
        }
        LocalDate from = day(start);
        LocalDate to = day(end);
        long covered = 0;
        for (ServiceRange range : list) {
            LocalDate overlapStart = range.date1 == null || range.date1.isBefore(from) ? from : range.date1;
            LocalDate overlapEnd = range.date2 == null || range.date2.isAfter(to) ? to : range.date2;
            if (!overlapEnd.isBefore(overlapStart)) {
                covered += ChronoUnit.DAYS.between(overlapStart, overlapEnd) + 1;
            }
        }
        return (float) covered / (ChronoUnit.DAYS.between(from, to) + 1);
    }

    private static LocalDate day(Calendar c) {
        return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
}
