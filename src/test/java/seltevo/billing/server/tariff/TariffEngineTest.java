/*
 * Exercises tariff trees in three ways: zone nodes choose a price by the hour of the request, a
 * prepaid node uses up a volume for each period before its price child answers, and contract trees
 * are loaded from the database by date range. request() builds every request with the same
 * contract and period end. TariffModuleTree.processRequest answers through response parameters and
 * can also rewrite the amount request parameter.
 */
package seltevo.billing.server.tariff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.SetupTest;
import ru.seltevo.common.model.Period;
import seltevo.billing.server.dialup.tariff.TariffZoneTariffTreeNode;
import seltevo.billing.server.radius.RadiusSetup;

class TariffEngineTest {

    private static final Calendar PERIOD_END = new GregorianCalendar(2024, 0, 31);

    private static TariffRequest request(String action, int sid, long amount, Calendar time) {
        TariffRequest req = new TariffRequest();
        req.setRequestParam("action", action);
        req.setRequestParam("cid", 1);
        req.setRequestParam("sid", sid);
        req.setRequestParam("amount", amount);
        req.setRequestParam("time", time);
        req.setRequestParam("period_end", PERIOD_END);
        return req;
    }

    @Test
    void zonesPassTheirHoursToThePriceOfTheService() {
        TariffZoneTariffTreeNode day = new TariffZoneTariffTreeNode("set=time zone=day hours=8-19 attr_set=5");
        ((TariffTreeNode) day).addChild(new PriceTariffTreeNode(1, "cost=2 divisor=60 attr_set=3"));
        TariffZoneTariffTreeNode night = new TariffZoneTariffTreeNode("set=time zone=night hours=0-7,20-23");
        ((TariffTreeNode) night).addChild(new PriceTariffTreeNode(1, "cost=1 divisor=60"));
        TariffModuleTree tree = new TariffModuleTree(1, 0, List.of(day, night));

        // 19:00 falls inside hours=8-19, so the last listed hour counts in full and the day price
        // of 2 applies.
        TariffRequest req = request("calculate", 1, 600, new GregorianCalendar(2024, 0, 10, 19, 0));
        tree.processRequest(req);
        assertTrue(req.wasAccepted());
        assertEquals(2f, req.getResponseParam("cost"));
        assertEquals(60L, req.getResponseParam("divisor"));
        assertEquals(Set.of(3, 5), req.getResponseParam("attr_set"));
        // Maps the zone set name "time" to the node that was chosen.
        assertEquals(Map.of("time", day), req.getResponseParam("dialupTariffZoneMap"));

        // 20:00 falls in the night range 20-23, so the cost is 1.
        req = request("calculate", 1, 600, new GregorianCalendar(2024, 0, 10, 20, 0));
        tree.processRequest(req);
        assertEquals(1f, req.getResponseParam("cost"));
        assertEquals(Map.of("time", night), req.getResponseParam("dialupTariffZoneMap"));

        // No zone has a price for sid 2, so the request is not accepted and no cost is set.
        req = request("calculate", 2, 600, new GregorianCalendar(2024, 0, 10, 10, 0));
        tree.processRequest(req);
        assertFalse(req.wasAccepted());
        assertNull(req.getResponseParam("cost"));
    }

    @Test
    void prepaidCoversItsVolumeThenLeavesThePriceToAnswer() {
        PrepaidTariffTreeNode prepaid = new PrepaidTariffTreeNode(1, "volume=100");
        prepaid.addChild(new PriceTariffTreeNode(1, "cost=1 divisor=60"));
        TariffModuleTree tree = new TariffModuleTree(1, 0, List.of(prepaid));
        Calendar time = new GregorianCalendar(2024, 0, 10, 10, 0);

        // Records 40 used; the reset that follows clears it and answers reset=TRUE.
        tree.processRequest(request("init", 1, 40, time));
        TariffRequest req = request("reset", 1, 0, null);
        tree.processRequest(req);
        assertEquals(Boolean.TRUE, req.getResponseParam("reset"));
        // After the replay, 70 of the 100 are used, so 30 remain.
        tree.processRequest(request("init", 1, 70, time));     // replay after the reset

        // The 30 remaining units are charged nothing (costAmount 0), the amount is cut from 50 to
        // 20, and the price does not answer in this request.
        req = request("calculate", 1, 50, time);
        tree.processRequest(req);
        assertEquals(0f, req.getResponseParam("costAmount"));
        assertEquals(20L, req.getRequestParam("amount"));      // 30 covered, 20 left
        assertNull(req.getResponseParam("cost"));
        // Brings the used volume to 70 + 30 = 100, so the next calculate finds nothing to cover
        // and the price answers with cost 1.
        tree.processRequest(request("init", 1, 30, time));

        req = request("calculate", 1, 20, time);
        tree.processRequest(req);
        assertNull(req.getResponseParam("costAmount"));
        assertEquals(1f, req.getResponseParam("cost"));

        req = request("calculate", 1, 20, time);
        // February 29 is a different period end, so the full 100 is available again and all 20
        // units are covered, leaving amount 0.
        req.setRequestParam("period_end", new GregorianCalendar(2024, 1, 29));   // a new period has the full volume
        tree.processRequest(req);
        assertEquals(0L, req.getRequestParam("amount"));
    }

    /**
     * Binds values by 1-based parameter index and returns the first generated key of the new row.
     */
    private static int insert(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            ResultSet rs = ps.getGeneratedKeys();
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Same binding as insert, for statements that return no key.
     */
    private static void exec(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    @Test
    void contractTreesAreLoadedByDateAndReloadedWhenEdited() throws Exception {
        RadiusSetup setup = new RadiusSetup("radius");
        // Every contract_tariff row with this cid is deleted in the finally block.
        int cid = 900001;
        try (Connection con = setup.getDBConnectionFromPool()) {
            SetupTest.createSchema(con);
            // Ids are collected as they are created, so the finally block removes whatever was
            // inserted even if a later step fails.
            List<Integer> trees = new ArrayList<Integer>();
            try {
                for (String title : new String[] { "old", "A", "B" }) {
                    trees.add(insert(con, "INSERT INTO tariff_tree (title, changed) VALUES (?, '2024-01-01 00:00:00')", title));
                }
                int old = trees.get(0), a = trees.get(1), b = trees.get(2);
                int zone = insert(con, "INSERT INTO tariff_node (tree_id, parent_id, type, sid, params) VALUES (?, 0, 'zone', 0, 'set=time zone=day hours=8-19')", a);
                insert(con, "INSERT INTO tariff_node (tree_id, parent_id, type, sid, params) VALUES (?, ?, 'price', 1, 'cost=2 divisor=60')", a, zone);
                // The contract has three ranges: the old tree for 2023, A for January 1–15, and B
                // from January 16 with no end date.
                insert(con, "INSERT INTO contract_tariff (cid, tree_id, date1, date2) VALUES (?, ?, '2023-01-01', '2023-12-31')", cid, old);
                insert(con, "INSERT INTO contract_tariff (cid, tree_id, date1, date2) VALUES (?, ?, '2024-01-01', '2024-01-15')", cid, a);
                insert(con, "INSERT INTO contract_tariff (cid, tree_id, date1, date2) VALUES (?, ?, '2024-01-16', NULL)", cid, b);

                // Loading at January 10 gives 2 trees, A and B; the old tree's range ended before
                // that date, so nothing is found for December 31, 2023.
                TariffTreeSet set = TariffTreeSet.load(con, cid, new GregorianCalendar(2024, 0, 10));
                assertEquals(2, set.getTreeList().size());
                assertNull(set.getTreeEntry(new GregorianCalendar(2023, 11, 31)));
                // 23:00 on January 15 still belongs to A, so the end date covers the whole day.
                assertEquals(a, set.getTree(new GregorianCalendar(2024, 0, 15, 23, 0)).getTreeId());
                assertEquals(b, set.getTree(new GregorianCalendar(2024, 0, 16)).getTreeId());

                TariffTreeSet.TariffSetEntry entry = set.getTreeEntry(new GregorianCalendar(2024, 0, 10));
                TariffRequest req = request("calculate", 1, 60, new GregorianCalendar(2024, 0, 10, 9, 0));
                entry.getTree().processRequest(req);
                assertEquals(2f, req.getResponseParam("cost"));
                Calendar start = new GregorianCalendar(2024, 0, 1), end = new GregorianCalendar(2024, 0, 31, 23, 59);
                // A covers January 1–15, which is 15 of the 31 days in the period.
                assertEquals(15f / 31, entry.getPartOnPeriod(start, end), 1e-6);
                List<Period> suspended = List.of(new Period(new GregorianCalendar(2024, 0, 3).getTime(), new GregorianCalendar(2024, 0, 7).getTime()));
                // The suspension from January 3 to January 7 removes 5 days: (15 - 5) / 31.
                assertEquals(10f / 31, entry.getPartOnPeriod(start, end, suspended), 1e-6);

                // Kept to show that the later load builds a new tree instead of returning this
                // one.
                long timeAtInit = entry.getTree().getTimeAtInit();
                insert(con, "INSERT INTO tariff_node (tree_id, parent_id, type, sid, params) VALUES (?, 0, 'price', 2, 'cost=5')", a);
                // Moving the changed timestamp makes the next load rebuild tree A with the new
                // root price for sid 2.
                exec(con, "UPDATE tariff_tree SET changed='2024-01-02 00:00:00' WHERE id=?", a);
                TariffModuleTree edited = TariffTreeSet.load(con, cid, new GregorianCalendar(2024, 0, 10)).getTree(new GregorianCalendar(2024, 0, 10));
                assertNotEquals(timeAtInit, edited.getTimeAtInit());
                // 3:00 is outside the day zone, but the sid 2 price sits at the root, so it
                // answers with 5.
                req = request("calculate", 2, 1, new GregorianCalendar(2024, 0, 10, 3, 0));
                edited.processRequest(req);
                assertEquals(5f, req.getResponseParam("cost"));
            } finally {
                // Rows are deleted in this order: contract_tariff, then each tree's nodes, then
                // the tree.
                exec(con, "DELETE FROM contract_tariff WHERE cid=?", cid);
                for (int id : trees) {
                    exec(con, "DELETE FROM tariff_node WHERE tree_id=?", id);
                    exec(con, "DELETE FROM tariff_tree WHERE id=?", id);
                }
            }
        }
    }
}
