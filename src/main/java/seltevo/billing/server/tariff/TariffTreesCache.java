package seltevo.billing.server.tariff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import seltevo.billing.server.dialup.tariff.TariffZoneTariffTreeNode;

/**
 * Tariff trees by id, loaded from tariff_tree and tariff_node. A tree is loaded again when its
 * "changed" time in tariff_tree differs from the loaded one.
 */
public class TariffTreesCache {

    private static final Logger log = Logger.getLogger(TariffTreesCache.class);
    private static final TariffTreesCache cache = new TariffTreesCache();

    private final Map<Integer, TariffModuleTree> trees = new HashMap<Integer, TariffModuleTree>();

    public static TariffTreesCache getCache() {
        return cache;
    }

    /** The number of trees held. */
    public synchronized String getCacheStatus() {
        return String.valueOf(trees.size());
    }

    /** The current tree, or null when there is no such tree. */
    synchronized TariffModuleTree getTree(Connection con, int treeId) throws SQLException {
        long changed;
        try (PreparedStatement ps = con.prepareStatement("SELECT changed FROM tariff_tree WHERE id=?")) {
            ps.setInt(1, treeId);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                trees.remove(treeId);
                return null;
            }
            changed = rs.getTimestamp(1).getTime();
        }
        TariffModuleTree tree = trees.get(treeId);
        if (tree == null || tree.getTimeAtInit() != changed) {
            trees.put(treeId, tree = new TariffModuleTree(treeId, changed, loadNodes(con, treeId)));
        }
        return tree;
    }

    /** The top nodes, siblings in id order (a parent has a smaller id than its children); a node of an unknown type is skipped with its subtree. */
    private List<TariffTreeNode> loadNodes(Connection con, int treeId) throws SQLException {
        List<TariffTreeNode> roots = new ArrayList<TariffTreeNode>();
        Map<Integer, TariffTreeNode> nodes = new HashMap<Integer, TariffTreeNode>();
        try (PreparedStatement ps = con.prepareStatement("SELECT id, parent_id, type, sid, params FROM tariff_node WHERE tree_id=? ORDER BY id")) {
            ps.setInt(1, treeId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                TariffTreeNode node = newNode(rs.getString(3), rs.getInt(4), rs.getString(5));
                int parentId = rs.getInt(2);
                TariffTreeNode parent = nodes.get(parentId);
                if (node == null || (parentId != 0 && parent == null)) {
                    log.error("Tariff tree " + treeId + ": node " + rs.getInt(1) + " of type " + rs.getString(3) + " skipped");
                } else {
                    nodes.put(rs.getInt(1), node);
                    if (parent == null) {
                        roots.add(node);
                    } else {
                        parent.addChild(node);
                    }
                }
            }
        }
        return roots;
    }

    private static TariffTreeNode newNode(String type, int sid, String params) {
        switch (type) {
            case "price":
                return new PriceTariffTreeNode(sid, params);
            case "prepaid":
                return new PrepaidTariffTreeNode(sid, params);
            case "zone":
                return new TariffZoneTariffTreeNode(params);
            case "voice":
                return new VoiceTariffTreeNode(sid, params);
            default:
                return null;
        }
    }
}
