package seltevo.billing.common;

/**
 * An IP network: address and mask as unsigned 32-bit values.
 */
public class IpNet {
	public long net;
	public long mask;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IpNet))
			return false;
		IpNet other = (IpNet) obj;
		return net == other.net && mask == other.mask;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(net) * 31 + Long.hashCode(mask);
	}
}
