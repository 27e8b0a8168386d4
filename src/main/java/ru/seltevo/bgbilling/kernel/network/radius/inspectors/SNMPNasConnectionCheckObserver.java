package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import seltevo.billing.server.processor.NASSession;

import java.net.InetAddress;
import java.util.Observable;
import java.util.Observer;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;

import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.Pdu;
import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.varbind;

/**
 * Gets the answer to an SNMP check request. The session is alive when the NAS answers without an
 * error and with a value: v1 reports a missing row as noSuchName, v2c as a noSuchObject,
 * noSuchInstance or endOfMibView value. No answer counts as dead. Only the working/suspended pair
 * is switched, as in the other inspectors.
 */
public class SNMPNasConnectionCheckObserver
    implements Observer
{
    private final int snmpVersion;
    private final NasConnection<?> con;
    private final InetAddress host;

    public SNMPNasConnectionCheckObserver( int snmpVersion, NasConnection<?> con, InetAddress host )
    {
        this.snmpVersion = snmpVersion;
        this.con = con;
        this.host = host;
    }

    public SNMPNasConnectionCheckObserver( int snmpVersion, NasConnection<?> con, SNMPNasConnectionInspector inspector )
    {
        this( snmpVersion, con, inspector.getHost() );
    }

    @Override
    public void update( Observable obs, Object arg )
    {
        Pdu pdu = (Pdu)obs;
        NASSession session = (NASSession)con.getSession();

        // An error answer comes as an exception in arg, no answer as null.
        AsnObject value = arg instanceof varbind ? ((varbind)arg).getValue() : null;
        boolean alive = value != null
                        && value.getRespType() != SnmpConstants.SNMP_VAR_NOSUCHOBJECT
                        && value.getRespType() != SnmpConstants.SNMP_VAR_NOSUCHINSTANCE
                        && value.getRespType() != SnmpConstants.SNMP_VAR_ENDOFMIBVIEW;

        if( alive )
        {
            if( con.getStatus() == NasConnection.Status.suspended )
            {
                con.setStatus( NasConnection.Status.working );
            }
            session.addLogInfo( "SNMP check: session is alive [ SNMP ver." + snmpVersion + ", host=" + host + ", value=" + value + " ]" );
        }
        else
        {
            if( con.getStatus() == NasConnection.Status.working )
            {
                con.setStatus( NasConnection.Status.suspended );
            }
            String answer = pdu.isTimedOut() ? "no answer" : "answer=" + arg;
            session.addLogInfo( "SNMP check: session is dead [ SNMP ver." + snmpVersion + ", host=" + host + ", " + answer + " ]" );
        }
    }
}
