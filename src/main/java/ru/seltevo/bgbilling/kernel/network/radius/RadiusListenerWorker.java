/*
 * Processes one queued RADIUS datagram on a pool thread. It parses the packet, drops interim
 * accounting updates when the listener flagged the queue as busy, and looks up the sending NAS. It
 * then checks the message authenticator when attribute 79 or 109 is present, decrypts the
 * password, and dispatches by packet code and listener mode to the processor's access or
 * accounting handler. Each handler call gets a pooled master and slave connection, closed in
 * finally. Responses are encoded with the NAS secret and sent through the listener's channel to
 * the original client address.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.radius.Antispam;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.worker.WorkerTask;

class RadiusListenerWorker<N extends Nas<?, ?, ?>>
    extends WorkerTask<RadiusListenerWorkerContext>
{
    private static final Logger logger = Logger.getLogger( RadiusListenerWorker.class );
    private static final Logger loggerStatus = Logger.getLogger( RadiusListenerWorker.class.getName() + ".status" );
    private static final Logger loggerUpdate = Logger.getLogger( RadiusListenerWorker.class.getName() + ".update" );

    private final RadiusListener<N> listener;
    private final RadiusListener.Mode mode;
    private final RadiusProcessor<?, N, ?> processor;

    protected final byte packetType;
    private final ByteBuffer data;
    private final SocketAddress clientAddress;
    /**
     * Set by the listener when its queue was over the limit as this packet arrived.
     */
    private final boolean busy;

    public RadiusListenerWorker( RadiusListener<N> listener, byte packetType, ByteBuffer data, SocketAddress clientAddress, boolean busy )
    {
        this.listener = listener;
        this.mode = listener.mode;
        this.processor = listener.processor;
        this.packetType = packetType;
        this.data = data;
        this.clientAddress = clientAddress;
        this.busy = busy;
    }

    @Override
    public void run()
    {
        try
        {
            RadiusPacket request = RadiusPacket.parse( data );

            // attribute 40 - Acct-Status-Type (1 - start, 2 - stop, 3 - interim update)
            int accountingStatusType = request.getIntAttribute( -1, 40, Integer.valueOf( -1 ) );
            // With the -1 default, a packet lacking attribute 40 counts as neither start, stop nor
            // update.
            boolean isAccountingUpdate = accountingStatusType == 3;
            // Busy access requests never reach here because the listener drops them; busy start
            // and stop records are still processed.
            if( busy && request.getCode() == RadiusPacket.ACCOUNTING_REQUEST && isAccountingUpdate )
            {
                logger.warn( "Update packet skipping." );
                RadiusListener.accountingUpdateIgnoreCount.addRequestCount();
                return;
            }

            // The NAS is resolved from the sender address and packet; unknown senders get no
            // reply.
            N nas = processor.getNas( clientAddress, request );

            if( nas == null )
            {
                logger.error( new StringBuilder( "NAS not found for packet: " ).append( request.toString() ).toString() );
                return;
            }

            if( request.authenticator == null )
            {
                logger.error( "Incorrect request auth!!!" );
                return;
            }

            request.vendorCode = nas.getVendorCode();

            // packets carrying attribute 79 or 109 must pass the message authenticator check
            if( request.getAttribute( -1, 79 ) != null ||
                request.getAttribute( -1, 109 ) != null )
            {
                // Only a positive result passes; zero or negative drops the packet with just a
                // warning.
                if( RadiusUtils.checkMessageAuthenticator( request, data, nas.getSecret() ) <= 0 )
                {
                    logger.warn(
                            new StringBuilder( "Check message authenticator fault for packet " ).append( request.toString() ).toString() );
                    return;
                }
            }

            {
                // Done before dispatch, so handlers receive the request after decryption.
                RadiusUtils.decryptPassword( request, nas.getSecret() );
            }

            // Created up front, so in the antispam ban branch the response is sent as created,
            // without any processor input.
            RadiusPacket response = request.createResponse();

            // packet code 1 - Access-Request, 4 - Accounting-Request
            if( packetType == RadiusPacket.ACCESS_REQUEST &&
                (mode == RadiusListener.Mode.authentication || mode == RadiusListener.Mode.both) )
            {
                logger.info( new StringBuilder( "REQUEST:\n" ).append( request.toString() ).toString() );

                if( !Antispam.getAntispam().needBan( request ) )
                {
                    // The slave connection is obtained for the master; both are closed in finally
                    // even if the handler throws.
                    Connection con = processor.setup.getDBConnectionFromPool();

                    Connection conSlave = processor.setup.getDBSlaveConnectionFromPool( con );

                    try
                    {
                        // Handler exceptions are logged and swallowed, so a response is still sent
                        // with whatever the handler set.
                        processor.accessRequest( nas, request, response, con, conSlave );
                    }
                    catch( Throwable t )
                    {
                        logger.error( t.getMessage(), t );
                    }
                    finally
                    {
                        ServerUtils.closeConnection( con, conSlave );
                    }

                    sendReponse( nas, response );
                    logger.info( new StringBuilder( "RESPONSE:\n" ).append( response.toString() ).toString() );

                    // Any code other than Access-Reject is counted as an accept, including a
                    // response the handler left unchanged.
                    byte responseType = response.getCode();
                    if( responseType == RadiusPacket.ACCESS_REJECT )
                    {
                        // Rejects are reported to Antispam; a request that needBan flags skips the
                        // database entirely.
                        Antispam.getAntispam().addReject( request );

                        RadiusListener.authenticationRejectCounter.addRequestCount();
                    }
                    else
                        RadiusListener.authenticationAcceptCounter.addRequestCount();
                }
                else
                {
                    logger.info( "Blocked for multiple rejects" );
                    sendReponse( nas, response );
                    logger.info( new StringBuilder( "RESPONSE:\n" ).append( response.toString() ).toString() );
                    RadiusListener.antispamIgnoreCount.addRequestCount();
                }
            }
            else if( packetType == RadiusPacket.ACCOUNTING_REQUEST &&
                     (mode == RadiusListener.Mode.accounting || mode == RadiusListener.Mode.both) )
            {
                // Non-update records are acknowledged before the database work, so the NAS gets a
                // reply even if processing fails, while interim updates are answered only after
                // processing.
                if( !isAccountingUpdate )
                {
                    loggerStatus.info( new StringBuilder( "REQUEST:\n" ).append( request.toString() ).toString() );

                    sendReponse( nas, response );

                    loggerStatus.info( new StringBuilder( "RESPONSE:\n" ).append( response.toString() ).toString() );
                }
                else
                    loggerUpdate.info( new StringBuilder( "REQUEST:\n" ).append( request.toString() ).toString() );

                Connection con = processor.setup.getDBConnectionFromPool();
                Connection conSlave = processor.setup.getDBSlaveConnectionFromPool( con );

                try
                {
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

                if( isAccountingUpdate )
                {
                    sendReponse( nas, response );

                    loggerUpdate.info( new StringBuilder( "RESPONSE:\n" ).append( response.toString() ).toString() );
                }

                // Counters follow Acct-Status-Type: 3 is an update, 1 a start, 2 a stop; any other
                // value is counted nowhere.
                if( isAccountingUpdate )
                    RadiusListener.accountingUpdateCounter.addRequestCount();
                else
                if( accountingStatusType == 1 )
                    RadiusListener.accountingStartCounter.addRequestCount();
                else
                if( accountingStatusType == 2 )
                    RadiusListener.accountingStopCounter.addRequestCount();
            }
            else
            {
                // Reached when the code does not match the listener mode, e.g. an accounting
                // packet on an authentication listener.
                logger.error( new StringBuilder( "Packet type " ).append( request.getCode() ).
                        append( " recieved by " ).append( mode ).append( " listener" ).toString() );
            }
        }
        catch( Exception e )
        {
            // Parse errors, send failures and other exceptions outside the handler calls end
            // processing of this packet here.
            logger.error( e.getMessage(), e );
        }
    }

    /**
     * Encodes the response with the NAS secret into a fresh 4096-byte buffer; flip sets the limit
     * to the written length, so send transmits only the packet.
     */
    private void sendReponse( N nas, RadiusPacket response ) throws InvalidKeyException, NoSuchAlgorithmException, IOException
    {
        ByteBuffer bb = ByteBuffer.allocate( 4096 );
        response.write( bb, nas.getSecret() );
        bb.flip();
        listener.send( clientAddress, bb );
    }
}
