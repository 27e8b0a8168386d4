/*
 * Checks and drops dial-up sessions over SNMP, addressing each one by its IP address written as a
 * dotted OID suffix under a base OID fixed in this class. getAddressString builds that suffix from
 * the session's numeric address, and both requests call it. The check sends a GET whose reply goes
 * to an observer. The kill writes the octet string "RESET" to the same addressed OID. Exceptions
 * are written to log4j and the session log instead of being thrown.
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
import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.SetPdu;

public class SNMPNasConnectionInspectorMsRRAS
    extends SNMPNasConnectionInspector
{
    private static final Logger log = Logger.getLogger( SNMPNasConnectionInspectorMsRRAS.class );

    /**
     * Set here rather than taken from configuration; inside this class, this.snmp_oid_check
     * resolves to this field, so every check built below uses this value.
     */
    protected String snmp_oid_check = "1.3.6.1.4.1.76.1.18";

    /**
     * Holds the same value as the check OID, so for a given address the kill writes to the very
     * entry the check reads.
     */
    protected String snmp_oid_kill = "1.3.6.1.4.1.76.1.18";

    public SNMPNasConnectionInspectorMsRRAS( RadiusSetup setup, InetAddress nasIPAddress, byte[] secret, Map<String, ? extends NasConnection<?>> connection, ParameterMap params, NasConnectionInspector old )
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
            // Computed once and reused for both the OID and the log line.
            String addressStr = getAddressString( session );
            OneGetPdu getPdu = new OneGetPdu( context );
            getPdu.addOid( this.snmp_oid_check + "." + addressStr );

            getPdu.addObserver( new SNMPNasConnectionCheckObserver( ver, connection, this ) );
            getPdu.send();

            session.addLogDebug( "SNMP check request: oid snmp_oid_check." + addressStr );
        }
        catch( Exception ex )
        {
            log.error( ex.getMessage(), ex );
            session.addLogError( "SNMP check request [ SNMP ver. " + ver + ", host=" + getHost() + ", msg=" + ex.getMessage() + " ]" );
        }
    }

    // Session IP address in dotted form, used as the OID suffix
    private String getAddressString( DialUpSessionRealtime session )
    {
        // The long is cast to int, which keeps its low 32 bits, and Utils.convertIntToBytes splits
        // that into bytes. Each byte then goes through Utils.BuToI, and the parts are joined in
        // the order the bytes come back.
        long address = session.getIpAddress();
        byte[] addr = Utils.convertIntToBytes( (int)address );
        StringBuffer address_str = new StringBuffer();
        for( int i = 0; i < addr.length; i++ )
        {
            // A dot goes before every part except the first, so four bytes give four parts, three
            // dots and no leading dot.
            if( address_str.length() != 0 )
                address_str.append( "." );
            address_str.append( Utils.BuToI(addr[i]) );
        }

        return address_str.toString();
    }

    @Override
    public long sendKillRequest( NasConnection<?> connection )
    {
        DialUpSessionRealtime session = (DialUpSessionRealtime) connection.getSession();
        try
        {
            String address_str = getAddressString( session );
            SetPdu setPdu = new OneSetPdu( context );
            // The OID suffix is the same dotted address the check uses, and the value is an octet
            // string.
            setPdu.addOid( this.snmp_oid_kill + "." + address_str, new AsnOctets("RESET") );
            setPdu.send();
            session.addLogInfo( "SNMP reset request: set snmp_oid_kill ." + address_str + " s RESET" );
        }
        catch( Exception ex )
        {
            log.error( ex.getMessage(), ex );
            session.addLogError( "SNMP reset request [ SNMP ver." + context.getVersion() + ", host=" + getHost() + ", msg=" + ex.getMessage() + " ]" );
        }
        // Returns 0 whether the SET was sent or an exception was caught.
        return 0;
    }
}
