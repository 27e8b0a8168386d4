/*
 * Holds one billing server's settings and what connecting to it produced. The copy constructor
 * takes only the settings, so a copy starts disconnected with empty params and plugins. Changing
 * the URL, login or password drops the cached TransferData, so the next getTransferData builds one
 * with the new values. setParamsNode replaces the parameter map, and setProxy writes JVM-wide
 * proxy properties from this server's settings.
 */
package seltevo.billing.module.admin;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import seltevo.billing.module.common.TransferData;

/**
 * A billing server the client knows: key, title, URL, proxy and credentials, and what the server
 * sent on connecting (menu, toolbar, params, plugins, user, time zone).
 */
public class DBInfo
{
    private String dbServerKey;
    private String dbServerTitle;
    private String dbServerURL;
    /**
     * These start as empty strings rather than null; setProxy still checks for null because the
     * setters may store it.
     */
    private String dbServerProxyHost = "";
    private String dbServerProxyPort = "";
    private String dbServerLogin = "";
    private String dbServerPassword = "";
    private boolean localItem = false;
    private boolean safe = false;
    private boolean connected = false;
    private Set<String> serverPluginSet = new HashSet<String>();
    private Map<String, String> paramsMap = new HashMap<String, String>();
    /**
     * Built lazily by getTransferData and then kept; null means none has been built yet or the
     * last attempt failed.
     */
    private TransferData transferData = null;
    private String firmTitle;
    private String lookAndFeel;
    private String user;
    private Node menuBarNode;
    private Node toolBarNode;
    private TimeZone timeZone;

    public DBInfo()
    {
    }

    /** Copy of the server's settings (not of its connection state). */
    public DBInfo(DBInfo info)
    {
        dbServerKey = info.dbServerKey;
        dbServerTitle = info.dbServerTitle;
        dbServerURL = info.dbServerURL;
        dbServerProxyHost = info.dbServerProxyHost;
        dbServerProxyPort = info.dbServerProxyPort;
        dbServerLogin = info.dbServerLogin;
        dbServerPassword = info.dbServerPassword;
        localItem = info.localItem;
        safe = info.safe;
    }

    public String getDbServerKey() { return dbServerKey; }
    public void setDbServerKey(String key) { dbServerKey = key; }
    public String getDbServerTitle() { return dbServerTitle; }
    public void setDbServerTitle(String title) { dbServerTitle = title; }
    public String getDbServerURL() { return dbServerURL; }
    /**
     * The URL, login and password setters drop the cached connection, because getTransferData
     * applies them only when it creates one.
     */
    public void setDbServerURL(String url) { dbServerURL = url; transferData = null; }
    public String getDbServerProxyHost() { return dbServerProxyHost; }
    public void setDbServerProxyHost(String host) { dbServerProxyHost = host; }
    public String getDbServerProxyPort() { return dbServerProxyPort; }
    public void setDbServerProxyPort(String port) { dbServerProxyPort = port; }
    public String getDbServerLogin() { return dbServerLogin; }
    public void setDbServerLogin(String login) { dbServerLogin = login; transferData = null; }
    public String getDbServerPassword() { return dbServerPassword; }
    public void setDbServerPassword(String password) { dbServerPassword = password; transferData = null; }
    public boolean isLocalItem() { return localItem; }
    public void setLocalItem(boolean localItem) { this.localItem = localItem; }
    public boolean isSafe() { return safe; }
    public void setSafe(boolean safe) { this.safe = safe; }
    public boolean isConnected() { return connected; }
    public void setConnected(boolean connected) { this.connected = connected; }
    public Set<String> getServerPluginSet() { return serverPluginSet; }
    public void setServerPluginSet(Set<String> set) { serverPluginSet = set; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getFirmTitle() { return firmTitle; }
    public void setFirmTitle(String firmTitle) { this.firmTitle = firmTitle; }
    public String getLookAndFeel() { return lookAndFeel; }
    public void setLookAndFeel(String lookAndFeel) { this.lookAndFeel = lookAndFeel; }
    public Node getMenuBarNode() { return menuBarNode; }
    public void setMenuBarNode(Node node) { menuBarNode = node; }
    public Node getToolBarNode() { return toolBarNode; }
    public void setToolBarNode(Node node) { toolBarNode = node; }
    public TimeZone getTimeZone() { return timeZone; }
    public void setTimeZone(TimeZone timeZone) { this.timeZone = timeZone; }

    /**
     * Server parameters from the params node's param@name,value children, keyed "dbinfo.name".
     */
    public void setParamsNode(Node node)
    {
        // A new map is made rather than the old one cleared, so a map fetched earlier keeps its
        // old entries; a null node leaves the map empty.
        paramsMap = new HashMap<String, String>();
        if (node == null)
            return;
        NodeList list = ((Element) node).getElementsByTagName("param");
        for (int i = 0; i < list.getLength(); i++)
        {
            Element param = (Element) list.item(i);
            // For example, a param with name tz and value X gives the key dbinfo.tz; a missing
            // attribute reads as an empty string, and a repeated name keeps the last value.
            paramsMap.put("dbinfo." + param.getAttribute("name"), param.getAttribute("value"));
        }
    }

    public Map<String, String> getParamsMap()
    {
        // Returns the held map itself, so changes a caller makes show here until setParamsNode
        // replaces the map.
        return paramsMap;
    }

    /**
     * Connection to the server, made on first use and kept (it holds the session cookies) until
     * the URL or credentials change. Null when the URL is not valid.
     */
    public TransferData getTransferData()
    {
        // On any exception, such as a null or malformed URL, the stack trace is printed, the field
        // stays null and the next call tries again.
        if (transferData == null)
        {
            try
            {
                transferData = new TransferData(new URL(dbServerURL));
                transferData.setUser(dbServerLogin, dbServerPassword);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return transferData;
    }

    /** Sets the JVM's HTTP(S) proxy to this server's proxy, or clears it when none is given. */
    public void setProxy()
    {
        // A blank or null host clears both schemes' properties; host " gw " with port "" sets
        // proxyHost "gw" and proxyPort "80" for http and https.
        boolean proxy = dbServerProxyHost != null && dbServerProxyHost.trim().length() > 0;
        // System properties are global to the JVM, so this affects every connection made
        // afterwards.
        for (String scheme : new String[] { "http", "https" })
        {
            if (proxy)
            {
                System.setProperty(scheme + ".proxyHost", dbServerProxyHost.trim());
                System.setProperty(scheme + ".proxyPort", dbServerProxyPort == null || dbServerProxyPort.trim().isEmpty() ? "80" : dbServerProxyPort.trim());
            }
            else
            {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
    }

    public String toString()
    {
        // Returns the server title, or null when none is set.
        return dbServerTitle;
    }
}
