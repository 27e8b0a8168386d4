/*
 * Checks and drops dial-up sessions over SNMP, keyed by NAS port. The check appends the raw NAS
 * port to the base check OID and sends a GET answered through an observer. The kill parses the
 * port and uses it both as the OID suffix and as the integer value of a SET. Both methods write
 * exceptions to log4j and the session log instead of throwing them.
 */
package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.radius.RadiusSetup;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

import uk.co.westhawk.snmp.pdu.OneGetPdu;
import uk.co.westhawk.snmp.pdu.OneSetPdu;
import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.SetPdu;

public class SNMPNasConnectionInspectorUSRoboticsNetServer
    extends SNMPNasConnectionInspector
{
    private static final Logger log = Logger.getLogger( SNMPNasConnectionInspectorUSRoboticsNetServer.class );

    public SNMPNasConnectionInspectorUSRoboticsNetServer( RadiusSetup setup, InetAddress nasIPAddress, byte[] secret, Map<String, ? extends NasConnection<?>> connection, ParameterMap params, NasConnectionInspector old )
        throws IOException
    {
        super( setup, nasIPAddress, secret, connection, params, old );
    }

    @Override
    protected void sendCheckRequest( NasConnection<?> connection )
    {
        DialUpSessionRealtime session = (DialUpSessionRealtime) connection.getSession();
        int ver = context.getVersion();
        try
        {
            OneGetPdu getPdu = new OneGetPdu( context );
            // The port string goes in unparsed, so port "12" gives the base check OID followed by
            // ".12".
            getPdu.addOid( this.snmp_oid_check + "." + session.getNasPort() );

            // Registered before send() so the reply reaches it; the observer gets this inspector
            // rather than only the NAS address.
            getPdu.addObserver( new SNMPNasConnectionCheckObserver( ver, connection, this ) );
            getPdu.send();

            session.addLogDebug( "SNMP check request: oid " + this.snmp_oid_check + "." + session.getNasPort() );
        }
        catch( Exception ex )
        {
            log.error( ex.getMessage(), ex );
            session.addLogError( "SNMP check request [ SNMP ver. " + ver + ", host=" + getHost() + ", msg=" + ex.getMessage() + " ]" );
        }
    }

    @Override
    public long sendKillRequest( NasConnection<?> connection )
    {
        DialUpSessionRealtime session = (DialUpSessionRealtime) connection.getSession();
        try
        {
            // Parsed with 0 as the fallback argument. For port "17" the SET writes 17 to the kill
            // OID followed by ".17", and the same number is used for both the suffix and the
            // value.
            int port = Utils.parseInt( session.getNasPort(), 0 );
            SetPdu setPdu = new OneSetPdu( context );
            setPdu.addOid( this.snmp_oid_kill + "." + port, new AsnInteger( port ) ); // NAS-Port
            setPdu.send();

            // Written only if send() returned without throwing.
            session.addLogInfo( "SNMP reset request: set  " + this.snmp_oid_kill + "." + port + " i " + port );
        }
        catch( Exception ex )
        {
            log.error( ex.getMessage(), ex );
            session.addLogError( "SNMP reset request [ SNMP ver." + context.getVersion() + ", host=" + getHost() + ", msg=" + ex.getMessage() + " ]" );
        }
        // Returns 0 whether the SET went out or an exception was caught.
        return 0;
    }
}
