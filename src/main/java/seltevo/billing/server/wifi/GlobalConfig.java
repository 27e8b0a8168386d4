/*
 * Holds the wifi agent's settings, read once from the "wifi_agent" bundle through SetupData into
 * typed fields with defaults and served through getters. getGlobalConfig creates one instance on
 * first call. Its constructor first builds the realm and RADIUS attribute lists from prefixed
 * keys, then reads the scalar settings, derives the statistics URLs, and locates the shell scripts
 * beside init.sh on the classpath.
 */
package seltevo.billing.server.wifi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GlobalConfig {
    private static Logger log = Logger.getLogger("wifiAgent");
    /**
     * getSetup exposes this bundle for keys that have no field here.
     */
    private SetupData setup = new SetupData("wifi_agent");
    /**
     * Each map describes one RADIUS attribute with the keys "key", "vendorCode", "attrCode" and
     * "type", as built by initAuthAttributeList.
     */
    private List<Map<String, String>> authAttrs = new ArrayList<Map<String, String>>();
    /**
     * Each map describes one tariff group with "key", "realm" and "title", as built by initRealms.
     */
    private List<Map<String, String>> realms = new ArrayList<Map<String, String>>();

    private String serverLogin = null;
    private String serverPasswd = null;
    private String serverHttpUrl = null;
    private String serverHttpsUrl = null;
    private String statHttpUrl = null;
    private String statHttpsUrl = null;
    private String passwordUrl = null;
    private String portalHttpUrl = null;
    private String portalHttpsUrl = null;
    private String cardLink = null;
    boolean useRealm = false;
    private boolean showStatistics = false;
    private boolean remindPassword = true;
    private boolean useHttps = false;
    private int httpPort = 0;
    private int httpsPort = 0;
    private int mid = 0;
    /**
     * The instance returned by getGlobalConfig, created on its first call.
     */
    private static GlobalConfig cfg = null;

    private String loginScript = null;
    private String logoutScript = null;
    private String initScript = null;
    private int agentPort = 0;
    private boolean dhcp = false;
    private int adminPort = 0;


    private String accountHost = null;
    private String authHost = null;
    private int accountPort = 0;
    private int authPort = 0;
    private byte[] secret = null;
    private String nasId = null;

    /**
     * Static but assigned by the constructor, so it is null until getGlobalConfig has created the
     * instance.
     */
    private static String arpCommand = null;

    private String ipTables = null;
    private String chain = null;
    private boolean useIpTables = true;

    boolean clearChain = false;

    private boolean allowLinking = false;
    private boolean useSSI = false;

    private boolean useHttpsClientAuth = true;

    public static GlobalConfig getGlobalConfig() {
        // Created on first use, so the bundle is read when a caller first asks for the config, not
        // at class load.
        if (cfg == null) {
            cfg = new GlobalConfig();
        }
        return cfg;
    }

    private GlobalConfig() {
        initRealms();
        initAuthAttributeList();

        mid = setup.getInt("billing.server.dialup.mid", 0);

        serverLogin = setup.get("billing.server.login", null);
        serverPasswd = setup.get("billing.server.passwd", null);
        serverHttpUrl = setup.get("billing.server.http.url", null);
        serverHttpsUrl = setup.get("billing.server.https.url", null);
        portalHttpUrl = setup.get("portal.http.url", null);
        portalHttpsUrl = setup.get("portal.https.url", null);
        // Integer flags use different tests: remindPassword, useHttps, showStatistics and dhcp
        // accept any positive value, while useRealm, allowLinking, useSSI and clearChain need
        // exactly 1.
        remindPassword = (setup.getInt("billing.server.password.remind", 0) > 0);
        httpPort = setup.getInt("portal.http.port", 9090);
        httpsPort = setup.getInt("portal.https.port", 0);
        cardLink = setup.get("portal.card.link", "");
        useRealm = (setup.getInt("portal.use.realm", 0) == 1 ? true : false);
        useHttps = (setup.getInt("wifi.agent.server.https", 0) > 0);

        showStatistics = (setup.getInt("billing.server.show.statistics", 0) > 0);
        // The suffix is appended to the server URL as read, so an unset URL gives the text
        // "null/webexecuter".
        statHttpUrl = serverHttpUrl+"/webexecuter";
        statHttpsUrl = serverHttpsUrl+"/webexecuter";
        agentPort = setup.getInt("wifi.agent.port", 5555);
        dhcp = setup.getInt("dhcp", 0) > 0;
        adminPort = setup.getInt("wifi.agent.port.admin", 5556);

        authHost = setup.get("radius.auth.host",null);
        accountHost = setup.get("radius.account.host",null);
        authPort = setup.getInt("radius.auth.port", 1815);
        accountPort = setup.getInt("radius.account.port", 1816);
        // The shared secret is stored as bytes in the platform default charset; this key has no
        // default, so the bundle has to define it.
        secret = setup.get("radius.secret",null).getBytes();
        nasId = setup.get("radius.nasId",null);

        arpCommand =  setup.get( "wifi.agent.arp.command", "/sbin/arp" );

        ipTables = setup.get( "wifi.agent.iptables.command", null );
        chain = setup.get( "wifi.agent.iptables.chain", null );
        // Inverted key: iptables is used unless wifi.agent.not.use.iptables is exactly 1.
        useIpTables = setup.getInt( "wifi.agent.not.use.iptables", 0 ) != 1;

        // Unlike the integer flags, this one is read with getBoolean and defaults to true.
        useHttpsClientAuth = setup.getBoolean(  "portal.https.client.auth", true );

        try{
            // The scripts are expected in the same directory as init.sh; for a path
            // "/opt/agent/init.sh" the prefix is "/opt/agent/", giving "/opt/agent/login.sh" and
            // "/opt/agent/logout.sh".
            String path = WiFiAgent.class.getResource("/init.sh").getPath();
            path = path.substring( 0, path.indexOf("init.sh") );

            loginScript = path+"login.sh";
            logoutScript = path+"logout.sh";
            initScript = path+"init.sh";
        }
        catch( Exception e )
        {
            // If init.sh is not found, getResource returns null and the exception lands here; all
            // three script paths stay null while the other settings still load.
            log.error("", e );
        }

        allowLinking = setup.getInt( "portal.allow.linking", 0 ) == 1;
        useSSI = setup.getInt( "portal.use.ssi", 0 ) == 1;

        clearChain = setup.getInt( "wifi.agent.iptables.clear", 0 ) == 1;
    }

    public String getAccountHost() {
        return accountHost;
    }

    public int getAccountPort() {
        return accountPort;
    }

    public String getAuthHost() {
        return authHost;
    }

    public int getAuthPort() {
        return authPort;
    }

    public String getNasId() {
        return nasId;
    }

    public byte[] getSecret() {
        return secret;
    }

    public String getInitScript() {
        return initScript;
    }

    public String getLoginScript() {
        return loginScript;
    }

    public String getLogoutScript() {
        return logoutScript;
    }

    public String getCardLink() {
        return cardLink;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public int getMid() {
        return mid;
    }

    public String getPasswordUrl() {
        return passwordUrl;
    }

    public String getPortalHttpsUrl() {
        return portalHttpsUrl;
    }
    public String getPortalHttpUrl() {
        return portalHttpUrl;
    }

    public boolean isRemindPassword() {
        return remindPassword;
    }

    public String getServerHttpsUrl() {
        return serverHttpsUrl;
    }

    public String getServerHttpUrl() {
        return serverHttpUrl;
    }

    public String getServerLogin() {
        return serverLogin;
    }

    public String getServerPasswd() {
        return serverPasswd;
    }

    public boolean isShowStatistics() {
        return showStatistics;
    }

    public String getStatHttpsUrl() {
        return statHttpsUrl;
    }

    public String getStatHttpUrl() {
        return statHttpUrl;
    }

    public boolean isUseHttps() {
        return useHttps;
    }

    public boolean isUseRealm() {
        return useRealm;
    }

    public List<Map<String, String>> getAuthAttrs() {
        return authAttrs;
    }

    public List<Map<String, String>> getRealms() {
        return realms;
    }

    public SetupData getSetup() {
        return setup;
    }

    private void initAuthAttributeList() {
        // Each returned key is split at its first dot: the part before names the group, and the
        // part after picks the field. For example "3.vendor" and "3.attr" end up in one map with
        // key "3" and both vendorCode and attrCode set.
        Map<String, String> values = setup.getHashValuesWithPrefix("wifi.agent.radius.atrubute.");
        String key;
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();

        for (Map.Entry<String, String> entry : values.entrySet()) {
            String longKey = entry.getKey();

            // For a key with no dot, indexOf returns -1 and substring throws, so every key needs a
            // dot.
            key = longKey.substring(0, longKey.indexOf("."));
            String suffix = longKey.substring(longKey.indexOf(".") + 1);

            Map<String, String> group = result.get(key);
            if (group == null) {
                group = new HashMap<String, String>();
                result.put(key, group);
            }

            // Matching is by prefix, so "vendorId" also sets vendorCode; a suffix that matches
            // none still creates the group holding only its "key" entry. When two keys set the
            // same field, the one visited later in HashMap order wins.
            if (suffix.startsWith("vendor")) {
                group.put("vendorCode", entry.getValue());
            } else if (suffix.startsWith("attr")) {
                group.put("attrCode", entry.getValue());
            } else if (suffix.startsWith("type")) {
                group.put("type", entry.getValue());
            }

            group.put("key", key);
        }

        for (Map.Entry<String, Map<String, String>> entry : result.entrySet()) {
            authAttrs.add(entry.getValue());
        }

        // Sorting with KeyComparator sets the list order, which HashMap iteration does not define.
        Collections.sort(authAttrs, new KeyComparator());
    }

    private void initRealms() {
        // Same grouping as initAuthAttributeList, by the text before the first dot, with "realm"
        // and "title" as the recognized suffixes; "2.realm" and "2.title" make one map with key
        // "2".
        Map<String, String> values = setup.getHashValuesWithPrefix("portal.tarif.");
        String key;
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();

        for (Map.Entry<String, String> entry : values.entrySet()) {
            String longKey = entry.getKey();
            key = longKey.substring(0, longKey.indexOf("."));
            String suffix = longKey.substring(longKey.indexOf(".") + 1);

            Map<String, String> group = result.get(key);
            if (group == null) {
                group = new HashMap<String, String>();
                result.put(key, group);
            }

            if (suffix.startsWith("realm")) {
                group.put("realm", entry.getValue());
            } else if (suffix.startsWith("title")) {
                group.put("title", entry.getValue());
            }
            group.put("key", key);
        }

        for (Map.Entry<String, Map<String, String>> entry : result.entrySet()) {
            realms.add(entry.getValue());
        }

        // Sorted the same way as the attribute list.
        Collections.sort(realms, new KeyComparator());
    }

    public int getAdminPort() {
        return adminPort;
    }

    public int getAgentPort() {
        return agentPort;
    }

    public boolean isDhcp() {
        return dhcp;
    }

    public String getArpCommand() {
        return arpCommand;
    }

    public boolean isAllowLinking() {
        return allowLinking;
    }

    public boolean isUseSSI() {
        return useSSI;
    }

    public String getIpTables() {
        return ipTables;
    }

    public String getChain() {
        return chain;
    }

    public boolean isUseIpTables() {
        return useIpTables;
    }

    public boolean isClearChain() {
        return clearChain;
    }

    public boolean isUseHttpsClientAuth() {
        return useHttpsClientAuth;
    }


}
