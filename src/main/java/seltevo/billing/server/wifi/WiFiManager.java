/*
 * Keeps the table of active WiFi clients, keyed by integer IP, and serves agent requests arriving
 * on a UDP port. Each datagram is handed to a WiFiThread on a fixed pool of 10 threads. add and
 * kill keep the table, iptables permissions, the stop script and RADIUS accounting in step.
 * WiFiChecker calls updateLiveInfo to refresh last-seen dates and to kill clients idle longer than
 * clientLiveTime. The ConcurrentHashMap lets pool threads, the checker and the portal use the
 * table at the same time.
 */
package seltevo.billing.server.wifi;

import seltevo.billing.server.wifi.common.IpInfo;
import seltevo.billing.server.wifi.common.WiFiUtil;
import seltevo.billing.server.wifi.util.IPTablesUtil;
import seltevo.billing.server.wifi.util.RadiusUtil;
import seltevo.billing.server.wifi.util.ScriptUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class WiFiManager extends Thread
{
	private static Logger log = Logger.getLogger(WiFiAgent.AGENT_LOG_NAME);	
	
	private DatagramSocket socket = null;
	private ThreadPoolExecutor pool;
	
	/**
	 * Maps integer IP to client info. Each key equals the IpInfo's own getIp().
	 */
	private Map<Integer, IpInfo> ipHash = new ConcurrentHashMap<Integer, IpInfo>();
	
	private RadiusUtil radiusUtil = null;
	private ScriptUtil scriptUtil = null;
	private IPTablesUtil ipTablesUtil = null;
	
	private long radiusLiveTime;
	private long clientLiveTime;
	private String secret = null;
	
	private GlobalConfig cfg = null;
	
	/**
	 * Must run before start. Any failure here, such as the port already being bound, exits the
	 * process with status 1.
	 */
	public void init(int port)
	{
		cfg = GlobalConfig.getGlobalConfig();
		
		try
		{
			socket = new DatagramSocket( port );
			// Pool with 10 core and 10 maximum threads and an unbounded queue.
			pool = new ThreadPoolExecutor(10,10,0, TimeUnit.MILLISECONDS,new LinkedBlockingQueue());
			radiusUtil = new RadiusUtil();
			scriptUtil = new ScriptUtil();
			ipTablesUtil = new IPTablesUtil();
			
			scriptUtil.runInitScript();
			
			SetupData setup = new SetupData( "wifi_agent");
			// Defaults are 60,000 ms for RADIUS checks and 24,000,000 ms (6 h 40 min) for client
			// checks and expiry.
			radiusLiveTime = setup.getLong( "wifi.agent.radius.live.time", 60000);
			
			clientLiveTime = setup.getLong( "wifi.agent.client.live.time", 24000000);
			// ISO-8859-1 maps each byte to one char, so the secret's bytes carry over unchanged.
			secret = new String( cfg.getSecret(), "ISO-8859-1");
		}
		catch(Exception e)
		{			
			log.error("", e);
			e.printStackTrace();
			System.exit(1);
		}
	}

	public void run()
	{		
		while(true)
		{
						
			try
			{
				// A new buffer is used for every packet, because the WiFiThread keeps a reference
				// to it and works on it after the next receive.
				byte[] buf = new byte[4096];
				DatagramPacket inPacket = new DatagramPacket(buf, buf.length );
				socket.receive(inPacket);
				log.info("manager: packet recieved");
				WiFiThread thread = new WiFiThread(this);
					
				// getData() returns the whole 4096-byte buffer, not just the received length.
				thread.init(inPacket.getAddress().getHostAddress(), inPacket.getPort(), inPacket.getData(), socket, secret);
				// The queue is unbounded, so this polls every 200 ms until a pool thread is free
				// instead of letting packets pile up.
				while ( pool.getMaximumPoolSize() == pool.getActiveCount())
				{
					sleep( 200 );
					log.warn( "Wating for free Thread..");
				}
				pool.execute(thread);
			}
			catch(Exception e)
			{
				log.error("", e);
			}
		}
	}
	
	/**
	 * Returns true only for a known IP whose last-seen date is strictly less than the limit before
	 * now. For example, a client last seen 70,000 ms ago fails the RADIUS check (limit 60,000) but
	 * passes the client check (limit 24,000,000).
	 */
	public boolean isIpAlive( int ip, boolean checkRadius)
	{
		boolean result = false;
		IpInfo info = null;
		info = ipHash.get(ip);

		if( info == null)
			return result;

		Long date = info.getDate();
		Date currDate = new Date();
		log.info("alive check...");
		if( date != null)
		{
			log.info("alive: "+(currDate.getTime()-date));
		}
		long limit = 0;
		if(checkRadius)
		{
			limit = radiusLiveTime;
		}
		else
		{
			limit = clientLiveTime;
		}
		if(date!= null && (currDate.getTime()-date) < limit)
		{
			result = true;
			log.info("alive - ok");
		}
		log.info("alive: "+result);
		return result;
	}
	
	/**
	 * Three passes are made. Known IPs with a count above zero get the new date, while unknown IPs
	 * are ignored. Then every entry idle longer than clientLiveTime is killed. If clearChain is
	 * set, the iptables permission is deleted for any reported IP that is not in the table.
	 */
	public void updateLiveInfo(Map<IpInfo, Integer> updateMap_)
	{
		for(Map.Entry<IpInfo, Integer> entry : updateMap_.entrySet())
		{
			IpInfo newInfo = entry.getKey();
			int count = entry.getValue().intValue();
			if(count > 0)
			{
				IpInfo info = ipHash.get(newInfo.getIp());
				
				if(info != null)
				{
					info.setDate(newInfo.getDate());
				}
			}
		}
		
		long currentDate = new Date().getTime();
		
		// Calling kill removes entries during this iteration. ConcurrentHashMap iterators allow
		// that without ConcurrentModificationException.
		for(Map.Entry<Integer, IpInfo> entry : ipHash.entrySet())
		{
			if(( currentDate - entry.getValue().getDate()) > clientLiveTime)				
			{
				kill(entry.getValue().getIp());
			}
		}
		if( cfg.isClearChain())
		{
			for(Map.Entry<IpInfo, Integer> entry : updateMap_.entrySet())
			{
				IpInfo newInfo = entry.getKey();
				IpInfo info = ipHash.get(newInfo.getIp());
				
				if(info == null)
				{
					log.debug(" deleting unknown ip from iptables:");
					ipTablesUtil.deletePermission(WiFiUtil.getIp(newInfo.getIp()));
				}
			}
		}
		
	}


	public Map<Integer, IpInfo> getIpHash()
	{
		return this.ipHash;
	}

	public RadiusUtil getRadiusUtil()
	{
		return radiusUtil;
	}


	public void setRadiusUtil(RadiusUtil radiusUtil_)
	{
		this.radiusUtil = radiusUtil_;
	}

	/**
	 * For an unknown IP it only logs. Otherwise it removes the entry, then deletes the iptables
	 * permission, runs the stop script and sends a RADIUS stop with the login, the stored start
	 * date and the session id.
	 */
	public void kill(int ip_)
	{
		String ipStr = WiFiUtil.getIp( ip_ );
		long startTime = 0;
		if( ipHash.get(ip_) == null)
		{
			log.info("trying to kill "+ipStr+"- it doesn't exists!!!");			
			return;
		}
		else
		{
			IpInfo info = ipHash.get(ip_); 
			startTime = info.getStartDate();
			ipHash.remove(ip_);		
			log.debug("delete permission: " + ipStr);
			ipTablesUtil.deletePermission( ipStr );
			scriptUtil.runStopScript(ipStr);
			
			radiusUtil.sendStopPacket( info.getLogin(), ipStr, startTime, info.getAcctSessionId());
		}
	}
	
	/**
	 * Replaces any existing entry for the same IP, grants iptables access and sends a RADIUS
	 * start. The start date is then copied from the info's current date.
	 */
	public void add(IpInfo info_)
	{
		ipHash.put(info_.getIp(), info_);
		String ipStr = WiFiUtil.getIp( info_.getIp() );
		ipTablesUtil.addPermission( ipStr );	
		radiusUtil.sendStartPacket( info_.getLogin(), ipStr, info_.getAcctSessionId());
		info_.setStartDate(info_.getDate());
	}

	public IPTablesUtil getIpTablesUtil()
	{
		return ipTablesUtil;
	}
	
	/**
	 * Kills every registered client, which also sends a RADIUS stop for each one.
	 */
	public void halt()
	{
		for(Map.Entry<Integer, IpInfo> entry : ipHash.entrySet())
			kill(entry.getValue().getIp());
	}
	
	public IpInfo getInfo(int ip)
	{
		return ipHash.get(ip);
	}
}
