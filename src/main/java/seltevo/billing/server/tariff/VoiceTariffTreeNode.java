package seltevo.billing.server.tariff;

import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.phone.server.CostMapCache;
import ru.seltevo.common.Utils;
import seltevo.billing.server.tariff.voice.calc.ZoneDestFinder;

/**
 * The minute "price" of a voice service with its rounding ("quantum", "auth", see
 * {@link VoiceTariffConfig}). On a request for its service that carries a "phone" it answers
 * min_cost and config and accepts; dest and zone come from the request's ZoneDestFinder ("zdf") by
 * the longest known prefix of the phone and stay unset for an unknown number. A dest listed in the
 * request's CostMapCache ("costMapCache") is priced from there instead.
 */
public class VoiceTariffTreeNode extends TariffTreeNode {

    private final int sid;
    private final Float price;
    private final VoiceTariffConfig config;

    public VoiceTariffTreeNode(int sid, String params) {
        Map<String, String> map = parseParams(params);
        this.sid = sid;
        this.price = Utils.parseFloat(map.get("price"), 0f);
        this.config = new VoiceTariffConfig("1".equals(map.get("auth")), Utils.parseInt(map.get("quantum"), 1));
    }

    @Override
    protected boolean process(TariffRequest req) {
        String phone = (String) req.getRequestParam("phone");
        if (phone == null || !Integer.valueOf(sid).equals(req.getRequestParam("sid"))) {
            return false;
        }
        ZoneDestFinder zdf = (ZoneDestFinder) req.getRequestParam("zdf");
        int[] dest = zdf == null ? null : zdf.find(phone);
        if (dest != null) {
            req.setResponseParam("dest", dest[0]);
            req.setResponseParam("zone", dest[1]);
        }
        CostMapCache costs = (CostMapCache) req.getRequestParam("costMapCache");
        Float cost = dest == null || costs == null ? null : costs.getCost(dest[0]);
        req.setResponseParam("min_cost", cost != null ? cost : price);
        req.setResponseParam("config", config);
        req.accept();
        return true;
    }
}
