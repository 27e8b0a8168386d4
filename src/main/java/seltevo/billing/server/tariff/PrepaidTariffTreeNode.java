package seltevo.billing.server.tariff;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * A free "volume" of one service per contract and calculate period. "reset" forgets the contract's
 * use and answers reset, so the caller replays what the period used as "init" requests, which add
 * to the use. While volume is left, calculate covers what it can at no cost (costAmount 0) and
 * writes the uncovered rest back into the request "amount"; once it is used up, the request goes
 * on to the children (normally a price).
 */
public class PrepaidTariffTreeNode extends TariffTreeNode {

    private final int sid;
    private final long volume;
    /** Per contract: {end of the calculate period in ms, amount used in it}. */
    private final Map<Integer, long[]> used = new HashMap<Integer, long[]>();

    public PrepaidTariffTreeNode(int sid, String params) {
        this.sid = sid;
        this.volume = Utils.parseLong(parseParams(params).get("volume"), 0);
    }

    @Override
    protected synchronized boolean process(TariffRequest req) {
        if (!Integer.valueOf(sid).equals(req.getRequestParam("sid"))) {
            return false;
        }
        Integer cid = (Integer) req.getRequestParam("cid");
        Object action = req.getRequestParam("action");
        if ("reset".equals(action)) {
            used.remove(cid);
            req.setResponseParam("reset", Boolean.TRUE);
            return false;
        }
        if (!"init".equals(action) && !"calculate".equals(action)) {
            return false;
        }
        long[] use = used.get(cid);
        long periodEnd = ((Calendar) req.getRequestParam("period_end")).getTimeInMillis();
        if (use == null || use[0] != periodEnd) {
            used.put(cid, use = new long[] { periodEnd, 0 });
        }
        long amount = (Long) req.getRequestParam("amount");
        if ("init".equals(action)) {
            use[1] += amount;
            return true;
        }
        long free = volume - use[1];
        if (free > 0) {
            req.setRequestParam("amount", amount - Math.min(amount, free));
            req.setResponseParam("costAmount", 0f);
            req.accept();
            return false;
        }
        return true;
    }
}
