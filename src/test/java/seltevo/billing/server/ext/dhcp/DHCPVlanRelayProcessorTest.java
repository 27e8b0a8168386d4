/*
 * Checks how the VLAN relay processor finds a client address from the VLAN carried in the circuit
 * id of option 82. VLAN 100 is found through the gate's clientIpMap, and VLAN 200 through
 * clientPortMacIpMap keyed by the client's MAC. VLAN 300, which neither map holds, gives null.
 * request builds each relayed DISCOVER byte by byte, so only the VLAN differs between the three
 * calls.
 */
package seltevo.billing.server.ext.dhcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DHCPVlanRelayProcessorTest
{
    @Test
    void addressByVlanOfOption82ElseByMacOnThatVlan() throws Exception
    {
        DHCPGate gate = new DHCPGate();
        gate.clientIpMap.put(100, new byte[] { 10, 0, 0, 100 });
        HashMap<String, byte[]> macs = new HashMap<>();
        // The key is the hardware address written as upper-case hex pairs separated by spaces; it
        // matches the MAC that request writes into chaddr.
        macs.put("00 11 22 AA BB CC", new byte[] { 10, 0, 0, (byte)200 });
        gate.clientPortMacIpMap.put(200, macs);
        DHCPVlanRelayProcessor processor = new DHCPVlanRelayProcessor(new DHCPSetup(Map.of()), null);

        assertArrayEquals(new byte[] { 10, 0, 0, 100 }, processor.getIpAddress(gate, request(100), null).address);
        assertArrayEquals(new byte[] { 10, 0, 0, (byte)200 }, processor.getIpAddress(gate, request(200), null).address);
        assertNull(processor.getIpAddress(gate, request(300), null));
    }

    /** A DISCOVER relayed with option 82, sub-option 1 (circuit id) = type 0, length 4, VLAN, module 1, port 5. */
    static DHCPPacket request(int vlan)
    {
        ByteBuffer bb = ByteBuffer.allocate(300);
        // BOOTP header: op 1 (request), htype 1, hlen 6, hops 1, transaction id 7, then secs and
        // flags together as one zero int.
        bb.put((byte)1).put((byte)1).put((byte)6).put((byte)1).putInt(7).putInt(0);
        // ciaddr, yiaddr, siaddr and giaddr take 16 zero bytes; the 6-byte MAC plus 10 bytes of
        // padding fill the 16-byte chaddr; then come 64 bytes of sname and 128 of file.
        bb.put(new byte[16]).put(new byte[] { 0x00, 0x11, 0x22, (byte)0xAA, (byte)0xBB, (byte)0xCC }).put(new byte[10 + 64 + 128]);
        // The DHCP magic cookie, then option 53 of length 1 with value 1, which marks the message
        // as DISCOVER.
        bb.putInt(0x63825363).put((byte)53).put((byte)1).put((byte)1);
        // Option 82 is 8 bytes long and holds sub-option 1 of 6 bytes; inside it the two-byte VLAN
        // follows the type/length pair 0, 4 and comes before module 1 and port 5.
        bb.put((byte)82).put((byte)8).put((byte)1).put((byte)6).put((byte)0).put((byte)4).putShort((short)vlan).put((byte)1).put((byte)5);
        bb.put((byte)255);
        // flip sets the limit to the bytes actually written, so the parser sees only the packet
        // and not the zero tail of the 300-byte buffer.
        bb.flip();
        return DHCPPacket.getDHCPPacket(bb);
    }
}
