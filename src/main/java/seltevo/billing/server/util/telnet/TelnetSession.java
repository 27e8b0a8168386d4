/*
 * Opens a TCP connection for a terminal session and builds the read side as a chain of stream
 * wrappers, while commands are written straight to the socket's output stream. The inherited
 * connect() calls initConnection and then reads through the outermost wrapper; disconnect closes
 * the socket first.
 */
package seltevo.billing.server.util.telnet;

import seltevo.billing.common.BGException;
import seltevo.billing.server.util.terminal.AbstractTerminalSession;
import seltevo.billing.server.util.terminal.AnsiTerminalInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TelnetSession extends AbstractTerminalSession
{
    private Socket socket = null;

    public TelnetSession(String host, int port) {
        super(host, port);
        this.host = host;
        this.port = port;
    }

    protected void initConnection() throws IOException {
        socket = new Socket();
        // socketTimeTimeout is both the connect timeout and the read timeout set below, and it is
        // read only here, so setSocketTimeTimeout must come before connect() to matter.
        socket.connect( new InetSocketAddress(host, port),socketTimeTimeout );
        socket.setSoTimeout( socketTimeTimeout );
        inputStream = socket.getInputStream();
        OutputStream out = socket.getOutputStream();

        inputStream = new BufferedInputStream(inputStream);
        // The telnet wrapper is also handed the socket's output stream, and the ANSI wrapper is
        // outermost, so TerminalManager reads bytes after both layers.
        inputStream = new TelnetInputStream(inputStream, out);
        inputStream = new AnsiTerminalInputStream(inputStream);
        outPutStream = out;
    }

    public void disconnect() throws BGException {
        try {
            socket.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
