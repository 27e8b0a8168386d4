/*
 * Starts the DHCP relay: one DHCPChecker is shared by a listener on port 67 and, if the configured
 * server port differs, by a second listener on that port. The checker thread starts last.
 */
package seltevo.billing.server.wifi.dhcp;

import seltevo.billing.server.wifi.SetupData;

import org.apache.log4j.Logger;

public class RelayAgent {
    public static final String RELAY_LOG_NAME = "dhcp";
    private static Logger log = Logger.getLogger(RELAY_LOG_NAME);
    /**
     * The standard DHCP server and client ports.
     */
    public static final int SERVER_PORT = 67;
    public static final int CLIENT_PORT = 68;

    public void start() {
        log.debug("Starting DHCP Relay agent...");

        DHCPChecker checker = new DHCPChecker();
        DHCPListener listener = new DHCPListener();
        listener.init(SERVER_PORT, checker);
        listener.start();

        SetupData setup = new SetupData("wifi_agent");
        int serverPort = setup.getInt("dhcp.server.port", SERVER_PORT);

        if (serverPort != SERVER_PORT) {
            listener = new DHCPListener();
            listener.init(serverPort, checker);
            listener.start();
        }

        checker.start();
    }
}
