package seltevo.billing.server.ext.dhcp;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A DHCP (BOOTP) message, RFC 2131: the fixed header, the magic cookie and the options. Option 53
 * gives the message type and option 82 the relay agent information.
 */
public class DHCPPacket
{
    private static final int MAGIC_COOKIE = 0x63825363;
    /** BOOTP messages are at least this long. */
    private static final int MIN_LENGTH = 300;

    public byte op;
    public byte htype;
    public byte hlen;
    public byte hops;
    public int xid;
    public short secs;
    /** The broadcast bit is the sign bit, so a broadcast request has flags &lt; 0. */
    public short flags;
    public byte[] ciaddr = new byte[4];
    public byte[] yiaddr = new byte[4];
    public byte[] siaddr = new byte[4];
    public byte[] giaddr = new byte[4];
    public byte[] chaddr = new byte[16];
    public byte[] sname = new byte[64];
    public byte[] file = new byte[128];

    /** Option 53, 0 when absent. */
    public byte messageType;
    /** Option 82, null when absent. */
    public DHCPOption optionAgentInformation;
    /** Options in the order read, without PAD and END. */
    private List<DHCPOption> options = new ArrayList<DHCPOption>();

    /**
     * Reads a message from the buffer's position. Options are read up to END (255) or the end of
     * the buffer, so a zero-padded receive buffer may be passed whole.
     */
    public static DHCPPacket getDHCPPacket(ByteBuffer bb)
    {
        DHCPPacket packet = new DHCPPacket();
        packet.op = bb.get();
        packet.htype = bb.get();
        packet.hlen = bb.get();
        packet.hops = bb.get();
        packet.xid = bb.getInt();
        packet.secs = bb.getShort();
        packet.flags = bb.getShort();
        bb.get(packet.ciaddr);
        bb.get(packet.yiaddr);
        bb.get(packet.siaddr);
        bb.get(packet.giaddr);
        bb.get(packet.chaddr);
        bb.get(packet.sname);
        bb.get(packet.file);
        if(bb.remaining() < 4 || bb.getInt() != MAGIC_COOKIE)
            return packet;
        while(bb.remaining() > 0)
        {
            byte code = bb.get();
            if(code == 0)
                continue;
            if(code == (byte)255 || bb.remaining() < 1)
                break;
            int len = bb.get() & 0xff;
            byte[] value = new byte[Math.min(len, bb.remaining())];
            bb.get(value);
            DHCPOption option = new DHCPOption(code, value);
            packet.options.add(option);
            if(code == 53 && value.length > 0)
                packet.messageType = value[0];
            else if(code == 82)
                packet.optionAgentInformation = option;
        }
        return packet;
    }

    public DHCPOption getOption(byte code)
    {
        for(DHCPOption option : options)
        {
            if(option.code == code)
                return option;
        }
        return null;
    }

    /** True when a relay agent has already set giaddr (not 0.0.0.0). */
    public boolean isFromRelayAgent()
    {
        return giaddr[0] != 0 || giaddr[1] != 0 || giaddr[2] != 0 || giaddr[3] != 0;
    }

    public String getMessageTypeString()
    {
        switch(messageType)
        {
            case 1: return "DHCPDISCOVER";
            case 2: return "DHCPOFFER";
            case 3: return "DHCPREQUEST";
            case 4: return "DHCPDECLINE";
            case 5: return "DHCPACK";
            case 6: return "DHCPNAK";
            case 7: return "DHCPRELEASE";
            case 8: return "DHCPINFORM";
            default: return "UNKNOWN(" + messageType + ")";
        }
    }

    /**
     * The message as sent: the header with the current field values, the options as read, END, and
     * zero padding up to 300 bytes.
     */
    public byte[] serialize()
    {
        int length = 240 + 1;
        for(DHCPOption option : options)
            length += 2 + option.value.length;
        ByteBuffer bb = ByteBuffer.allocate(Math.max(length, MIN_LENGTH));
        bb.put(op).put(htype).put(hlen).put(hops);
        bb.putInt(xid).putShort(secs).putShort(flags);
        bb.put(ciaddr).put(yiaddr).put(siaddr).put(giaddr);
        bb.put(chaddr).put(sname).put(file);
        bb.putInt(MAGIC_COOKIE);
        for(DHCPOption option : options)
        {
            bb.put(option.code);
            bb.put((byte)option.value.length);
            bb.put(option.value);
        }
        bb.put((byte)255);
        return bb.array();
    }

    /**
     * One option (code, value), also used for the sub-options of option 82.
     */
    public static class DHCPOption
    {
        public byte code;
        public byte[] value;

        public DHCPOption(byte code, byte[] value)
        {
            this.code = code;
            this.value = value;
        }

        /**
         * Reads the value as sub-options (code, length, data), as option 82 holds them. Returns
         * null when there is none with this code.
         */
        public DHCPOption getSubOption(int subCode)
        {
            int pos = 0;
            while(pos + 2 <= value.length)
            {
                int c = value[pos] & 0xff;
                int len = value[pos + 1] & 0xff;
                if(pos + 2 + len > value.length)
                    break;
                if(c == subCode)
                {
                    byte[] data = new byte[len];
                    System.arraycopy(value, pos + 2, data, 0, len);
                    return new DHCPOption((byte)c, data);
                }
                pos += 2 + len;
            }
            return null;
        }
    }
}
