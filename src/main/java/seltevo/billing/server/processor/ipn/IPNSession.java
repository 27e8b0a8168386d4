/*
 * Holds one IPN session. The login name and start time are fixed at construction, while the NAS
 * port, accounting session id and IP address are filled in later through setters and stay null or
 * 0 until then. Log calls go to the shared processor logger rather than a per-session log.
 */
package seltevo.billing.server.processor.ipn;

import seltevo.billing.server.call.bean.Session;
import seltevo.billing.server.processor.NASSession;

import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public final class IPNSession
    extends Session
    implements NASSession
{
    private static final Logger logger = Logger.getLogger( "processor" );

    private String nasPort;

    private String acctSessionID;

    private long ipAddress;

    public IPNSession( String loginName )
    {
        this.loginName = loginName;
        // The start time is the moment of construction, not a time reported by the NAS.
        this.startTime = new GregorianCalendar();
    }

    public String getNasPort()
    {
        return nasPort;
    }

    public void setNasPort( String nasPort )
    {
        this.nasPort = nasPort;
    }

    public String getAcctSessionID()
    {
        return acctSessionID;
    }

    public void setAcctSessionID( String acctSessionID )
    {
        this.acctSessionID = acctSessionID;
    }

    public void addLogDebug( String message )
    {
        logger.debug( message );
    }


    public void addLogError( String message )
    {
        // Errors are logged at warn level, not error.
        logger.warn( message );
    }

    public void addLogInfo( String message )
    {
        // Info messages are written at debug level, so they are hidden when the processor logger
        // is set to info.
        logger.debug( message );
    }

    public void setIpAddress( long ipAddress )
    {
        this.ipAddress = ipAddress;
    }

    public long getIpAddress()
    {
        return ipAddress;
    }
}
