package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import seltevo.billing.server.processor.NASSession;
import seltevo.billing.server.radius.RadiusSetup;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Kills and modifies connections with RFC 5176 (RFC 3576) requests: Disconnect-Request and
 * CoA-Request, signed with the NAS secret and sent over UDP to the NAS address, port
 * nas.inspector.pod.port (default 3799). The session is named by User-Name, Acct-Session-Id,
 * NAS-Port (when numeric) and Framed-IP-Address (when set). Replies are read between the passes
 * of the inspector loop: a CoA-ACK confirms the modification, a Disconnect-NAK reports the kill as
 * failed. Status checks are not supported.
 */
public class PodNasConnectionInspector extends NasConnectionInspector
{
    private static final Logger logger = Logger.getLogger(PodNasConnectionInspector.class);

    private final byte[] secret;
    /**
     * Connected to the NAS, so only its datagrams are received.
     */
    private final DatagramSocket socket;
    private final byte[] buffer = new byte[4096];

    /**
     * Requests waiting for a reply, by RADIUS identifier. Only the inspector thread sends and reads,
     * so a plain map is enough; an identifier reused after 256 requests replaces the old entry.
     */
    private final Map<Integer, Request> requests = new HashMap<>();
    private int nextIdentifier;

    private static final class Request
    {
        final NasConnection<?> con;
        final byte code;

        Request(NasConnection<?> con, byte code)
        {
            this.con = con;
            this.code = code;
        }
    }

    public PodNasConnectionInspector(RadiusSetup setup, InetAddress nasIPAddress, byte[] secret,
            Map<String, ? extends NasConnection<?>> connections, ParameterMap params, NasConnectionInspector old)
        throws IOException
    {
        super(setup, nasIPAddress, secret, connections, params, old);

        this.secret = secret;
        socket = new DatagramSocket();
        socket.connect(new InetSocketAddress(nasIPAddress, params.getInt("nas.inspector.pod.port", 3799)));
    }

    @Override
    protected void sendCheckRequest(NasConnection<?> con)
    {
        // RFC 5176 has no status request.
    }

    @Override
    protected long sendKillRequest(NasConnection<?> con)
    {
        return send(RadiusPacket.DISCONNECT_REQUEST, con, null);
    }

    @Override
    protected long sendModifyRequest(NasConnection<?> con)
    {
        return send(RadiusPacket.CoA_REQUEST, con, con.getAuthorizationAttributes());
    }

    /**
     * A resend for a connection still waiting for a reply to the same code keeps its identifier,
     * as RFC 5176 asks of retransmissions, so a reply to any copy matches the id the inspector
     * stored at the first send.
     *
     * @return the identifier, or -1 when the request could not be sent
     */
    private long send(byte code, NasConnection<?> con, RadiusAttributeSet attributes)
    {
        NASSession session = (NASSession) con.getSession();

        int id = -1;
        for(Map.Entry<Integer, Request> e : requests.entrySet())
        {
            if(e.getValue().con == con && e.getValue().code == code)
            {
                id = e.getKey();
            }
        }
        if(id == -1)
        {
            id = nextIdentifier++ & 0xFF;
            requests.put(id, new Request(con, code));
        }

        try
        {
            RadiusPacket request = new RadiusPacket(code, (byte) id);
            request.setStringAttribute(-1, 1, session.getLoginName());
            request.setStringAttribute(-1, 44, session.getAcctSessionID());
            int port = Utils.parseInt(session.getNasPort(), -1);
            if(port >= 0)
            {
                request.setIntAttribute(-1, 5, port);
            }
            if(session.getIpAddress() != 0)
            {
                request.setAttribute(new RadiusAttribute.RadiusAttributeIpAddr(-1, 8, (int) session.getIpAddress()));
            }
            if(attributes != null)
            {
                request.addAttributes(attributes);
            }

            ByteBuffer bb = ByteBuffer.allocate(4096);
            request.write(bb, secret);
            socket.send(new DatagramPacket(bb.array(), bb.position()));

            session.addLogInfo("PoD request sent to " + socket.getRemoteSocketAddress() + ":\n" + request);
            return id;
        }
        catch(Exception e)
        {
            requests.remove(id);
            logger.error(e.getMessage(), e);
            session.addLogError("PoD request ERROR [ host=" + socket.getRemoteSocketAddress() + ", msg=" + e.getMessage() + " ]");
            return -1;
        }
    }

    /**
     * Reads replies for the SLEEP interval instead of sleeping.
     */
    @Override
    protected void onIdle() throws InterruptedException
    {
        long end = System.currentTimeMillis() + SLEEP;
        try
        {
            for(long wait = SLEEP; wait > 0; wait = end - System.currentTimeMillis())
            {
                socket.setSoTimeout((int) wait);
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                socket.receive(datagram);
                onReply(RadiusPacket.parse(ByteBuffer.wrap(buffer, 0, datagram.getLength())));
            }
        }
        catch(SocketTimeoutException e)
        {
            // nothing more came within SLEEP
        }
        catch(Exception e)
        {
            logger.error(e.getMessage(), e);
            Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
        }
    }

    private void onReply(RadiusPacket reply)
    {
        int id = reply.identifier & 0xFF;
        Request request = requests.get(id);
        // ACK is request code + 1, NAK is request code + 2.
        if(request == null || reply.getCode() != request.code + 1 && reply.getCode() != request.code + 2)
        {
            logger.debug("Unexpected PoD reply: " + reply);
            return;
        }
        requests.remove(id);

        NASSession session = (NASSession) request.con.getSession();
        switch(reply.getCode())
        {
            case RadiusPacket.CoA_ACK:
                session.addLogInfo("PoD reply:\n" + reply);
                fireModified(request.con, id);
                break;
            case RadiusPacket.DISCONNECT_NAK:
                session.addLogError("PoD reply:\n" + reply);
                fireNotKilled(session.getNasPort());
                break;
            case RadiusPacket.CoA_NAK:
                session.addLogError("PoD reply:\n" + reply);
                break;
            default:
                session.addLogInfo("PoD reply:\n" + reply);
        }
    }

    @Override
    protected void preDestroy()
    {
        socket.close();
        super.preDestroy();
    }
}
