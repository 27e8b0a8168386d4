/*
 * Provides both the command-line client and the server-side handler for RADIUS admin commands.
 * parseParams either prints help or calls sendCommand, which sends the joined arguments as one
 * line to the admin port on the local host and echoes the reply. On the server side,
 * executeCommand answers built-in commands itself and hands any other command, with its
 * parameters, to the processor of the Radius instance given to the constructor.
 */
package seltevo.billing.server.radius;

import seltevo.billing.server.script.bean.ScriptMachineManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusUtils;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.Utils;

public class RadiusManager {

    private Radius radius;
    private RadiusSetup setup;

    public RadiusManager(RadiusSetup setup, Radius radius) {
        this.radius = radius;
        this.setup = setup;
    }

    /**
     * Sends one request and prints every reply line until the server closes the connection; any
     * failure is reported as a single Error line instead of being thrown.
     */
    public static void sendCommand(String[] args) {
        Socket socket = null;
        try {
            StringBuffer command = new StringBuffer();
            for (int i = 0; i < args.length; i++) {
                // Arguments are joined with spaces; the trailing space is removed by trim before
                // sending.
                command.append(args[i] + " ");
            }
            DefaultServerSetup sd = new DefaultServerSetup("radius");
            // The port comes from the radius setup key admin.port and defaults to 1899.
            int adm_port = sd.getInt("admin.port", 1899);
            socket = new Socket(InetAddress.getByName("127.0.0.1"), adm_port);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            String trimCommand = command.toString().trim();
            out.println(trimCommand);
            while ((line = in.readLine()) != null) {
                System.out.println(line);
            }
        } catch (Exception ex) {
            System.out.println("Error: " + ex.getLocalizedMessage());
        } finally {
            try {
                socket.close();
            } catch (Exception ex) {
            }
        }
    }

    public static void showHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nUsage: [start|stop|help|status|ps|kill|flush_script_cache|sysvar|javavar|conpool]");
        sb.append("\nParametrs:");
        sb.append("\n\t help|?                      - show this help");
        sb.append("\n\t start                       - starting RADIUS server");
        sb.append("\n\t stop                        - stopping RADIUS server");
        sb.append("\n\t status                      - current RADIUS status");
        sb.append("\n\t flush_script_cache          - flush BGS script cache");
        sb.append("\n\t sysvar                      - show system variables");
        sb.append("\n\t javavar                     - show java properties");
        sb.append("\n\t conpool                     - show connection pool trace, need option db.trace=1 in radius.properties");
        sb.append("\n######## Only for BGRadiusDialup #########");
        sb.append("\n\t banlist   - show antispam list");
        sb.append("\n\t ps        - active connections list");
        sb.append("\n\t kill [-nas <NAS identifier>] [-login <#login>]");
        sb.append("\n\t           - kill connections by filter");
        sb.append("\n\t kill doesn't work with empty params list");
        sb.append("\n\nExample: radius.sh start");
        sb.append("\n\nExample: radius.sh kill -nas supernas.example -login 11");
        System.out.println(sb.toString());
    }

    /**
     * args must hold at least one element, since args[0] is read unconditionally; only help and ?
     * are handled locally.
     */
    public static void parseParams(String[] args) {
        if (args[0].equals("help") || args[0].equals("?")) {
            showHelp();
        } else {
            sendCommand(args);
        }
    }

    public String executeCommand(String command, String params) {
        String result = "UNKNOWN COMMAND!";
        // stop only produces the acknowledgement text; this method itself takes no stopping
        // action.
        if (command.equals("stop")) {
            result = "OK Stopping...";
        } else if (command.equals("gc")) {
            result = "OK GarbageCollector forsed..";
            System.gc();
        } else if (command.equals("enable_radius_log")) {
            result = "OK RADIUS log enable...";
            // A static flag, so the change applies to the whole process until toggled again.
            RadiusUtils.logEnable = true;
        } else if (command.equals("disable_radius_log")) {
            result = "OK RADIUS log disable...";
            RadiusUtils.logEnable = false;
        } else if (command.equals("status")) {
            result = radius.getProcessor().getStatus();
        } else if (command.equals("flush_script_cache")) {
            ScriptMachineManager.getManager().flushCache();
            result = "Script cache flushed..";
        } else if (command.equals("conpool")) {
            // Per the help text, this trace needs db.trace=1 in radius.properties.
            result = setup.getPoolStackTrace();
        } else if (command.equals("sysvar")) {
            result = Utils.getSystemVariables();
        } else if (command.equals("javavar")) {
            result = Utils.getJavaProperties();
        } else {
            // params is used only on this path, as built-in commands ignore it; a null answer from
            // the processor leaves the UNKNOWN COMMAND! text.
            String cmdResult = radius.getProcessor().executeCommand(command, params);
            if (cmdResult != null) {
                result = cmdResult;
            }
        }
        return result;
    }
}
