/*
 * Runs one background thread per NAS that every minute drops connections whose session stopped
 * more than a configured number of seconds ago. Each pass first looks for a working connection
 * that already has a stop time, and only then sweeps all connections through dropZombi. Both steps
 * use the same timestamp. The constructor reads the timeout and starts the thread only when it is
 * positive.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.server.dialup.bean.DialUpSession;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNas;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.StopableThread;

public class ZombiChecker
    extends StopableThread
{
    private static Logger logger = Logger.getLogger( "processor" );

    private DialUpNas nas;

    /**
     * The value is in seconds. It stays 0, and the thread is never started, unless one of the two
     * settings gives a positive value.
     */
    private int dropSleepTimeOut = 0;

    public ZombiChecker( DialUpNas nas )
    {
        this.nas = nas;
        ParameterMap conf = nas.getConf();

        dropSleepTimeOut = conf.getInt( "drop.sleep.timeout", dropSleepTimeOut );
        // The SNMP-inspector key is a fallback, read only when the first key is missing or not
        // positive.
        if( dropSleepTimeOut <= 0 )
            dropSleepTimeOut = conf.getInt( "nas.inspector.snmp.drop.sleep.timeout", dropSleepTimeOut );

        if( dropSleepTimeOut > 0 )
        {
            start();
            logger.info( "Starting zombi checker " + nas.getNasIdentifier() );
        }
    }

    @Override
    public void run()
    {
        logger.info( "Starting ZombiChecker for " + nas );

        while( working )
        {
            try
            {
                Calendar now = new GregorianCalendar();
                boolean active = false;

                for( DialUpNasConnection nasCon : nas.connections() )
                {
                    DialUpSession nasSession = nasCon.getSession();
                    if( nasSession.getStopTime() == null )
                        continue;

                    long startDelta = ( now.getTimeInMillis() - nasSession.getStartTime().getTimeInMillis() ) / 1000;
                    long stopDelta = ( now.getTimeInMillis() - nasSession.getStopTime().getTimeInMillis() ) / 1000;

                    // This is the gate for the sweep: a working connection that started more than
                    // the timeout ago but stopped less than the timeout ago. With a 300 s timeout,
                    // one started 1000 s ago and stopped 120 s ago qualifies; sessions without a
                    // stop time were skipped above.
                    if( nasCon.getStatus() == NasConnection.Status.working &&
                        startDelta > dropSleepTimeOut &&
                        stopDelta < dropSleepTimeOut )
                    {
                        active = true;
                        break;
                    }
                }

                if( active )
                {
                    if( logger.isDebugEnabled() )
                    {
                        logger.debug( "Checking zombi " + nas.getId() );
                    }
                    // The sweep is not limited to working connections; dropZombi judges each one
                    // by its stop time alone.
                    for( DialUpNasConnection con : nas.connections() )
                        dropZombi( con, now );
                }
            }
            catch( Exception e )
            {
                // Failures go to standard error rather than the processor log, and the loop
                // carries on to the sleep.
                e.printStackTrace();
            }
            try
            {
                sleep( 60000 );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }

        logger.info( "Stopping ZombiChecker for " + nas );
    }

    private boolean dropZombi( DialUpNasConnection con, Calendar now )
    {
        boolean result = false;

        DialUpSessionRealtime session = con.getSession();
        if( session.getStopTime() == null )
            return false;

        // For example, with a 300 s timeout a session stopped 400 s before now is dropped, while
        // one stopped 200 s before is kept.
        long delta = ( now.getTimeInMillis() - session.getStopTime().getTimeInMillis() ) / 1000;

        session.addLogDebug( "Checking zombi delta => " + delta + "; status => " + con.getStatus() + "; dropSleepTimeOut => " + dropSleepTimeOut );

        if( dropSleepTimeOut != 0 && delta > dropSleepTimeOut )
        {
            session.addLogInfo( "Removing as zombi.." );
            nas.dropConnection( session.getNasPort() );
        }

        return result;
    }
}
