package ru.seltevo.common.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import org.apache.log4j.Logger;

/**
 * UDP listener on one port. run() receives datagrams and hands each one to onPacket in a buffer of
 * its own, so the packet may be processed on another thread while the next one arrives.
 */
public abstract class DatagramChannelListener implements Runnable {

    private static final Logger logger = Logger.getLogger(DatagramChannelListener.class);

    private final int port;
    private final int byteBufferCapacity;

    /** Room given to one datagram; a longer datagram is cut to this size. */
    protected int maxPacketSize = 4096;
    protected boolean inited = false;

    private DatagramChannel channel;

    /**
     * Datagrams are received one after another into a shared buffer of byteBufferCapacity bytes;
     * a new one is taken when less than maxPacketSize is left.
     */
    public DatagramChannelListener(int port, int byteBufferCapacity) {
        this.port = port;
        this.byteBufferCapacity = byteBufferCapacity;
    }

    /**
     * Opens the channel and binds it to the port on all addresses.
     */
    public void init() throws IOException {
        channel = DatagramChannel.open();
        channel.bind(new InetSocketAddress(port));
        inited = true;
    }

    /**
     * Called on the receiving thread for each datagram. data holds just this datagram: position 0,
     * limit = its length.
     */
    public abstract void onPacket(SocketAddress clientAddress, ByteBuffer data);

    /**
     * Sends the remaining bytes of data to address.
     */
    public void send(SocketAddress address, ByteBuffer data) throws IOException {
        channel.send(data, address);
    }

    /**
     * Receive loop; ends when the channel is closed. An error with one datagram is logged and the
     * loop goes on.
     */
    @Override
    public void run() {
        ByteBuffer buffer = ByteBuffer.allocate(byteBufferCapacity);
        while (channel.isOpen()) {
            try {
                if (buffer.capacity() - buffer.position() < maxPacketSize) {
                    buffer = ByteBuffer.allocate(byteBufferCapacity);
                }
                int start = buffer.position();
                buffer.limit(start + maxPacketSize);
                SocketAddress clientAddress = channel.receive(buffer);

                // The packet is the part just written; the next one goes after it.
                buffer.limit(buffer.position());
                buffer.position(start);
                ByteBuffer data = buffer.slice();
                buffer.position(buffer.limit());

                onPacket(clientAddress, data);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
}
