package seltevo.billing.server.wifi.dhcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.junit.jupiter.api.Test;

import seltevo.billing.server.ext.dhcp.DHCPPacket;
import seltevo.billing.server.wifi.WiFiTestConfig;
import seltevo.billing.server.wifi.util.ARPUtil;

class DHCPRelayTest
{
	/**
	 * The relay's own listening port, separate from the server port set in WiFiTestConfig.
	 */
	static final int RELAY_PORT = 10068;
	static final byte[] MAC = { 0x00, 0x11, 0x22, (byte)0xAA, (byte)0xBB, (byte)0xCC };
	static final byte[] CLIENT_IP = { 127, 0, 0, 5 };

	@Test
	void relaysBetweenClientAndServerAndDropsStaleArpEntries() throws Exception
	{
		WiFiTestConfig.install();
		// The relay is expected to write leaseInfo in the working directory; the file is deleted
		// afterwards unless it was there before.
		Path leaseInfo = Paths.get("leaseInfo");
		boolean hadLeaseInfo = Files.exists(leaseInfo);
		try(DatagramSocket server = new DatagramSocket(WiFiTestConfig.DHCP_SERVER_PORT, InetAddress.getLoopbackAddress());
			DatagramSocket client = new DatagramSocket(68, InetAddress.getByAddress(CLIENT_IP)))
		{
			server.setSoTimeout(5000);
			client.setSoTimeout(5000);
			DHCPChecker checker = new DHCPChecker();
			DHCPListener listener = new DHCPListener();
			listener.init(RELAY_PORT, checker);
			listener.setDaemon(true);
			listener.start();

			// A DISCOVER (op 1, type 1) with no offered address and no lease time.
			byte[] discover = message(1, 1, new byte[4], null);
			client.send(new DatagramPacket(discover, discover.length, InetAddress.getLoopbackAddress(), RELAY_PORT));
			DatagramPacket atServer = new DatagramPacket(new byte[4096], 4096);
			server.receive(atServer);
			DHCPPacket request = DHCPPacket.getDHCPPacket(ByteBuffer.wrap(atServer.getData()));
			assertEquals(1, request.messageType);
			assertEquals(1, request.hops);
			assertArrayEquals(new byte[] { 127, 0, 0, 1 }, request.giaddr);

			byte[] offer = message(2, 2, CLIENT_IP, 3600);
			server.send(new DatagramPacket(offer, offer.length, atServer.getSocketAddress()));
			DatagramPacket atClient = new DatagramPacket(new byte[4096], 4096);
			client.receive(atClient);
			DHCPPacket answer = DHCPPacket.getDHCPPacket(ByteBuffer.wrap(atClient.getData()));
			assertEquals(2, answer.messageType);
			// The transaction id 0x1234 written by message must come through unchanged.
			assertEquals(0x1234, answer.xid);
			assertTrue(Files.readString(WiFiTestConfig.arpState).contains("127.0.0.5 00:11:22:AA:BB:CC"));

			// an ack without a lease time (as to an INFORM) is passed on all the same
			byte[] ack = message(2, 5, CLIENT_IP, null);
			server.send(new DatagramPacket(ack, ack.length, atServer.getSocketAddress()));
			client.receive(atClient);
			assertEquals(5, DHCPPacket.getDHCPPacket(ByteBuffer.wrap(atClient.getData())).messageType);

			// A lease time of -1 is expected to count as already expired, so the checker's pass
			// deletes the entry and leaves the table empty.
			checker.addEntry("127.0.0.5", "00:11:22:AA:BB:CC", -1);
			checker.setDaemon(true);
			checker.start();
			// Waits at most 50 × 100 ms, about 5 seconds, for the address to leave the table, then
			// requires the whole file to be empty.
			for(int i = 0; i < 50 && Files.readString(WiFiTestConfig.arpState).contains("127.0.0.5"); i++)
				Thread.sleep(100);
			assertEquals("", Files.readString(WiFiTestConfig.arpState));
		}
		finally
		{
			if(!hadLeaseInfo)
				Files.deleteIfExists(leaseInfo);
		}
	}

	@Test
	void arpTableGivesOnlyResolvedEntries() throws Exception
	{
		WiFiTestConfig.install();
		ARPUtil.addRecord("127.0.0.6", "00:11:22:AA:BB:CD");
		// Written straight into the state file, as an unresolved line in the form arp prints for
		// an address with no MAC yet.
		Files.writeString(WiFiTestConfig.arpState, "127.0.0.7 (incomplete)\n", StandardOpenOption.APPEND);
		try
		{
			assertEquals(Map.of("127.0.0.6", "00:11:22:AA:BB:CD"), ARPUtil.getMACs());
		}
		finally
		{
			// Both addresses are removed so the shared arp state is left as it was found.
			ARPUtil.deleteRecord("127.0.0.6");
			ARPUtil.deleteRecord("127.0.0.7");
		}
	}

	/** A DHCP message of this op and type (option 53) from MAC, with a lease time if given. */
	static byte[] message(int op, int type, byte[] yiaddr, Integer leaseTime)
	{
		// 300 bytes holds the 236-byte fixed BOOTP header (4 + 4 + 4 + 16 + 16 + 64 + 128), the
		// 4-byte magic cookie and the options; the rest stays zero.
		ByteBuffer bb = ByteBuffer.allocate(300);
		// op, htype 1 (Ethernet), hlen 6, hops 0, xid 0x1234, then secs and flags set to 0.
		bb.put((byte)op).put((byte)1).put((byte)6).put((byte)0).putInt(0x1234).putShort((short)0).putShort((short)0);
		// ciaddr zero, yiaddr as given, siaddr and giaddr zero.
		bb.put(new byte[4]).put(yiaddr).put(new byte[4]).put(new byte[4]);
		bb.put(MAC).put(new byte[10]).put(new byte[64 + 128]);
		// The DHCP magic cookie, then option 53 (message type) with length 1.
		bb.putInt(0x63825363).put((byte)53).put((byte)1).put((byte)type);
		if(leaseTime != null)
			bb.put((byte)51).put((byte)4).putInt(leaseTime);
		// The end option.
		bb.put((byte)255);
		return bb.array();
	}
}
