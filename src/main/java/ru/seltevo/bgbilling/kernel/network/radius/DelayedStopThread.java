/*
 * Runs RADIUS accounting requests after a delay. Each DelayedStop holds a request, its response,
 * the client address and the processor, and becomes due a given number of seconds after it is
 * created. DelayedStopThread takes due stops from a shared DelayQueue in due-time order and runs
 * each one with its own pooled master and slave connections. The loop ends only when the thread is
 * interrupted.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.net.SocketAddress;
import java.sql.Connection;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class DelayedStopThread<N extends Nas<?, ?, ?>> extends Thread
{
    private static final Logger logger = Logger.getLogger( DelayedStopThread.class );

    public static class DelayedStop<N extends Nas<?, ?, ?>> implements Delayed
    {
        /**
         * Shared counter that gives each stop a unique, increasing sequence. The sequence orders
         * stops that fall due at the same millisecond.
         */
        private static final AtomicInteger seq = new AtomicInteger();

        private final int sequence;
        private final long time;
        private final RadiusProcessor<?, N, ?> processor;
        private final SocketAddress clientAddress;
        private final RadiusPacket request;
        private final RadiusPacket response;

        public DelayedStop( long delay, RadiusProcessor<?, N, ?> processor, SocketAddress clientAddress,
                RadiusPacket request, RadiusPacket response )
        {
            this.sequence = seq.incrementAndGet();
            // The delay is in seconds; for example, 30 gives a due time 30000 ms after creation.
            this.time = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert( delay, TimeUnit.SECONDS );
            this.processor = processor;
            this.clientAddress = clientAddress;
            // The request is stored through clone(), while the response is kept as the same object
            // that was passed in.
            this.request = request.clone();
            this.response = response;
        }

        @Override
        public long getDelay( TimeUnit unit )
        {
            // Turns zero or negative once the stop is due, which lets DelayQueue.take release it.
            return unit.convert( time - System.currentTimeMillis(), TimeUnit.MILLISECONDS );
        }

        @Override
        public int compareTo( Delayed other )
        {
            if( other == this ) // compare zero ONLY if same object
            {
                return 0;
            }
            // Two distinct stops never compare as equal. Ties in due time fall to the sequence, so
            // the stop created first goes first.
            if( other instanceof DelayedStop )
            {
                DelayedStop<?> x = (DelayedStop<?>) other;
                long diff = time - x.time;
                if( diff < 0 )
                {
                    return -1;
                }
                else if( diff > 0 )
                {
                    return 1;
                }
                else if( sequence < x.sequence )
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
            // Other Delayed types are compared by their remaining delay in nanoseconds.
            long d = ( getDelay( TimeUnit.NANOSECONDS ) - other.getDelay( TimeUnit.NANOSECONDS ) );
            return ( d == 0 ) ? 0 : ( ( d < 0 ) ? -1 : 1 );
        }

        public void run()
        {
            // The NAS is looked up again at run time from the stored address and request. If none
            // matches, the stop is dropped with an error log.
            N nas = processor.getNas( clientAddress, request );
            if( nas == null )
            {
                logger.error( new StringBuilder( "NAS not found for packet: " ).append( request.toString() )
                        .toString() );
            }
            else
            {
                Connection con = processor.setup.getDBConnectionFromPool();
                Connection conSlave = processor.setup.getDBSlaveConnectionFromPool();

                try
                {
                    // Any failure is logged and both connections are still returned.
                    processor.accountingRequest( nas, request, response, con, conSlave );
                }
                catch( Throwable t )
                {
                    logger.error( t.getMessage(), t );
                }
                finally
                {
                    ServerUtils.closeConnection( con, conSlave );
                }
            }
        }
    }

    private final DelayQueue<DelayedStop<N>> queue;

    public DelayedStopThread( DelayQueue<DelayedStop<N>> queue )
    {
        this.queue = queue;
    }

    @Override
    public void run()
    {
        while( true )
        {
            try
            {
                DelayedStop<N> stop = queue.take();
                stop.run();
            }
            catch( InterruptedException e )
            {
                // An interrupt restores the interrupt flag and ends the loop. Any other error is
                // logged and the loop moves on to the next stop.
                Thread.currentThread().interrupt();
                logger.error( e.getMessage(), e );
                return;
            }
            catch( Throwable e )
            {
                logger.error( e.getMessage(), e );
            }
        }
    }
}
