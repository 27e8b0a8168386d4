/*
 * A background thread that, about every 10 seconds, reads per-IP counts from the manager's
 * iptables helper. Each IP is turned into an IpInfo stamped with the current time, and the batch
 * goes to WiFiManager.updateLiveInfo, which refreshes dates and expires idle clients. init must be
 * called before start.
 */
package seltevo.billing.server.wifi;

import seltevo.billing.server.wifi.common.IpInfo;
import seltevo.billing.server.wifi.common.WiFiUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;


public class WiFiChecker extends Thread
{	
	private WiFiManager manager = null;
	private static Logger log = Logger.getLogger(WiFiAgent.AGENT_LOG_NAME);	
	
	public void init(WiFiManager manager)
	{		
		this.manager = manager;
	}
	
	public void run()
	{
		while(true)		
		{			
			try
			{
				// If this call or any later step throws, the exception is printed and the loop
				// repeats at once, because the sleep is skipped.
				Map<String, Integer> ipCountMap = manager.getIpTablesUtil().getIpCountInfo();
				Date currentDate = new Date();
				Map<IpInfo, Integer> updateMap = new HashMap<IpInfo, Integer>();
				for(Map.Entry<String, Integer> entry : ipCountMap.entrySet())
				{
					String ip = entry.getKey();
					int count = entry.getValue().intValue();
					// The raw key passes through killMask before it is parsed as an IP.
					ip = manager.getIpTablesUtil().killMask(ip);
					log.debug("ip = " + ip);						
					int intIp = WiFiUtil.getIp( ip );
					// Every entry in one pass gets the same timestamp. Login and session id stay
					// null, because the manager only copies the date.
					IpInfo ipInfo = new IpInfo( intIp, currentDate.getTime(), null, null );
					updateMap.put( ipInfo, count);
				}
				manager.updateLiveInfo(updateMap);
				// Waits 10,000 ms between polls.
				Thread.sleep(10000);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}	
}
