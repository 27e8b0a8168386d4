package seltevo.billing.server.radius;

/**
 * Old-style vendor attribute: an attribute code and value plus the vendor code.
 */
public class RadiusVendorAttribute extends RadiusAttribute {

	protected final int vendorCode;

	public RadiusVendorAttribute(int vendorCode, int code) {
		super(code);
		this.vendorCode = vendorCode;
	}

	public int getVendorCode() {
		return vendorCode;
	}
}
