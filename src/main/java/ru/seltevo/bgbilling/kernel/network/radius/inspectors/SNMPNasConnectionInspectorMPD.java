/*
 * Checks and drops dial-up sessions over SNMP, keyed by the session's NAS port. The check appends
 * the port to the base check OID and sends a GET answered through an observer. The kill instead
 * writes the port, as an integer, to the base kill OID itself. Errors from building or sending
 * either request are caught and written to the log4j logger and the session log.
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

public class SNMPNasConnectionInspectorMPD
    extends SNMPNasConnectionInspector
{
    private static final Logger log = Logger.getLogger( SNMPNasConnectionInspectorMPD.class );

    public SNMPNasConnectionInspectorMPD( RadiusSetup setup, InetAddress nasIPAddress, byte[] secret, Map<String, ? extends NasConnection<?>> connection, ParameterMap params, NasConnectionInspector old )
        throws IOException
    {
        super( setup, nasIPAddress, secret, connection, params, old );
    }

    @Override
    protected void sendCheckRequest( NasConnection<?> con )
    {
        DialUpSessionRealtime session = (DialUpSessionRealtime) con.getSession();
        // Read once before the try, so the error line reports the same version the request was
        // built with.
        int ver = context.getVersion();
        try
        {
            OneGetPdu getPdu = new OneGetPdu( context );
            getPdu.addOid( this.snmp_oid_check + "." + session.getNasPort() );

            // Attached before send() so the GET's reply is delivered to it, together with the
            // connection and the NAS address.
            getPdu.addObserver( new SNMPNasConnectionCheckObserver( ver, con, this.nasIPAddress ) );
            getPdu.send();

            session.addLogDebug( "SNMP check request: " + this.snmp_oid_check + "." + session.getNasPort() );
        }
        catch( Exception ex )
        {
            log.error( ex.getMessage(), ex );
            session.addLogError( "SNMP check request  [ SNMP ver. " + ver + ", host=" + getHost() + ", msg=" + ex.getMessage() + " ]" );
        }
    }

    @Override
    protected long sendKillRequest( NasConnection<?> con )
    {
        DialUpSessionRealtime session = (DialUpSessionRealtime) con.getSession();
        try
        {
            SetPdu setPdu = new OneSetPdu( context );
            // Unlike the check, no suffix is added and the port is the value written.
            // Utils.parseInt gets -1 as its fallback argument, so port "7" writes 7, and a port
            // that does not parse falls back to -1.
            setPdu.addOid( this.snmp_oid_kill, new AsnInteger( Utils.parseInt( session.getNasPort(), -1 ) ) );
            setPdu.send();

            // The log shows the raw port string, not the parsed integer.
            session.addLogInfo( "SNMP reset request: set " + this.snmp_oid_kill + " i " + session.getNasPort() );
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
