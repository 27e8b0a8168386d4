/*
 * Picks the IP address for a DHCP client from a VLAN number carried in the relay agent information
 * (option 82) of the request. Two bytes at position_82 inside the option_82 sub-option give the
 * VLAN, and the gate's clientIpMap is tried first. If that fails, a per-VLAN map keyed by the
 * client's hardware address is used. Returns null when the sub-option is missing or too short, or
 * when no address matches.
 */
package seltevo.billing.server.ext.dhcp;

import java.nio.channels.DatagramChannel;
import java.util.HashMap;

import ru.seltevo.common.Utils;

public class DHCPVlanRelayProcessor extends DHCPRelayProcessor
{
    @Override
    protected DHCPIpAddress getIpAddress(DHCPGate gate, DHCPPacket request, DHCPClientIdentifier client)
    {
        log.debug("getting ip info...");
        if (log.isDebugEnabled())
            log.debug("trying to read postion =" + position_82);

        if (request.optionAgentInformation == null || request.optionAgentInformation.getSubOption(option_82) == null)
        {
            log.debug("option 82 sub-option not found");
            return null;
        }

        byte[] subOptionValue = request.optionAgentInformation.getSubOption(option_82).value;
        // Needs two bytes from position_82 onward: with position 4, the value must be at least 6
        // bytes long.
        if (subOptionValue == null || position_82 < 0 || subOptionValue.length < position_82 + 2)
        {
            log.debug("option 82 sub-option too short for position " + position_82);
            return null;
        }

        byte vlanHigh = (subOptionValue[position_82]);
        byte vlanLow = (subOptionValue[position_82 + 1]);

        log.debug("success!!");

        int vlan = Utils.BuToI(vlanHigh);
        // Big-endian: a high byte 0x01 and a low byte 0x2C give (1 << 8) | 44 = 300.
        vlan = (vlan << 8) | Utils.BuToI(vlanLow);

        log.debug("vlan=" + vlan);
        byte[] address = gate.clientIpMap.get(vlan);

        if (address == null)
        {
            log.debug("adress by vlan not found!!");
            byte[] macb = new byte[6];
            System.arraycopy(request.chaddr, 0, macb, 0, 6);
            String macR = Utils.bytesToHexString(macb);
            log.debug("mac from request = " + macR);
            String mac = "";
            // Splits the hex string into byte pairs joined by single spaces, so twelve characters
            // 001A2B3C4D5E become "00 1A 2B 3C 4D 5E", the form looked up in the per-VLAN map
            // below.
            for (int j = 0; j < 6; j++) {
                mac += macR.substring(j * 2, j * 2 + 2);
                if (j != 5) mac += " ";
            }
            log.debug("mac after convert = " + mac);

            HashMap<String,byte[]> hashMap = (HashMap<String,byte[]>) gate.clientPortMacIpMap.get(vlan);

            if (hashMap != null && hashMap.get(mac) != null) {
                address = hashMap.get(mac);
                log.debug("adress by mac =" + address);
            } else
                log.debug("adress by mac was not found");
        }
        else log.debug("adress by vlan =" + address);

        return address != null ? new DHCPIpAddress(address) : null;
    }

    public DHCPVlanRelayProcessor(DHCPSetup setup, DatagramChannel channel)
    {
        super(setup,channel);
    }
}
