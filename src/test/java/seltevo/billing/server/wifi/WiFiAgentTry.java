package seltevo.billing.server.wifi;

import java.lang.reflect.Method;

import seltevo.billing.server.wifi.dhcp.RelayAgent;

/**
 * Starts the agent as "WiFiAgent start" does after its billing-server check, which no stand-in
 * passes: the same objects in the same order. Arguments as WiFiAgent's: start [portalDir].
 */
public class WiFiAgentTry
{
	public static void main(String[] args) throws Exception
	{
		start(args);
	}

	public static WiFiManager start(String[] args) throws Exception
	{
		GlobalConfig cfg = GlobalConfig.getGlobalConfig();
		WiFiManager manager = new WiFiManager();
		manager.init(cfg.getAgentPort());
		manager.start();

		WiFiChecker checker = new WiFiChecker();
		checker.init(manager);
		checker.start();

		Method startServlet = WiFiAgent.class.getDeclaredMethod("startServlet", GlobalConfig.class, WiFiManager.class, String[].class);
		startServlet.setAccessible(true);
		startServlet.invoke(null, cfg, manager, args);
		if(cfg.isDhcp())
		{
			new RelayAgent().start();
		}
		new AdminPortListener(cfg.getAdminPort(), manager);
		return manager;
	}
}
