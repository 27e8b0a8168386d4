/*
 * Receives RADIUS datagrams and hands each one to a fixed thread pool, shedding load when the
 * pool's queue grows past a configured limit. The constructor reads the thread count and queue
 * limit from parameters chosen by mode, builds the pool and keeps its work queue. onPacket
 * compares that queue's length with the limit and, when over it, raises a rate-limited alarm and
 * drops access requests. Otherwise it queues a RadiusListenerWorker carrying the busy flag, so the
 * worker can drop interim accounting updates. The static counters are shared by every listener and
 * worker.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.util.RequestCounter;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.io.DatagramChannelListener;
import ru.seltevo.common.worker.ThreadContextFactory;
import ru.seltevo.common.worker.WorkerTask;

public class RadiusListener<N extends Nas<?, ?, ?>>
    extends DatagramChannelListener
{
    private static final Logger logger = Logger.getLogger( RadiusListener.class );

    /**
     * Static, so every listener instance and every worker feed the same counters; they are bumped
     * both here and in RadiusListenerWorker.
     */
    public static final RequestCounter accountingStartCounter = new RequestCounter( 60 );
    public static final RequestCounter accountingStopCounter = new RequestCounter( 60 );
    public static final RequestCounter accountingUpdateCounter = new RequestCounter( 60 );
    public static final RequestCounter authenticationAcceptCounter = new RequestCounter( 60 );
    public static final RequestCounter authenticationRejectCounter = new RequestCounter( 60 );
    public static final RequestCounter authenticationIgnoreCount = new RequestCounter( 60 );
    public static final RequestCounter accountingUpdateIgnoreCount = new RequestCounter( 60 );
    public static final RequestCounter antispamIgnoreCount = new RequestCounter( 60 );

    protected final Mode mode;
    protected final RadiusProcessor<?, N, ?> processor;
    private final ExecutorService executorService;
    private final BlockingQueue<Runnable> workQueue;
    /**
     * Queue length above which onPacket treats the pool as busy.
     */
    private final int poolThreadQueue;
    /**
     * These three strings only build the overload alarm text and do not affect configuration.
     */
    private String threadCountParamName;
    private String threadQueueParamName;
    private String listenerType;

    public RadiusListener( int port, int byteBufferCapacity, RadiusProcessor<?, N, ?> processor, Mode mode, ParameterMap params )
    {
        super( port, byteBufferCapacity );
        // Overrides the inherited maxPacketSize after the base constructor has run.
        maxPacketSize = 10000;
        this.processor = processor;
        this.mode = mode;

        int poolThreadCount;
        switch( mode )
        {
            case authentication:
            {
                poolThreadCount = params.getInt( "auth.thread.count", 10 );
                int poolThreadMustBeFree = params.getInt( "auth.thread.must.be.free.count", 2 );
                // The default queue limit is thread count minus the must-be-free count, e.g. 10 -
                // 2 = 8 when neither is set; the must-be-free value is used only to compute this
                // default.
                poolThreadQueue = params.getInt( "auth.thread.queue", poolThreadCount - poolThreadMustBeFree );
                break;
            }
            case accounting:
            {
                poolThreadCount = params.getInt( "acct.thread.count", 10 );
                int poolThreadMustBeFree = params.getInt( "acct.thread.must.be.free.count", 2 );
                poolThreadQueue = params.getInt( "acct.thread.queue", poolThreadCount - poolThreadMustBeFree );
                break;
            }
            // Mode both reads the acct.* thread count and falls back to a flat queue limit of 8
            // instead of the subtraction used above.
            default:
            {
                poolThreadCount = params.getInt( "acct.thread.count", 10 );
                poolThreadQueue = params.getInt( "acct.thread.queue", 8 );
            }
        }
        // Picks only the labels quoted in the overload alarm; the values actually read were chosen
        // by the switch above.
        switch( mode )
        {
            case authentication:
                listenerType = "авторизационных";
                threadCountParamName = "auth.thread.count";
                threadQueueParamName = "auth.thread.queue";
                break;
            case accounting:
                listenerType = "аккаунтинг";
                threadCountParamName = "acct.thread.count";
                threadQueueParamName = "acct.thread.queue";
                break;

            default:
                listenerType = "радиус";
                threadCountParamName = "thread.count";
                threadQueueParamName = "acct.thread.queue";
                break;
        }

        // Each pool thread gets its own RadiusListenerWorkerContext.
        ThreadContextFactory<RadiusListenerWorkerContext> tcFactory = new ThreadContextFactory<RadiusListenerWorkerContext>()
        {
            @Override
            public RadiusListenerWorkerContext newThreadContext()
            {
                return new RadiusListenerWorkerContext();
            }
        };

        executorService = WorkerTask.newFixedThreadPool( "radiusListener", "radius", tcFactory, poolThreadCount );
        // The cast throws ClassCastException unless newFixedThreadPool returns a
        // ThreadPoolExecutor; the queue is kept so onPacket can check its size for each packet.
        workQueue = ((ThreadPoolExecutor) executorService).getQueue();
    }

    @Override
    public void onPacket( SocketAddress clientAddress, ByteBuffer data )
    {
        // Absolute get(0) reads the RADIUS code byte regardless of the buffer's position.
        byte packetType = data.get( 0 );

        // With a limit of 8, a packet arriving while 9 tasks wait is busy; with 8 waiting it is
        // not.
        boolean busy = workQueue.size() > poolThreadQueue;

        if( busy )
        {
            String key = "radius.wait.thread";
            long time = System.currentTimeMillis();
            // needAlarmSend with a 30000 ms interval throttles the alarm for this key, while the
            // warning log below is written for every busy packet.
            if( AlarmSender.needAlarmSend( key, time, 30000L ) )
            {
                String message = new StringBuilder(
                        "В рамках отведенного переменными количества потоков " ).append( threadCountParamName ).
                        append( " и размером очереди обработки " ).append( threadQueueParamName ).
                        append( " RADIUS сервер не успевает производить обработку " ).append( listenerType ).append( " запросов.\n" ).
                        append( "Возможная причина - загруженность базы данных.\n\n" ).
                        append( processor.getStatus() ).toString();
                AlarmSender.sendAlarm(
                        new AlarmErrorMessage( key, "RADIUS сервер не успевает обрабатывать запросы", message ),
                        time );

            }

            logger.warn( new StringBuilder( "RadiusListener " ).append( mode ).append( " queue full..." ).toString() );

            // Only access requests are dropped here; accounting packets are still queued with busy
            // set, and the worker decides whether to drop interim updates.
            if( packetType == RadiusPacket.ACCESS_REQUEST )
            {
                logger.warn( "Auth packet skipping." );
                authenticationIgnoreCount.addRequestCount();
                return;
            }
        }

        // Non-access packets are queued even when busy, so the queue can keep growing past the
        // limit.
        executorService.execute( new RadiusListenerWorker<>( this, packetType, data, clientAddress, busy ) );
    }

    /**
     * Runs this listener on a new thread named after the runtime class; it throws unless the base
     * class has set inited.
     */
    public Thread start()
    {
        if( !inited )
            throw new IllegalStateException( "ChannelListener not inited" );

        Thread result = new Thread( this, getClass().getSimpleName() );
        result.start();
        return result;
    }

    /**
     * Selects which packet codes the worker handles; both accepts access and accounting requests.
     */
    public static enum Mode
    {
        authentication,
        accounting,
        both
    }
}
