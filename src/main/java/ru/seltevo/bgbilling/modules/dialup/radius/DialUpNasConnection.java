package ru.seltevo.bgbilling.modules.dialup.radius;

import java.io.IOException;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.radius.RadiusSetup;

/**
 * A dial-up session open on a NAS.
 */
public class DialUpNasConnection extends NasConnection<DialUpSessionRealtime> {

    public DialUpNasConnection(DialUpSessionRealtime session, RadiusSetup setup, DialUpNasList nasList, int nasId) {
        super(session, setup, nasList, nasId);
    }

    /**
     * Sends the NAS a CoA request carrying the given attribute sets of this NAS.
     */
    public void modify(Set<Integer> attrSets) throws IOException {
        DialUpNas nas = getNas();
        RadiusAttributeSet set = RadiusAttributeSet.newRadiusAttributeSet("");
        addRadiusAttributes(set, attrSets, null, null);
        modify(nas, set);
    }
}
