package seltevo.billing.server.tariff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.Utils;

/**
 * A node of a tariff tree. A node that matches a request handles it and passes it on to its
 * children, which may refine the answer. Node settings are one text of "key=value" pairs separated
 * by blanks, e.g. "cost=1.5 divisor=60 attr_set=3,4".
 */
public abstract class TariffTreeNode {

    private final List<TariffTreeNode> children = new ArrayList<TariffTreeNode>();

    /** Handles the request at this node; true passes it on to the children. */
    protected abstract boolean process(TariffRequest req);

    void addChild(TariffTreeNode child) {
        children.add(child);
    }

    void walk(TariffRequest req) {
        if (process(req)) {
            for (TariffTreeNode child : children) {
                child.walk(req);
            }
        }
    }

    protected static Map<String, String> parseParams(String params) {
        Map<String, String> result = new HashMap<String, String>();
        for (String pair : params.trim().split("\\s+")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return result;
    }

    /** A comma list of ids, e.g. "3,4"; absent gives an empty set. */
    protected static Set<Integer> parseIds(String ids) {
        return new HashSet<Integer>(Utils.toIntegerList(ids));
    }

    /** The ids added to a set already answered (null when none), as a new set; no ids keep it as is. */
    @SuppressWarnings("unchecked")
    protected static Set<Integer> union(Object set, Set<Integer> ids) {
        if (ids.isEmpty()) {
            return (Set<Integer>) set;
        }
        Set<Integer> result = new HashSet<Integer>(ids);
        if (set != null) {
            result.addAll((Set<Integer>) set);
        }
        return result;
    }
}
