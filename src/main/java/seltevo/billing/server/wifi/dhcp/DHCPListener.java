/*
 * Receives DHCP datagrams on one UDP port and hands each to a RelayThread run on a fixed-size
 * thread pool, together with the socket, the agent host, the shared DHCPChecker and the list of
 * DHCP servers. init must be called before start; it reads the "wifi_agent" settings, and if the
 * socket cannot be opened, run returns at once.
 */
package seltevo.billing.server.wifi.dhcp;

import seltevo.billing.server.wifi.SetupData;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Pair;

public class DHCPListener extends Thread {
    private static Logger log = Logger.getLogger(RelayAgent.RELAY_LOG_NAME);
    private DatagramSocket socket = null;
    private ThreadPoolExecutor pool;
    private String agentHost = null;
    private DHCPChecker checker = null;
    private List<Pair<String, Integer>> hostPorts = new ArrayList<Pair<String, Integer>>();

    public void init(int agentPort, DHCPChecker checker) {
        SetupData setup = new SetupData("wifi_agent");
        try {
            socket = new DatagramSocket(agentPort);
            int minCount = setup.getInt("dhcp.minThreadCount", 10);
            int maxCount = setup.getInt("dhcp.maxThreadCount", 10);
            // Core and maximum sizes both come from settings with a default of 10, and the
            // unbounded queue makes tasks wait rather than be rejected.
            pool = new ThreadPoolExecutor(minCount, maxCount, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());

            agentHost = setup.get("dhcp.agent.host", null);
            // Keys look like "N.host" and "N.port" with N counted from 1. The list is padded with
            // empty pairs up to N, so "2.port" alone creates two pairs and sets the port of the
            // second.
            ParameterMap values = setup.sub("dhcp.servers.");
            for (Map.Entry<String, String> entry : values.entrySet()) {
                String longKey = entry.getKey();
                String key = longKey.substring(0, longKey.indexOf("."));
                Integer idx = Integer.valueOf(key);
                if (hostPorts.size() < idx) {
                    for (int i = hostPorts.size(); i < idx; i++) {
                        Pair<String, Integer> pair = new Pair<String, Integer>();
                        hostPorts.add(pair);
                    }
                }
                Pair<String, Integer> pair = hostPorts.get(idx - 1);
                String suffix = longKey.substring(longKey.indexOf(".") + 1);
                if (suffix.equals("host")) {
                    pair.setFirst(entry.getValue());
                    continue;
                }
                if (suffix.equals("port")) {
                    // An unreadable port falls back to 67.
                    pair.setSecond(Utils.parseInt(entry.getValue(), RelayAgent.SERVER_PORT));
                    continue;
                }
            }
            // Without any numbered servers, a single server from dhcp.server.host and
            // dhcp.server.port is used.
            if (hostPorts.size() == 0) {
                Pair<String, Integer> pair = new Pair<String, Integer>(setup.get("dhcp.server.host", null), setup.getInt("dhcp.server.port", RelayAgent.SERVER_PORT));
                hostPorts.add(pair);
            }
            this.checker = checker;
        } catch (SocketException e) {
            log.error("", e);
        }
    }

    public void run() {
        if (socket == null)
            return;
        while (true) {
            try {
                // Each datagram gets a new buffer, since the RelayThread keeps the array it is
                // given.
                byte[] buf = new byte[4096];
                DatagramPacket inPacket = new DatagramPacket(buf, buf.length);
                socket.receive(inPacket);
                log.debug("relay agent : packet recieved");
                RelayThread thread = new RelayThread();
                thread.init(buf, socket, agentHost, checker, hostPorts);
                // Polls every 200 ms while all pool threads are busy, so the receive loop pauses
                // instead of queueing more work.
                while (pool.getMaximumPoolSize() == pool.getActiveCount()) {
                    Thread.sleep(200);
                    log.warn("Relay agent : Wating for free Thread..");
                }
                pool.execute(thread);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
