package seltevo.billing.server.dialup.traffic;

/**
 * One traffic service of a dial-up session and where its amount comes from. Sources: 1 and 2 the
 * NAS input and output octets, 3 a traffic collector, 5 the greater of services paramSID_1 and
 * paramSID_2, 6 the sum of services paramSID_1..4, 7 a RADIUS attribute (vendor, type) whose text
 * starts with the prefix.
 */
public class Traffic {

    private final int trafficSource;
    private final int serviceID;
    private final int radiusVendorCode;
    private final int radiusAttrCode;
    private final String radiusAttrPrefix;
    private final int paramSID_1;
    private final int paramSID_2;
    private final int paramSID_3;
    private final int paramSID_4;

    public Traffic(int trafficSource, int serviceID, int radiusVendorCode, int radiusAttrCode, String radiusAttrPrefix,
            int paramSID_1, int paramSID_2, int paramSID_3, int paramSID_4) {
        this.trafficSource = trafficSource;
        this.serviceID = serviceID;
        this.radiusVendorCode = radiusVendorCode;
        this.radiusAttrCode = radiusAttrCode;
        this.radiusAttrPrefix = radiusAttrPrefix;
        this.paramSID_1 = paramSID_1;
        this.paramSID_2 = paramSID_2;
        this.paramSID_3 = paramSID_3;
        this.paramSID_4 = paramSID_4;
    }

    public int getTrafficSource() {
        return trafficSource;
    }

    public int getServiceID() {
        return serviceID;
    }

    public int getRadiusVendorCode() {
        return radiusVendorCode;
    }

    public int getRadiusAttrCode() {
        return radiusAttrCode;
    }

    public String getRadiusAttrPrefix() {
        return radiusAttrPrefix;
    }

    public int getParamSID_1() {
        return paramSID_1;
    }

    public int getParamSID_2() {
        return paramSID_2;
    }

    public int getParamSID_3() {
        return paramSID_3;
    }

    public int getParamSID_4() {
        return paramSID_4;
    }
}
