/*
 * Checks that DatagramChannelListener passes each received datagram to onPacket in a buffer of its
 * own, starting at position 0, and that send called inside onPacket replies to the sender. The
 * listener runs on a daemon thread. The client sends two packets; the test takes both buffers from
 * a queue, compares them, and then reads the reply.
 */
package ru.seltevo.common.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DatagramChannelListenerTest {

    @Test
    void eachDatagramGetsItsOwnBuffer() throws Exception {
        int port;
        // Binding to port 0 lets the system pick a free port; the probe is closed so the listener
        // can bind that port.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        BlockingQueue<ByteBuffer> received = new LinkedBlockingQueue<>();
        DatagramChannelListener listener = new DatagramChannelListener(port, 64 * 1024) {
            @Override
            public void onPacket(SocketAddress clientAddress, ByteBuffer data) {
                // Queues the buffer as it arrived. If one buffer were reused, the first queued
                // buffer would show the second packet's bytes.
                received.add(data);
                try {
                    // Replies with only the first byte, so the reply to the first packet is the
                    // single byte 1.
                    send(clientAddress, ByteBuffer.wrap(new byte[] { data.get(0) }));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        listener.init();
        Thread thread = new Thread(listener);
        // Daemon, so the listener thread does not keep the JVM running after the test.
        thread.setDaemon(true);
        thread.start();

        try (DatagramChannel client = DatagramChannel.open()) {
            InetSocketAddress server = new InetSocketAddress("127.0.0.1", port);
            client.send(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), server);
            client.send(ByteBuffer.wrap(new byte[] { 4, 5, 6, 7, 8 }), server);

            // poll returns null after five seconds with no packet, which makes the test fail
            // instead of hang.
            ByteBuffer first = received.poll(5, TimeUnit.SECONDS);
            ByteBuffer second = received.poll(5, TimeUnit.SECONDS);
            assertEquals(0, first.position());
            assertArrayEquals(new byte[] { 1, 2, 3 }, bytes(first));
            assertEquals(0, second.position());
            assertArrayEquals(new byte[] { 4, 5, 6, 7, 8 }, bytes(second));

            ByteBuffer reply = ByteBuffer.allocate(16);
            client.receive(reply);
            assertEquals(1, reply.get(0));
        }
    }

    /**
     * Copies the remaining bytes through a duplicate, so the position of the buffer itself does
     * not move.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        byte[] result = new byte[buffer.remaining()];
        buffer.duplicate().get(result);
        return result;
    }
}
