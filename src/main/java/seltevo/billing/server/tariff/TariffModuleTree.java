package seltevo.billing.server.tariff;

import java.util.List;

/**
 * A tariff tree as loaded: its id, the time of its last change (a new value means the tree was
 * edited) and its top nodes.
 */
public class TariffModuleTree {

    private final int treeId;
    private final long timeAtInit;
    private final List<TariffTreeNode> roots;

    public TariffModuleTree(int treeId, long timeAtInit, List<TariffTreeNode> roots) {
        this.treeId = treeId;
        this.timeAtInit = timeAtInit;
        this.roots = roots;
    }

    public int getTreeId() {
        return treeId;
    }

    public long getTimeAtInit() {
        return timeAtInit;
    }

    /** Passes the request through the top nodes in order. */
    public void processRequest(TariffRequest req) {
        for (TariffTreeNode node : roots) {
            node.walk(req);
        }
    }
}
