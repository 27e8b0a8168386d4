/*
 * Relays one DHCP datagram between clients and DHCP servers on its own thread. The caller fills
 * the fields through init and then starts the thread; run parses the stored bytes once and picks a
 * direction by message type. Server answers go back to the client, and offers and acknowledgements
 * are also recorded in the ARP table and the DHCPChecker together with their lease time. Client
 * requests get their hop count raised, get the agent address in giaddr when no relay has set one,
 * and are sent to every configured server. Both directions send through the shared socket passed
 * to init.
 */
package seltevo.billing.server.wifi.dhcp;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.ext.dhcp.DHCPPacket;
import seltevo.billing.server.wifi.common.WiFiUtil;
import seltevo.billing.server.wifi.util.ARPUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Pair;

public class RelayThread extends Thread {

	/**
	 * Raw datagram bytes, parsed in run; init must set this before start or wrapping it fails.
	 */
	private byte[] data = null;
	private DatagramSocket socket = null;
	private static Logger log = Logger.getLogger("dhcp");
	/**
	 * Agent IPv4 address as bytes, made from the string given to init; run copies exactly 4 bytes
	 * of it into giaddr.
	 */
	private byte[] agentHost = null;
	private DHCPChecker checker = null;
	/**
	 * Server host and port pairs; run sends a client request to each of them in list order.
	 */
	private List<Pair<String, Integer>> hostPorts = new ArrayList<>();

	/**
	 * Must be called before start(), since run reads every field it sets.
	 */
	public void init(byte[] data, DatagramSocket socket, String agentHost, DHCPChecker checker, List<Pair<String, Integer>> hostPorts) {		
		this.data = data;
		this.socket = socket;
		this.agentHost = Utils.convertIntToBytes(WiFiUtil.getIp(agentHost));
		this.checker = checker;
		this.hostPorts = hostPorts;
	}

	@Override
	public void run() {
		log.debug("relay agent :  starting RelayThread.... ");
		ByteBuffer bb = ByteBuffer.wrap(data);
		log.debug("relay agent :  byte buffer recieved... ");
		DHCPPacket packet = DHCPPacket.getDHCPPacket(bb);
		log.debug("relay agent :  DHCP packet parsed... ");
		try {		
			byte messageType = packet.messageType;										
			log.debug("relay agent : messageType = " + packet.getMessageTypeString());
			// DHCPOFFER, DHCPACK, DHCPNAK come from the server
			if( (messageType == 2) || (messageType == 5)||(messageType == 6)  ) {
				log.debug("relay agent : recieved server answer..Sending it to client");
				// Only offers and acknowledgements carry a lease to record; a NAK skips straight
				// to the send below.
				if(messageType == 2 || messageType == 5) {
					String mac = ARPUtil.getMAC(packet.chaddr, packet.hlen);
					log.debug("relay agent :  mac = " + mac);
					String ip = WiFiUtil.getIp(packet.yiaddr);
					log.debug("relay agent :  ip = " + ip);
					// option 51: IP address lease time
					DHCPPacket.DHCPOption option = packet.getOption((byte) 51);
					if(option == null) {
						log.error("relay agent : can't find lease time option!!! ");
					} else {
						log.debug("relay agent :  option code =  " + option.code);
						// The lease time from option 51 is added to the checker together with the
						// client MAC and the offered IP, after the same pair is added to the ARP
						// table.
						int leaseTime = WiFiUtil.byteToInt(option.value);
						ARPUtil.addRecord(ip, mac);			
						checker.addEntry(ip, mac, leaseTime);
					}
				}				
				if(packet.flags < 0) {
					log.debug("sending brodcast ");
					sendPacket(packet, "255.255.255.255", RelayAgent.CLIENT_PORT);
				} else {
					log.debug("sending direct ");
					sendPacket(packet, WiFiUtil.getIp(packet.yiaddr), RelayAgent.CLIENT_PORT);
				}
			} else {
				log.debug("relay agent : recieved client request..Forwarding it to server ");
				// Requests that already passed through more than 16 relays are dropped. For
				// example, hops 16 is sent on as 17, but hops 17 is discarded.
				if(packet.hops > 16) {
					return;
				}
				packet.hops++;
				log.debug("relay agent : hops checked ");
				IPUtils.convertLongIpToString(Utils.IuTol(Utils.convertBytesToInt(packet.giaddr)));
				if(!packet.isFromRelayAgent()) {
					log.debug("relay agent : agentHost =" + IPUtils.convertLongIpToString(Utils.IuTol(Utils.convertBytesToInt(agentHost))));
					// A fresh 4-byte array receives the agent address, so the server's reply is
					// sent back to this agent.
					packet.giaddr = new byte[4];
					System.arraycopy(agentHost, 0, packet.giaddr, 0, 4);
					log.debug("relay agent : setting giaddr =" + IPUtils.convertLongIpToString(Utils.IuTol(Utils.convertBytesToInt(packet.giaddr))));
				} else {
					log.debug("request from other relay agent(giaddr already exists");
				}

				for(Pair<String, Integer> pair : hostPorts) {
					sendPacket(packet, pair.getFirst(), pair.getSecond());
				}
			}
			log.debug("relay agent : RelayThread - OK ");
		} catch (Exception e) {
			e.printStackTrace();
			log.error("", e);
		}		
	}

	private final void sendPacket(DHCPPacket packet, String host, int port ) throws IOException {
		// The packet is serialized again on each call. That means the loop over hostPorts sends
		// the same hops and giaddr values to every server.
		byte[] data = packet.serialize();
		InetAddress inetAddr = InetAddress.getByName(host);
		DatagramPacket dataPacket = new DatagramPacket(data, data.length, inetAddr, port);
		log.debug("sending packet to host="+host+";port="+port);
		log.debug("inetAddr="+inetAddr);
		log.debug("inetAddr.getHostAddress="+inetAddr.getHostAddress());
		// InetAddress.getHostName may do a reverse DNS lookup, so this debug line can add delay
		// before the send.
		log.debug("inetAddr.getHostName="+inetAddr.getHostName());
		log.debug("inetAddr.getAddress="+inetAddr.getAddress());
		socket.send(dataPacket);
		log.debug("relay agent : sending packet - OK ");
	}
}
