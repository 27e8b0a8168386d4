package seltevo.billing.server.wifi;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusUtils;

/**
 * RADIUS peer for tests on one loopback port: accepts a PAP Access-Request whose login and
 * password are in the users map (else rejects it with Reply-Message 2, bad password, or 14, bad
 * login) and acknowledges Accounting-Requests, which it keeps for the test to read.
 */
class RadiusResponder extends Thread
{
	final List<RadiusPacket> accounting = new CopyOnWriteArrayList<>();
	private final DatagramSocket socket;
	private final byte[] secret;
	private final Map<String, String> users;

	RadiusResponder(int port, String secret, Map<String, String> users) throws Exception
	{
		this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		this.secret = secret.getBytes("ISO-8859-1");
		this.users = users;
		setDaemon(true);
		start();
	}

	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
				socket.receive(in);
				RadiusPacket request = RadiusPacket.parse(ByteBuffer.wrap(in.getData(), 0, in.getLength()));
				RadiusPacket response = request.createResponse();
				if(request.getCode() == RadiusPacket.ACCESS_REQUEST)
				{
					RadiusUtils.decryptPassword(request, secret);
					String password = users.get(request.getStringAttribute(-1, 1, null));
					if(password == null)
						response.setStringAttribute(-1, 18, "14");
					else if(password.equals(request.getStringAttribute(-1, 2, null)))
						response.setCode(RadiusPacket.ACCESS_ACCEPT);
					else
						response.setStringAttribute(-1, 18, "2");
				}
				else
				{
					accounting.add(request);
				}
				ByteBuffer bb = ByteBuffer.allocate(4096);
				response.write(bb, secret);
				socket.send(new DatagramPacket(bb.array(), bb.position(), in.getSocketAddress()));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
