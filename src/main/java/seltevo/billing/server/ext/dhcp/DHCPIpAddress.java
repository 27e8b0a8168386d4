package seltevo.billing.server.ext.dhcp;

/**
 * An IPv4 address to hand out, as 4 bytes in network order.
 */
public class DHCPIpAddress
{
    public final byte[] address;

    public DHCPIpAddress(byte[] address)
    {
        this.address = address;
    }
}
