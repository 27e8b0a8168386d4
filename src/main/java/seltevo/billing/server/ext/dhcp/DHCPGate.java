package seltevo.billing.server.ext.dhcp;

import java.util.HashMap;
import java.util.Map;

/**
 * A relay gate (a switch behind one giaddr) with its static client bindings.
 */
public class DHCPGate
{
    /** VLAN to the address given on it. */
    public Map<Integer, byte[]> clientIpMap = new HashMap<Integer, byte[]>();
    /** VLAN to a HashMap&lt;String, byte[]&gt; of MAC ("AA BB CC DD EE FF") to address. */
    public Map<Integer, Object> clientPortMacIpMap = new HashMap<Integer, Object>();
}
