package seltevo.billing.server.dialup.tariff;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.TariffTreeNode;

/**
 * A dial-up tariff zone, e.g. "day" or "night" of the zone set "time", in force in the "hours" of
 * the day ("8-19" or "0-7,20-23"; all hours when absent). A request at another hour stops here; a
 * calculate request in its hours gets this node in the response map dialupTariffZoneMap under its
 * zone set, with its "attr_set" added. What a session does on entering the zone is set by
 * "disconnect=1", "coa=1", "event=name", and "payment_sum" (with "payment_type") for a payment.
 */
public class TariffZoneTariffTreeNode extends TariffTreeNode {

    private final String zoneSet;
    private final String zone;
    private final Set<Integer> hours = new HashSet<Integer>();
    private final Set<Integer> attrSets;
    private final boolean disconnect;
    private final boolean coa;
    private final String eventName;
    private final int paymentType;
    private final String paymentSum;

    public TariffZoneTariffTreeNode(String params) {
        Map<String, String> map = parseParams(params);
        zoneSet = map.getOrDefault("set", "");
        zone = map.get("zone");
        for (String range : map.getOrDefault("hours", "0-23").split(",")) {
            String[] bounds = range.split("-");
            for (int h = Integer.parseInt(bounds[0].trim()); h <= Integer.parseInt(bounds[bounds.length - 1].trim()); h++) {
                hours.add(h);
            }
        }
        attrSets = parseIds(map.get("attr_set"));
        disconnect = "1".equals(map.get("disconnect"));
        coa = "1".equals(map.get("coa"));
        eventName = map.get("event");
        paymentType = Integer.parseInt(map.getOrDefault("payment_type", "0"));
        paymentSum = map.get("payment_sum");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean process(TariffRequest req) {
        Calendar time = (Calendar) req.getRequestParam("time");
        if (time != null && !hours.contains(time.get(Calendar.HOUR_OF_DAY))) {
            return false;
        }
        if ("calculate".equals(req.getRequestParam("action"))) {
            Map<String, TariffZoneTariffTreeNode> zones = (Map<String, TariffZoneTariffTreeNode>) req.getResponseParam("dialupTariffZoneMap");
            if (zones == null) {
                req.setResponseParam("dialupTariffZoneMap", zones = new HashMap<String, TariffZoneTariffTreeNode>());
            }
            zones.put(zoneSet, this);
            req.setResponseParam("attr_set", union(req.getResponseParam("attr_set"), attrSets));
        }
        return true;
    }

    public String getZoneSet() {
        return zoneSet;
    }

    public String getZone() {
        return zone;
    }

    public boolean needDisconnect() {
        return disconnect;
    }

    public boolean needCoA() {
        return coa;
    }

    public String getEventName() {
        return eventName;
    }

    public boolean isAddPayment() {
        return paymentSum != null;
    }

    public int getPaymentType() {
        return paymentType;
    }

    /** The payment as decimal text, e.g. "10.50". */
    public String getPaymentSum() {
        return paymentSum;
    }

    @Override
    public String toString() {
        return zoneSet + ":" + zone;
    }
}
