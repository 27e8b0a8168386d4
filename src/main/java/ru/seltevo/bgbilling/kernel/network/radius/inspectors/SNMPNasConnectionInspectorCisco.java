/*
 * Polls and drops a Cisco NAS session over SNMP, addressing it by an OID made of the configured
 * base OID plus a suffix derived from the RADIUS accounting session id. The constructor reads the
 * "session.mode" parameter once, and getOidEnd turns each session's id into the suffix according
 * to that mode. Both the check and the kill request call getOidEnd. The check sends a GET whose
 * answer goes to an observer, while the kill sends a SET and returns at once. Failures in either
 * are written to the log4j logger and to the session's own log instead of being thrown.
 */
package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import seltevo.billing.server.processor.NASSession;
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

public class SNMPNasConnectionInspectorCisco
    extends SNMPNasConnectionInspector
{
    private static final Logger logger = Logger.getLogger( SNMPNasConnectionInspectorCisco.class );

    private final String sessionMode;

    public SNMPNasConnectionInspectorCisco( RadiusSetup setup, InetAddress nasIPAddress, byte[] secret, Map<String, ? extends NasConnection<?>> connection, ParameterMap params, NasConnectionInspector old )
        throws IOException
    {
        super( setup, nasIPAddress, secret, connection, params, old );

        // Defaults to "hex" when the parameter is absent; the field is final, so the mode stays
        // fixed for the life of this inspector.
        sessionMode = params.get( "session.mode", "hex" );
    }

    // "hex" converts the whole session id to decimal, "hexN" skips the first N characters first,
    // any other mode uses the session id as is
    private String getOidEnd( NASSession session )
    {
        String result = "";

        if( sessionMode.equals( "hex" ) )
        {
            result = getDecSessionID( session.getAcctSessionID().trim() );
        }
        else if( sessionMode.startsWith( "hex" ) )
        {
            // The digits after the "hex" prefix give the cut position: for "hex2" a trimmed id
            // "AB12F" becomes "12F" before conversion. A position beyond the id's length makes
            // substring throw, and in both callers that exception lands in their catch block and
            // is logged rather than propagated.
            int col = Utils.parseInt( sessionMode.substring( 3 ) );
            result = getDecSessionID( session.getAcctSessionID().trim().substring( col ) );
        }
        else
        {
            // The trimmed id goes into the OID verbatim, with no conversion.
            result = session.getAcctSessionID().trim();
        }
        return result;
    }

    @Override
    protected void sendCheckRequest( NasConnection<?> con )
    {
        NASSession session = (NASSession) con.getSession();
        try
        {
            OneGetPdu getPdu = new OneGetPdu( context );
            getPdu.addOid( this.snmp_oid_check + "." + getOidEnd( session ) );
            // Attached before send() so the GET's reply is delivered to it; this inspector passes
            // the NAS address to the observer.
            getPdu.addObserver( new SNMPNasConnectionCheckObserver( context.getVersion(), con, this.nasIPAddress ) );
            getPdu.send();

            // Reached only after send() returned without throwing, and getOidEnd is evaluated a
            // second time just for the text.
            session.addLogDebug( "SNMP check request: oid " + this.snmp_oid_check + "." + getOidEnd( session ) );
        }
        catch( Exception ex )
        {
            logger.error( ex.getMessage(), ex );
            session.addLogError( "SNMP check request ERROR:  [ SNMP ver." + context.getVersion() + ", host=" + this.nasIPAddress + ", msg=" + ex.getMessage() + " ]" );
        }
    }

    @Override
    protected long sendKillRequest( NasConnection<?> con )
    {
        final NASSession session = (NASSession) con.getSession();
        try
        {
            SetPdu setPdu = new OneSetPdu( context );
            // Writes integer 1 to the per-session OID; no observer is attached, so no reply is
            // awaited.
            setPdu.addOid( this.snmp_oid_kill + "." + getOidEnd( session ), new AsnInteger( 1 ) );
            setPdu.send();

            session.addLogInfo( "SNMP reset request: set " + this.snmp_oid_kill + "." + getOidEnd( session ) + " i 1" );
        }
        catch( Exception ex )
        {
            logger.error( ex.getMessage(), ex );
            session.addLogError( "SNMP reset ERROR [ SNMP ver." + context.getVersion() + ", host=" + this.nasIPAddress + ", msg=" + ex.getMessage() + " ]" );
        }
        // Returns 0 whether the SET was sent or an exception was caught.
        return 0;
    }
}
