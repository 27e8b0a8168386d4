/*
 * Gives the generic NAS list its dial-up NAS type. When the list builds or rebuilds a NAS entry it
 * calls newNas, which passes every argument through unchanged to a new DialUpNas.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.common.ParameterMap;
import seltevo.billing.server.radius.RadiusSetup;

/**
 * The dial-up module's NAS list.
 */
public class DialUpNasList extends NasList<DialUpNasConnection, DialUpNas> {

    @Override
    protected DialUpNas newNas(RadiusSetup setup, RadiusProcessor<DialUpNasConnection, DialUpNas, ?> processor, int id, DialUpNas oldNas,
            InetAddress nasIP, String identifier, int vendor, ParameterMap config, byte[] secret,
            ConcurrentMap<String, DialUpNasConnection> connections, String script, NasConnectionInspector inspector) {
        // The processor handed in by the list must be a DialUpRadiusProcessor; any other processor
        // type fails here with a ClassCastException.
        return new DialUpNas(setup, (DialUpRadiusProcessor)processor, id, oldNas, nasIP, identifier, vendor, config, secret, connections,
                script, inspector);
    }
}
