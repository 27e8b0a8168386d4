/*
 * Inspector for Cisco 36x NAS units that adds nothing of its own: it overrides no method, so the
 * SNMP context, OIDs and checks all come from SNMPNasConnectionInspectorCisco and its SNMP base.
 */
package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import seltevo.billing.server.radius.RadiusSetup;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.common.ParameterMap;

/**
 * Cisco 36x series: works as the Cisco inspector.
 */
public class SNMPNasConnectionInspectorCisco36x
    extends SNMPNasConnectionInspectorCisco
{
    public SNMPNasConnectionInspectorCisco36x( RadiusSetup setup, InetAddress nasIPAddress, byte[] secret, Map<String, ? extends NasConnection<?>> connection, ParameterMap params, NasConnectionInspector old )
        throws IOException
    {
        // Every argument goes on unchanged, and an IOException from setting up the SNMP context in
        // the base constructor passes straight through.
        super( setup, nasIPAddress, secret, connection, params, old );
    }
}
