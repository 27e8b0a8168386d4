/*
 * Checks and drops pppd dial-up sessions over SNMP, identifying each one by a number cut from the
 * hex accounting session id. The constructor fixes the pppd version from the "pppd.version"
 * parameter. getCuttedDecSessionID keeps the part of the id that applies to that version and
 * passes it to the inherited getDecSessionID. The check appends the result to the check OID and
 * sends a GET answered through an observer, while the kill writes it as an integer to the kill OID
 * with no suffix. Exceptions go to log4j and the session log instead of being thrown.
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

public class SNMPNasConnectionInspectorPPPD
    extends SNMPNasConnectionInspector
{
    private static final Logger log = Logger.getLogger( SNMPNasConnectionInspectorPPPD.class );

    private final String pppdVersion;

    public SNMPNasConnectionInspectorPPPD( RadiusSetup setup, InetAddress nasIPAddress, byte[] secret, Map<String, ? extends NasConnection<?>> connection, ParameterMap params, NasConnectionInspector old )
        throws IOException
    {
        super( setup, nasIPAddress, secret, connection, params, old );

        // Defaults to "2.4.2". Only "2.4.2" and "2.4.3" change how the id is cut; any other value
        // passes the whole id on.
        pppdVersion = params.get( "pppd.version", "2.4.2" );
    }

    @Override
    protected void sendCheckRequest( NasConnection<?> connection )
    {
        DialUpSessionRealtime session = (DialUpSessionRealtime) connection.getSession();
        int ver = context.getVersion();
        try
        {
            OneGetPdu getPdu = new OneGetPdu( context );
            // getCuttedDecSessionID is called again for the log line; apart from the final
            // pppdVersion it keeps no state, so the work is simply repeated.
            getPdu.addOid( this.snmp_oid_check + "." + getCuttedDecSessionID( session.getAcctSessionID() ) );
            getPdu.addObserver( new SNMPNasConnectionCheckObserver( ver, connection, this.nasIPAddress ) );
            getPdu.send();

            session.addLogDebug( "SNMP check request: oid " + this.snmp_oid_check + "." + getCuttedDecSessionID( session.getAcctSessionID() ) );
        }
        catch( Exception ex )
        {
            log.error( ex.getMessage(), ex );
            session.addLogError( "SNMP check request error  [ SNMP ver. " + ver + ", host=" + getHost() + ", msg=" + ex.getMessage() + " ]" );
        }
    }

    @Override
    public long sendKillRequest( NasConnection<?> connection )
    {
        DialUpSessionRealtime session = (DialUpSessionRealtime) connection.getSession();
        try
        {
            SetPdu setPdu = new OneSetPdu( context );
            // The cut id is parsed with -1 as the fallback argument and written as the value, and
            // the kill OID itself carries no suffix.
            setPdu.addOid( this.snmp_oid_kill, new AsnInteger( Utils.parseInt( getCuttedDecSessionID( session.getAcctSessionID() ), -1 ) ) );
            setPdu.send();

            session.addLogInfo( "SNMP reset request:  set " + this.snmp_oid_kill + " i " + getCuttedDecSessionID( session.getAcctSessionID() ) );
        }
        catch( Exception ex )
        {
            log.error( ex.getMessage(), ex );
            session.addLogError( "Запрос на удаление [ SNMP ver." + context.getVersion() + ", host=" + getHost() + ", msg=" + ex.getMessage() + " ]" );
        }
        // Returns 0 whether the SET was sent or an exception was caught.
        return 0;
    }

    // Cuts the hex session id to the part that matches the configured pppd version and converts it to decimal
    protected String getCuttedDecSessionID( String hexSessionID )
    {
        // Returned unchanged for a null id, so a missing id yields "0" without calling
        // getDecSessionID.
        String result = "0";

        if( hexSessionID != null )
        {
            int length = hexSessionID.length();
            if( pppdVersion.equals( "2.4.2" ) )
            {
                // For 2.4.2 only the last four characters are kept, so "5A3C00B1" (length 8)
                // becomes "00B1". Ids of four characters or fewer pass unchanged.
                if( length > 4 )
                {
                    hexSessionID = hexSessionID.substring( length - 4 );
                }
            }
            else if( pppdVersion.equals( "2.4.3" ) )
            {
                if( length > 6 )
                {
                    // For 2.4.3 the four characters before the last two are kept, so "12345678"
                    // becomes "3456". Ids of six characters or fewer pass unchanged.
                    hexSessionID = hexSessionID.substring( length - 6, length - 2 );
                }
            }

            // Reached for every non-null id, whether cut or not, including versions that match
            // neither branch.
            result = getDecSessionID( hexSessionID );
        }

        return result;
    }
}
