package seltevo.billing.server.ext.dhcp;

import java.util.Map;

import seltevo.billing.common.SimpleSetup;

/**
 * Settings of a DHCP relay processor.
 */
public class DHCPSetup extends SimpleSetup
{
    public DHCPSetup(Map<String, String> data)
    {
        super(data);
    }
}
