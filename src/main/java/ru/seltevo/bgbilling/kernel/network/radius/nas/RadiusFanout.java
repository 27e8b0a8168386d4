/*
 * Copies RADIUS packets from one NAS to a second server given in its configuration, on a dedicated
 * background thread. The constructor reads the target from the radius.forward.* keys, falling back
 * to packet.forward.*, and opens a non-blocking UDP channel. It starts the thread only when a host
 * is configured and the setup succeeds. fanout copies each packet into a bounded queue, and run
 * empties that queue until shutdown is called. Before a packet is sent, it may get a user name
 * prefix or suffix and is re-signed with the forwarding secret.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Сервис для фанау радиус пакетов
 * 
 * 
 */
public class RadiusFanout
    extends Thread
{
    private static final Logger logger = Logger.getLogger( RadiusFanout.class );

    private final DatagramChannel channel;
    /**
     * Bounded to 300 packets; when full, new packets are dropped with an error rather than
     * blocking the request thread.
     */
    private final BlockingQueue<RadiusPacket> queue = new ArrayBlockingQueue<RadiusPacket>( 300 );
    private final Nas<?, ?, ?> nas;
    private final String host;
    private final int port;
    private final byte[] secret;
    private final String userNamePrefix;
    private final String userNameSuffix;
    private final InetSocketAddress socketAddress;

    /**
     * Volatile because request threads, the sender thread and shutdown all read or change it; it
     * becomes true only after the channel and target address are ready.
     */
    private volatile boolean working = false;

    public RadiusFanout( Nas<?, ?, ?> nas, ParameterMap config )
    {
        super( new StringBuilder( "RadiusFanout-" ).append( nas.getId() ).toString() );

        this.nas = nas;

        // Each radius.forward.* key overrides its packet.forward.* twin; the port defaults to 1813
        // and the secret to the NAS's own secret.
        host = config.get( "radius.forward.host", config.get( "packet.forward.host", null ) );
        port = config.getInt( "radius.forward.port", config.getInt( "packet.forward.port", 1813 ) );
        secret = config.get( "radius.forward.secret", config.get( "packet.forward.secret", new String( nas.getSecret() ) ) ).getBytes();
        userNamePrefix = config.get( "radius.forward.user.name.prefix", config.get( "packet.forward.user.name.prefix", null ) );
        userNameSuffix = config.get( "radius.forward.user.name.suffix", config.get( "packet.forward.user.name.suffix", null ) );

        DatagramChannel channel = null;
        InetSocketAddress socketAddress = null;
        // Without a host nothing is opened and no thread starts, so fanout becomes a silent no-op.
        if( Utils.notBlankString( host ) )
        {
            try
            {
                channel = DatagramChannel.open();
                channel.socket().setSendBufferSize( 0x40000 );
                channel.socket().setBroadcast( true );
                channel.configureBlocking( false );

                socketAddress = new InetSocketAddress( InetAddress.getByName( host ), port );

                working = true;

                // The thread starts from inside the constructor, so the object starts working as
                // soon as it is created.
                start();
            }
            catch( IOException e )
            {
                // After a setup failure working stays false, so fanout ignores every packet.
                logger.error( e.getMessage(), e );
                try
                {
                    if( channel != null )
                        channel.close();
                }
                catch( IOException ex )
                {
                    logger.error( ex.getMessage(), ex );
                }
            }

            this.channel = channel;
            this.socketAddress = socketAddress;
        }
        else
        {
            working = false;
            this.channel = null;
            this.socketAddress = null;
        }
    }

    public boolean isWorking()
    {
        return working;
    }

    public void fanout( RadiusPacket packet )
    {
        if( working )
        {
            // The copy isolates the queued packet from later changes the caller makes to the
            // original.
            if( !queue.offer( packet.clone() ) )
            {
                logger.error( new StringBuilder( "Packet fanout queue is too large, skipping adding packet. Nas: " ).append( nas ).toString() );
            }
        }
    }

    @Override
    public void run()
    {
        try
        {
            logger.info( "Starting Radius Packet Forwarder" );
            logger.info( new StringBuilder( "Host=" ).append( host ).append( "; port=" ).append( port ).append( "; secret=***" )
                .append( "; userNamePrefix=" ).append( userNamePrefix ).append( "; userNameSuffix=" )
                .append( userNameSuffix ).toString() );

            // Each pass waits at most 500 ms for a packet, so shutdown takes effect within about
            // that long.
            while( working )
            {
                runImpl();
            }

            // для отсылки всей очереди
            runImpl();

            channel.close();
        }
        catch( Exception e )
        {
            logger.error( e.getMessage(), e );
            working = false;
        }
    }

    private void runImpl()
    {
        try
        {
            RadiusPacket packet;
            // Blocks up to 500 ms only for the first packet, then drains the rest with non-waiting
            // polls until the queue is empty.
            for( packet = queue.poll( 500, TimeUnit.MILLISECONDS ); packet != null; packet = queue.poll() )
            {
                // Copied again so that the user name rewrite does not change the queued object.
                packet = packet.clone();

                if( Utils.notBlankString( userNamePrefix ) || Utils.notBlankString( userNameSuffix ) )
                {
                    // Reads the string attribute keyed (-1, 1) that the rewrite applies to; a
                    // packet without it is forwarded unchanged.
                    RadiusAttribute.RadiusAttributeString attr = (RadiusAttribute.RadiusAttributeString)packet.getAttribute( -1, 1 );
                    if( attr != null )
                    {
                        String name = attr.getValue();
                        // Both can apply: with prefix "a_" and suffix "_b", user "x" is sent as
                        // "a_x_b".
                        if( Utils.notBlankString( userNamePrefix ) )
                        {
                            name = new StringBuilder( userNamePrefix ).append( name ).toString();
                        }
                        if( Utils.notBlankString( userNameSuffix ) )
                        {
                            name = new StringBuilder( String.valueOf( name ) ).append( userNameSuffix ).toString();
                        }
                        attr = new RadiusAttribute.RadiusAttributeString( -1, 1, name );
                        packet.setAttribute( attr );
                    }
                }

                // Serialised with the forwarding secret into a 4096-byte buffer, which flip makes
                // ready to send.
                ByteBuffer bb = ByteBuffer.allocate( 4096 );
                packet.write( bb, secret );
                bb.flip();

                channel.send( bb, socketAddress );
                if( logger.isDebugEnabled() )
                    logger.debug( new StringBuilder( "Packet forwarded: " ).append( packet.toString() ).toString() );
            }
        }
        catch( Exception e )
        {
            logger.error( e.getMessage(), e );
        }
    }

    public void shutdown()
    {
        // Only clears the flag; the thread finishes its current poll, drains the queue and closes
        // the channel by itself.
        working = false;
    }
}
