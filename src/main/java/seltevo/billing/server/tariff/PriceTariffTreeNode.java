package seltevo.billing.server.tariff;

import java.util.Map;
import java.util.Set;

import ru.seltevo.common.Utils;

/**
 * The price of one service: "cost" money per "divisor" units (divisor 1 when absent). On a
 * calculate request for its service it answers cost and divisor, adds its "attr_set" (RADIUS
 * attribute set ids) to the response and its "nas" ids (the NASes the service is allowed on) to
 * the request parameter nas_set, and accepts the request.
 */
public class PriceTariffTreeNode extends TariffTreeNode {

    private final int sid;
    private final Float cost;
    private final Long divisor;
    private final Set<Integer> attrSets;
    private final Set<Integer> nasSet;

    public PriceTariffTreeNode(int sid, String params) {
        Map<String, String> map = parseParams(params);
        this.sid = sid;
        this.cost = Utils.parseFloat(map.get("cost"), 0f);
        this.divisor = Utils.parseLong(map.get("divisor"), 1);
        this.attrSets = parseIds(map.get("attr_set"));
        this.nasSet = parseIds(map.get("nas"));
    }

    @Override
    protected boolean process(TariffRequest req) {
        if (!"calculate".equals(req.getRequestParam("action")) || !Integer.valueOf(sid).equals(req.getRequestParam("sid"))) {
            return false;
        }
        req.setResponseParam("cost", cost);
        req.setResponseParam("divisor", divisor);
        req.setResponseParam("attr_set", union(req.getResponseParam("attr_set"), attrSets));
        req.setRequestParam("nas_set", union(req.getRequestParam("nas_set"), nasSet));
        req.accept();
        return true;
    }
}
