package seltevo.billing.server.ext.dhcp;

/**
 * Identifies a DHCP client (option 61 or the hardware address).
 */
public class DHCPClientIdentifier
{
}
