package seltevo.billing.server.radius;

/**
 * Dictionary entry of the old RadiusAttributes: type 0 string, 1 integer, 2 ipaddr.
 */
public class AttributeParams {

	private final String name;
	private final int type;

	public AttributeParams(String name, int type, int vendorCode, int code, boolean add) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
