package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import seltevo.billing.server.radius.RadiusSetup;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.common.ParameterMap;

import uk.co.westhawk.snmp.stack.SnmpContext;
import uk.co.westhawk.snmp.stack.SnmpContextBasisFace;
import uk.co.westhawk.snmp.stack.SnmpContextv2c;

/**
 * Base of the SNMP inspectors: one SNMP context to the NAS and the two OIDs the subclasses
 * complete with a session suffix. NAS parameters: nas.inspector.snmp.version (1 or 2 for v2c,
 * default 1), nas.inspector.snmp.community (default "public"), nas.inspector.snmp.port (default
 * 161), nas.inspector.snmp.check.oid and nas.inspector.snmp.kill.oid.
 */
public abstract class SNMPNasConnectionInspector
    extends NasConnectionInspector
{
    protected final SnmpContextBasisFace context;

    protected final String snmp_oid_check;

    protected final String snmp_oid_kill;

    protected SNMPNasConnectionInspector( RadiusSetup setup, InetAddress nasIPAddress, byte[] secret, Map<String, ? extends NasConnection<?>> connections, ParameterMap params, NasConnectionInspector old )
        throws IOException
    {
        super( setup, nasIPAddress, secret, connections, params, old );

        String host = nasIPAddress.getHostAddress();
        int port = params.getInt( "nas.inspector.snmp.port", SnmpContextBasisFace.DEFAULT_PORT );
        SnmpContext snmpContext = params.getInt( "nas.inspector.snmp.version", 1 ) == 2 ? new SnmpContextv2c( host, port ) : new SnmpContext( host, port );
        snmpContext.setCommunity( params.get( "nas.inspector.snmp.community", SnmpContext.Default_Community ) );
        context = snmpContext;

        snmp_oid_check = params.get( "nas.inspector.snmp.check.oid", null );
        snmp_oid_kill = params.get( "nas.inspector.snmp.kill.oid", null );
    }

    /**
     * Hex session id as a decimal string: "1A2B" gives "6699". A value that is not hex throws
     * NumberFormatException.
     */
    protected String getDecSessionID( String hex )
    {
        return new BigInteger( hex, 16 ).toString();
    }

    @Override
    protected void preDestroy()
    {
        context.destroy();
        super.preDestroy();
    }
}
