/*
 * Listens on a loopback TCP port for administrative text commands and passes each one to
 * RadiusManager.executeCommand, writing the reply back to the client line by line. The constructor
 * binds the socket and then starts the accept loop. Each accepted connection gets its own daemon
 * AdminPortThread, which reads one command, runs it and closes the socket. The command stop then
 * ends the whole process.
 */
package seltevo.billing.server.radius;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * порт для административной работы
 */
public class AdminPortListener extends Thread {

    private Logger log = Logger.getLogger(AdminPortListener.class);
    private RadiusManager manager;
    private int port = 0;
    private ServerSocket server;

    /**
     * открытие порта и запуск прослушивания
     * @param setup
     * @param port
     * @param manager
     */
    public AdminPortListener(RadiusSetup setup, int port, RadiusManager manager) {
        this.port = port;
        this.manager = manager;
        // initSocket must run before start(), because run() calls accept() on the server field it
        // sets. A bind failure exits the process with status 1 rather than throwing.
        initSocket();
        start();
    }

    /**
     * инициализация порта: only on 127.0.0.1, the address the admin commands (RadiusManager) use
     */
    private void initSocket() {
        try {
            // The second argument is the backlog: up to 50 connections can wait in the queue.
            server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (Exception ex) {
            log.error("Port " + port + " is bisy!!! [" + ex.getMessage() + "]");
            System.exit(1);
        }
    }

    /**
     * обработчик подключения к порту
     */
    private final class AdminPortThread extends Thread {

        /**
         * сокет
         */
        private final Socket socket;
        private final BufferedReader br;
        private final PrintWriter out;

        /**
         * подключение
         */
        public AdminPortThread(Socket socket) throws Exception {
            this.socket = socket;
            br = ServerUtils.getSocketIn(socket);
            out = ServerUtils.getSocketOut(socket);
            // Daemon threads do not keep the JVM alive, so an open admin connection cannot block
            // shutdown.
            setDaemon(true);
            start();
        }

        /**
         * выполнение команды
         * @param cmd
         */
        private void doCommand(String cmd) {
            String command = cmd;
            String params = "";
            // Splits at the first whitespace character. For example, "set_levels\nx 1" gives
            // command "set_levels" and params "x 1". With no whitespace, pos is -1, so the whole
            // string is the command and params stays empty.
            java.util.regex.Matcher space = java.util.regex.Pattern.compile("\\s").matcher(cmd);
            int pos = space.find() ? space.start() : -1;
            if (pos > 0) {
                command = cmd.substring(0, pos);
                params = cmd.substring(pos + 1, cmd.length());
            }
            final String result = manager.executeCommand(command, params);
            // StringTokenizer skips empty tokens, so blank lines in the result are not sent to the
            // client.
            final StringTokenizer st = new StringTokenizer(result, "\n");
            while (st.hasMoreTokens()) {
                out.println(st.nextToken());
            }
        }

        public void run() {
            try {
                StringBuilder command = new StringBuilder();
                String line = br.readLine();
                command.append(line);
                command.append("\n");
                // Only set_levels reads further lines, up to a blank line. Every other command is
                // a single line.
                if ("set_levels".equals(line)) {
                    while (true) {
                        line = br.readLine();
                        if (Utils.isBlankString(line)) {
                            break;
                        }
                        command.append(line);
                        command.append("\n");
                    }
                }
                // trim drops the trailing newline, so "stop\n" compares equal to "stop".
                final String cmd = command.toString().trim();
                doCommand(cmd);
                socket.close();
                // The socket is closed first, so the client receives the reply before the JVM
                // exits.
                if (cmd.equals("stop")) {
                    System.exit(0);
                }
            } catch (Exception ex) {
                log.error(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    public void run() {
        log.info("Starting AdminPortListener on " + port);
        while (true) {
            try {
                Socket socket = server.accept();
                // The constructor starts the thread itself. Errors from accept or stream setup are
                // logged, and the loop keeps accepting.
                new AdminPortThread(socket);
            } catch (Exception ex) {
                log.error(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
}
