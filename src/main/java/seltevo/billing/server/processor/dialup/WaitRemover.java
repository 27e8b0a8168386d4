/*
 * Runs one background thread per NAS that wakes once a minute and scans the NAS's connections. It
 * drops each connection still in waiting status whose session started longer ago than the
 * configured timeout. The constructor reads the timeout from the RADIUS setup and starts the
 * thread itself, so creating the object is enough to activate it.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.server.radius.RadiusSetup;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNas;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.common.StopableThread;

/**
 * Удаляет соединения в статусе ожидания, созданные более max.wait.timeout секунд назад.
 * По умолчанию таймаут 900 секунд, задается параметром max.wait.timeout
 */

public class WaitRemover
    extends StopableThread
{
    private static Logger logger = Logger.getLogger( "processor" );

    private DialUpNas nas;

    private int maxWaitTimeout = 15 * 60; // 15 минут в секундах

    public WaitRemover( RadiusSetup setup, DialUpNas nas )
    {
        this.nas = nas;
        // в секундах
        this.maxWaitTimeout = setup.getInt( "max.wait.timeout", this.maxWaitTimeout );

        // поток запускается только при режиме работы NAS'а 1
        if( nas.getWorkMode() == 1 )
        {
            logger.info( "Starting wait remover timeout=" + maxWaitTimeout + " " + nas.getNasIdentifier() );
            start();
        }
    }

    @Override
    public void run()
    {
        logger.info( "Starting WaitRemover for " + nas );

        // The inherited working flag is checked only once per pass, after the sleep, so a stop
        // request takes effect at the end of the current minute.
        while( working )
        {
            // An exception aborts the rest of the current pass but not the thread; the remaining
            // connections are checked again on the next pass.
            try
            {
                long now = System.currentTimeMillis();
                for( DialUpNasConnection con : nas.connections() )
                {
                    DialUpSessionRealtime session = con.getSession();
                    if( con.getStatus() != NasConnection.Status.waiting )
                        continue;

                    long startTime = session.getStartTime().getTimeInMillis(); // в Милисекундах

                    // Integer division truncates to whole seconds, and the test below is strict.
                    // With the default of 900, a connection 900.9 s old gives 900 and is kept
                    // until a later pass, so removal comes up to about a minute after the timeout.
                    long timeAfterCreate = ( now - startTime ) / 1000;

                    if( timeAfterCreate > maxWaitTimeout )
                    {
                        session.addLogInfo( "Removing WAIT session, time after create: " + timeAfterCreate );
                        nas.dropConnection( session.getNasPort() );
                    }
                }
            }
            catch( Exception e )
            {
                logger.error( e.getMessage(), e );
            }
            try
            {
                sleep( 60000 );
            }
            catch( Exception e )
            {
                logger.error( e.getMessage(), e );
            }
        }
        logger.info( "Stopping WaitRemover for " + nas );
    }
}
