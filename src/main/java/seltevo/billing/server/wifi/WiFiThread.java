/*
 * Handles one agent datagram on a pool thread. It parses the datagram with the shared secret and
 * acts on the first IP in it through WiFiManager. It then sends a TYPE_ANSWER packet back to the
 * sender through the manager's UDP socket. init must be called before the thread runs.
 */
package seltevo.billing.server.wifi;

import seltevo.billing.server.wifi.common.IpInfo;
import seltevo.billing.server.wifi.common.WiFiPacket;
import seltevo.billing.server.wifi.common.WiFiUtil;

import java.net.DatagramSocket;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class WiFiThread extends Thread
{
	private static Logger log = Logger.getLogger(WiFiAgent.AGENT_LOG_NAME);
	private DatagramSocket socket = null;
	private WiFiManager manager = null;
	private byte[] data = null;
	private String host = null;
	private int port = 0;
					
	private String secret;
	
			
	public  WiFiThread(WiFiManager manager_)
	{
		this.manager = manager_;
	}
	
	public void init(String host_, int port_, byte[] data_, DatagramSocket socket_, String secret_)
	{
		this.host = host_;
		this.port = port_;
		this.data = data_;
		this.socket = socket_;
		this.secret = secret_;
	}
	
	public void run()
	{
		try
		{
			WiFiPacket packet = new WiFiPacket();
			packet.setSecret( secret );
			// A parse failure throws, and the catch below logs it, so no reply is sent.
			if(!packet.parse(data))
			{
				throw new RuntimeException("can't parse WiFiPacket ");
			}
			else
			{
				proccessPacket(packet, host, port);
			}
			
			log.debug("registered ips:");
			for(Map.Entry<Integer, IpInfo> entry : manager.getIpHash().entrySet())			
			{
				log.debug(WiFiUtil.getIp(entry.getKey()));
			}
		}
		catch(Exception e)
		{
			log.error("", e);
		}
	}
	
	private void proccessPacket(WiFiPacket packetIn, String remoteHost_, int remotePort_)
	{
		synchronized(this)
		{
			List<IpInfo> list = packetIn.getIpList();
			// With an empty IP list or an unlisted type, the method returns and no reply is sent.
			if(list.size()<1)
				return;
			// packet types: 1 and 2 - alive checks (1 uses the RADIUS live time), 3 - kill, 4 - add, 6 - get login
			if(packetIn.getType() != WiFiPacket.TYPE_CHECK_RADIUS
					&& packetIn.getType() != WiFiPacket.TYPE_CHECK_CLIENT
					&& packetIn.getType() != WiFiPacket.TYPE_ADD
					&& packetIn.getType() != WiFiPacket.TYPE_KILL
					&& packetIn.getType() != WiFiPacket.TYPE_GET_LOGIN)
				return;
			// Only the first IP in the request is used.
			IpInfo ipInfo = list.get(0);
			WiFiPacket packetOut = new WiFiPacket();
			// reply type
			packetOut.setType(WiFiPacket.TYPE_ANSWER);
			packetOut.setSecret(secret);

			if(packetIn.getType() == WiFiPacket.TYPE_CHECK_CLIENT
					|| packetIn.getType() == WiFiPacket.TYPE_CHECK_RADIUS)
			{
				boolean checkRadius = packetIn.getType() == WiFiPacket.TYPE_CHECK_RADIUS;
				// If the IP is not alive, the answer is still sent, but with no entries.
				if(manager.isIpAlive(ipInfo.getIp(), checkRadius))
				{
					// The reply carries the stored last-seen date, not the date from the request.
					packetOut.add(ipInfo.getIp(), manager.getInfo(ipInfo.getIp())
							.getDate());
				}
			}
			else if(packetIn.getType() == WiFiPacket.TYPE_ADD)
			{
				// The reply echoes the IP and date that were sent in.
				manager.add(ipInfo);
				packetOut.add(ipInfo.getIp(), ipInfo.getDate());
			}
			else if(packetIn.getType() == WiFiPacket.TYPE_KILL)
			{
				// The IP is echoed even when it was not registered.
				manager.kill(ipInfo.getIp());
				packetOut.add(ipInfo.getIp(), ipInfo.getDate());
			}
			else if(packetIn.getType() == WiFiPacket.TYPE_GET_LOGIN)
			{
				log.info("gettig login..");
				// The full stored info, including the login, is added to the reply.
				IpInfo info = manager.getInfo(ipInfo.getIp());
				packetOut.add(info);
			}

			try
			{
				log.info( "send :" + packetOut.print());
				// A send failure is only logged.
				WiFiUtil.sendPacket(socket, packetOut, remoteHost_, remotePort_);
			}
			catch(Exception e)
			{
				log.error("", e);
			}
		}
	}	
}
