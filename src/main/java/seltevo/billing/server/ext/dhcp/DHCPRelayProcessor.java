package seltevo.billing.server.ext.dhcp;

import java.nio.channels.DatagramChannel;

import org.apache.log4j.Logger;

/**
 * Handles requests that come through a relay agent. Subclasses choose the client's address from
 * the relay agent information (option 82): the sub-option option_82, read at byte position_82.
 */
public class DHCPRelayProcessor
{
    protected Logger log = Logger.getLogger(getClass());
    /** Sub-option of option 82 to read (default 1, Agent Circuit ID). */
    protected int option_82;
    /** Byte position within that sub-option (default 2). */
    protected int position_82;

    public DHCPRelayProcessor(DHCPSetup setup, DatagramChannel channel)
    {
        option_82 = setup.getInt("option82.subOption", 1);
        position_82 = setup.getInt("option82.position", 2);
    }

    /**
     * Address for this client on this gate, or null when there is no static one.
     */
    protected DHCPIpAddress getIpAddress(DHCPGate gate, DHCPPacket request, DHCPClientIdentifier client)
    {
        return null;
    }
}
