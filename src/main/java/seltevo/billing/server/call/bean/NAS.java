package seltevo.billing.server.call.bean;

/**
 * A NAS of a module: id, IP address (an unsigned 32-bit value, high byte first), identifier,
 * RADIUS secret, vendor code, BeanShell script and configuration text (key=value lines). A row of
 * table nas.
 */
public class NAS {

    int id;
    long ipAddress;
    String identifier;
    String secret;
    int vendor;
    String script;
    String configString;

    public int getId() {
        return id;
    }

    public long getIpAddress() {
        return ipAddress;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getSecret() {
        return secret;
    }

    public int getVendor() {
        return vendor;
    }

    public String getScript() {
        return script;
    }

    /** Null until NasManager.setNasConfig has read it. */
    public String getConfigString() {
        return configString;
    }
}
