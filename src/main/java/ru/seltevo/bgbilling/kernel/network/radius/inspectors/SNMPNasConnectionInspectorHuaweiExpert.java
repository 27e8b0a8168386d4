/*
 * Checks and drops a dial-up session over SNMP, using the session's NAS port as the suffix
 * appended to the configured check or kill base OID. The check sends a GET and hands the reply to
 * an observer built with this inspector. The kill sends a SET of integer 1 and does not wait for
 * an answer. Both methods cast the connection's session to DialUpSessionRealtime, and both report
 * exceptions to the log4j logger and the session log instead of throwing.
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

import uk.co.westhawk.snmp.pdu.OneGetPdu;
import uk.co.westhawk.snmp.pdu.OneSetPdu;
import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.SetPdu;

public class SNMPNasConnectionInspectorHuaweiExpert
    extends SNMPNasConnectionInspector
{
    private static final Logger log = Logger.getLogger( SNMPNasConnectionInspectorHuaweiExpert.class );

    public SNMPNasConnectionInspectorHuaweiExpert( RadiusSetup setup, InetAddress nasIPAddress, byte[] secret, Map<String, ? extends NasConnection<?>> connection, ParameterMap params, NasConnectionInspector old )
        throws IOException
    {
        super( setup, nasIPAddress, secret, connection, params, old );
    }

    @Override
    protected void sendCheckRequest( NasConnection<?> connection )
    {
        DialUpSessionRealtime session = (DialUpSessionRealtime) connection.getSession();
        try
        {
            OneGetPdu getPdu = new OneGetPdu( context );
            // The NAS port is appended as returned, without parsing, so port "12" gives the base
            // check OID followed by ".12".
            getPdu.addOid( this.snmp_oid_check + "." + session.getNasPort() );
            // Registered before send() so the reply is routed to it; the observer receives this
            // inspector rather than only the NAS address.
            getPdu.addObserver( new SNMPNasConnectionCheckObserver( context.getVersion(), connection, this ) );
            getPdu.send();

            session.addLogDebug( "SNMP check request: oid " + this.snmp_oid_check + "." + session.getNasPort() );
        }
        catch( Exception ex )
        {
            log.error( ex.getMessage(), ex );
            session.addLogError( "SNMP check error [ SNMP ver." + context.getVersion() + ", host=" + getHost() + ", msg=" + ex.getMessage() + " ]" );
        }
    }

    @Override
    public long sendKillRequest( NasConnection<?> connection )
    {
        DialUpSessionRealtime session = (DialUpSessionRealtime) connection.getSession();
        try
        {
            SetPdu setPdu = new OneSetPdu( context );
            setPdu.addOid( this.snmp_oid_kill + "." + session.getNasPort(), new AsnInteger( 1 ) );
            setPdu.send();

            // Written only once send() has returned without throwing.
            session.addLogInfo( "SNMP reset request: set " + this.snmp_oid_kill + " i " + session.getNasPort() );
        }
        catch( Exception ex )
        {
            log.error( ex.getMessage(), ex );
            session.addLogError( "SNMP reset request ERROR [ SNMP ver." + context.getVersion() + " , host=" + getHost() + ", msg=" + ex.getMessage() + " ]" );
        }

        // Returns 0 in every case, including after a caught exception.
        return 0;
    }
}
