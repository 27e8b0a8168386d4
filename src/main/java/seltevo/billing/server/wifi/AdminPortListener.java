/*
 * Runs a background thread that reads text commands from UDP datagrams on the loopback address and
 * answers each to its sender. "stop" halts the WiFiManager and exits the JVM, with the reply sent
 * during shutdown; any other text gets an "Unknown admin command" reply. The constructor starts
 * the thread, so creating the object is enough.
 */
package seltevo.billing.server.wifi;

import seltevo.billing.server.util.Shutdown;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

public class AdminPortListener extends Thread {
    private static Logger logger = Logger.getLogger("wifiAgent");
    private DatagramSocket socket;
    
    WiFiManager manager = null;

    public AdminPortListener(int port, WiFiManager manager) {
        this.manager = manager;
        try {
            // only this host's loopback, where WiFiAgent sends its admin commands
            socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        } catch (Exception ex) {
            logger.error("Port "+port+" is bisy!!! ["+ex.getMessage()+"]");
            // Without the admin port the process exits with status 1.
            System.exit(1);
        }

        start();
    }

    @Override
    public void run() {
        // A datagram longer than 100 bytes is cut to the buffer size on receive, so a command
        // holds at most 100 characters.
        byte[] buffer = new byte[100];
        byte[] data = null;

        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);

                data = packet.getData();
                // The buffer is reused, so only packet.getLength() bytes belong to this datagram;
                // trim drops surrounding whitespace such as a trailing newline.
                String command = new String(data, 0, packet.getLength(), "ISO-8859-1").trim();
                logger.info("Admin command: " + command);

                if( command.equals("stop") ) {
                    // the response is sent from the shutdown hook
                    Shutdown.addOnShutdown( new Shutdown.OnShutdown() {
                        public void onShutdown() {
                            try {
                                sendResponse("OK stopping..", packet);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    manager.halt();
                    System.exit(0);
                } else {
                    sendResponse("Unknown admin command: " + command, packet);
                }
            }
            catch (Exception ex) {
                // Errors are logged and the loop continues, so one failed datagram does not stop
                // the listener.
                logger.error("AdminPortListener error " + ex.getMessage() );
            }
        }
    }

    private void sendResponse(String responseStr, DatagramPacket inPacket) throws Exception {
        int MAX_SIZE = 65533;

        // Limits the reply to MAX_SIZE characters; ISO-8859-1 encodes one byte per character, so
        // the datagram is at most MAX_SIZE bytes.
        if (responseStr.length() > MAX_SIZE) {
            responseStr = responseStr.substring(0, MAX_SIZE);
        }

        final byte[] responseBytes = responseStr.getBytes("ISO-8859-1");

        // The reply goes to the address and port the incoming packet came from.
        DatagramPacket response = new DatagramPacket(responseBytes, responseBytes.length, inPacket.getAddress(), inPacket.getPort());
        socket.send(response);
    }
}
