/*
 * Keeps the client's list of billing servers and each server's session state. Servers come from
 * two sources: numbered entries in the shared setup, parsed once into originalGlobalServers, and
 * user-config entries keyed by a local id, which loadAll lays over fresh copies of those in
 * globalServers. flash writes globalServers back to the user config. connect fetches the server's
 * menu and toolbar document, then its installed plugins, then stores its params in the setup,
 * while authorization flags, saved tabs and selected tab indices sit in maps keyed by server key.
 * One shared instance is reached through getManager.
 */
package seltevo.billing.module.common;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.contract.ContractTabbedPane;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class DBInfoManager
{

    /**
     * User-config key holding the key of the server last made active; read in loadAll and written
     * in flash only when non-null.
     */
    private final String DEFAULT_KEY = "db.server.default.key";

    /**
     * User-config key holding the key of the server marked for updates.
     */
    private final String UPDATE_KEY = "db.update.key";

    /**
     * Created lazily by getManager on first call.
     */
    private static DBInfoManager manager;

    private static ClientSetup setup = ClientSetup.getInstance();

    /**
     * Working set edited by the UI and written by flash, keyed by server key.
     */
    private Map<String, DBInfo> globalServers = new HashMap<String, DBInfo>();

    /**
     * Servers parsed from the shared setup; left unedited so loadAll can rebuild globalServers
     * from copies of them.
     */
    private Map<String, DBInfo> originalGlobalServers = new HashMap<String, DBInfo>();

    private DBInfo active = null;

    // default value for the active=true
    private String defaultServerKey = null;

    private String updateServerKey = null;

    /**
     * Holds the key with the value "true" while the server is authorized; the key is removed
     * otherwise.
     */
    private Map<String, String> authorizedKeys = new HashMap<String, String>();

    /**
     * Tab lists saved per server key by saveTabs and put back into the pane by loadTabs.
     */
    private Map<String, List<BGTabPanel>> tabs = new HashMap<String, List<BGTabPanel>>();

    private Map<String, Integer> selectedTabs = new HashMap<String, Integer>();

    public static DBInfoManager getManager()
    {
        if(manager == null)
            manager = new DBInfoManager();
        return manager;
    }

    private DBInfoManager()
    {
        // originalGlobalServers must be filled before copy and loadAll, which both read it.
        List<DBInfo> serverList = parseDBInfo();
        for(DBInfo info : serverList)
            originalGlobalServers.put(info.getDbServerKey(), info);

        copy(originalGlobalServers, globalServers);

        loadAll();
    }

    /**
     * Puts a new DBInfo built from each entry into the target, so edits in globalServers never
     * reach originalGlobalServers; keys already in the target are replaced and other entries there
     * are left in place.
     */
    private void copy(Map<String, DBInfo> from, Map<String, DBInfo> to)
    {
        for(DBInfo info : from.values())
        {
            DBInfo newDBInfo = new DBInfo(info);
            to.put(newDBInfo.getDbServerKey(), newDBInfo);
        }
    }

    private void loadAll()
    {
        defaultServerKey = setup.getUserConfig().get(DEFAULT_KEY, null);
        updateServerKey = setup.getUserConfig().get(UPDATE_KEY, null);

        // Resets each shared-setup server to a fresh copy, so user values are applied to the
        // setup's values rather than to earlier edits.
        copy(originalGlobalServers, globalServers);

        HashSet<String> serversKeys = new HashSet<String>();
        Map<String, String> serversMap = setup.getHashValuesWithPrefix("db.server.");

        // Gathers ids of user entries that have an info or title suffix; for example
        // db.server.7.info and db.server.7.auth give id 7, while an id with only an auth entry is
        // not gathered.
        Pattern pattern = Pattern.compile("^([\\d\\w]+)\\.(info|title)$");
        for(String key : serversMap.keySet())
        {
            Matcher m = pattern.matcher(key);
            if(m.find())
                serversKeys.add(m.group(1));
        }

        for(String key : serversKeys)
        {
            String value = serversMap.get(key + ".info");
            String auth = serversMap.get(key + ".auth");
            String sauth = serversMap.get(key + ".sauth");
            // When both are present the encrypted record wins; cipher with true turns it back into
            // the plain tab-separated form.
            if(sauth != null)
                auth = CommonCipher.cipher(sauth, true);

            // An id equal to a shared-setup server key ("0", "1"...) edits that server's copy; any
            // other id yields a local item.
            DBInfo info = getOrCreateInfo(key);
            if(value != null)
            {
                String[] values = value.split("\t");

                int idx = 0;
                String title = values[idx++];
                String url = values[idx++];
                String proxy = "";
                String port = "";
                if(idx < values.length)
                    proxy = values[idx++];
                if(idx < values.length)
                    port = values[idx++];

                info.setDbServerKey(key);
                info.setDbServerTitle(title);
                info.setDbServerURL(url);
                info.setDbServerProxyHost(proxy);
                info.setDbServerProxyPort(port);
            }

            if(auth != null)
            {
                // keep trailing empty fields so an empty password is still read
                String[] values = auth.split("\t", -1);

                int idx = 0;
                // The auth record is "login\tpassword\t" as writeAuth builds it, so the split
                // yields three fields and the last is ignored.
                String login = values[idx++];
                String password = values[idx++];

                info.setDbServerLogin(login);
                info.setDbServerPassword(password);
            }

            // Restores the update mark for this server; the key itself is unchanged.
            if(updateServerKey != null && updateServerKey.equals(info.getDbServerKey()))
                setUpdate(info);

            // A server with a login is flagged safe, which makes flash write its credentials back.
            if(!Utils.isEmptyString(info.getDbServerLogin()))
                info.setSafe(true);
        }
    }

    /**
     * A new local item is registered under the id; its key is set from the info record only when
     * one exists.
     */
    private DBInfo getOrCreateInfo(String localKey)
    {
        DBInfo info = globalServers.get(localKey);

        if(info == null)
        {
            info = new DBInfo();
            info.setLocalItem(true);
            globalServers.put(localKey, info);
        }

        return info;
    }

    public DBInfo getInfo(String key)
    {
        return globalServers.get(key);
    }

    /**
     * Returns a new list sorted with DBInfoComparator; changing the list does not change the
     * manager's map.
     */
    public List<DBInfo> geInfoLists()
    {
        List<DBInfo> result = new ArrayList<DBInfo>();
        for(Map.Entry<String, DBInfo> entry : globalServers.entrySet())
            result.add(entry.getValue());

        Collections.sort(result, new DBInfoComparator());

        return result;
    }

    public void addServer(DBInfo info)
    {
        // A server already under the same key is replaced.
        globalServers.put(info.getDbServerKey(), info);
    }

    public void removeServer(DBInfo info)
    {
        globalServers.remove(info.getDbServerKey());
    }

    /**
     * Reads db.server.0., db.server.1. and so on until the first index lacking a title or URL, so
     * numbering must be contiguous; with entries 0, 1 and 3 only 0 and 1 are returned. Any
     * exception ends the scan and keeps what was read so far.
     */
    private List<DBInfo> parseDBInfo()
    {
        List<DBInfo> v = new ArrayList<DBInfo>();

        try
        {
            for(int i = 0;; i++)
            {
                String prefix = "db.server." + i + ".";
                DBInfo info = new DBInfo();
                info.setLocalItem(false);
                info.setDbServerKey(String.valueOf(i));
                info.setDbServerTitle(setup.get(prefix + "title", null));
                info.setDbServerURL(setup.get(prefix + "url", null));
                info.setDbServerProxyHost(setup.get(prefix + "proxy.host", ""));
                info.setDbServerProxyPort(setup.get(prefix + "proxy.port", ""));
                info.setDbServerLogin(setup.get(prefix + "login", ""));
                info.setDbServerPassword(setup.get(prefix + "password", ""));

                if(info.getDbServerTitle() == null || info.getDbServerURL() == null)
                    break;
                v.add(info);
            }
        }
        catch(Exception e)
        {}

        return v;
    }

    public void flash()
    {
        // Every stored server and update entry is wiped first, so servers no longer in
        // globalServers vanish from the config.
        setup.removeAllWithPrefixFromUserConfig("db.server");
        setup.removeAllWithPrefixFromUserConfig(UPDATE_KEY);

        for(Map.Entry<String, DBInfo> entry : globalServers.entrySet())
        {
            DBInfo info = entry.getValue();

            // Shared servers that are safe store only their credentials; shared servers that are
            // not safe store nothing, since their data comes from the shared setup.
            if(!info.isLocalItem() && info.isSafe())
            {
                writeAuth(info);
            }
            else
            {
                // Local servers always store their info record, and their credentials only when
                // safe with a non-empty login.
                if(info.isLocalItem())
                {
                    String key = "db.server." + info.getDbServerKey() + ".info";
                    String value = info.getDbServerTitle() + "\t" + info.getDbServerURL() + "\t"
                            + info.getDbServerProxyHost() + "\t" + info.getDbServerProxyPort() + "\t";
                    setup.getUserConfig().set(key, value);

                    if(info.isSafe() && !Utils.isEmptyString(info.getDbServerLogin()))
                        writeAuth(info);
                }
            }
        }

        // Written only when set, so a null default leaves the earlier saved value in place.
        if(defaultServerKey != null)
        {
            setup.removeAllWithPrefixFromUserConfig(DEFAULT_KEY);
            setup.getUserConfig().set(DEFAULT_KEY, defaultServerKey);
        }

        if(updateServerKey != null)
        {
            setup.removeAllWithPrefixFromUserConfig(UPDATE_KEY);
            setup.getUserConfig().set(UPDATE_KEY, updateServerKey);
        }

        // Nothing reaches storage until this save.
        setup.saveUserConfig();
    }

    /**
     * Stores "login\tpassword\t" encrypted under the sauth suffix when cipher returns non-null,
     * otherwise plain under auth; loadAll reads either form.
     */
    private void writeAuth(DBInfo info)
    {
        String value, key;
        String auth = info.getDbServerLogin() + '\t' + info.getDbServerPassword() + '\t';
        String sauth = CommonCipher.cipher(auth, false);

        if(sauth != null)
        {
            key = "db.server." + info.getDbServerKey() + ".sauth";
            value = sauth;
            setup.getUserConfig().set(key, value);
        }
        else
        {
            key = "db.server." + info.getDbServerKey() + ".auth";
            value = auth;
            setup.getUserConfig().set(key, value);
        }
    }

    public void setAutorized(DBInfo info, boolean flag)
    {
        if(flag)
            authorizedKeys.put(info.getDbServerKey(), "true");
        else
            authorizedKeys.remove(info.getDbServerKey());
    }

    /**
     * True only when the stored value is "true"; an unknown key gives false.
     */
    public boolean isAutorized(DBInfo info)
    {
        if(authorizedKeys.get(info.getDbServerKey()) != null
                && authorizedKeys.get(info.getDbServerKey()).equals("true"))
            return true;
        return false;
    }

    /*
     * Active Server
     */
    public DBInfo getActiveDBInfo()
    {
        return active;
    }

    /**
     * The key also becomes the default that flash persists; passing null clears the active server
     * but keeps the previous default key.
     */
    public void setActiveDBInfo(DBInfo dbInfo)
    {
        active = dbInfo;
        if(dbInfo != null)
        {
            defaultServerKey = dbInfo.getDbServerKey();
        }
    }

    public String getDefaultServerKey()
    {
        return defaultServerKey;
    }

    /*
     * Update Server
     */
    public String getUpdateServerKey()
    {
        return updateServerKey;
    }

    public boolean isUpdate(DBInfo dbInfo)
    {
        if(updateServerKey != null && updateServerKey.equals(dbInfo.getDbServerKey()))
            return true;

        return false;
    }

    public void setUpdate(DBInfo dbInfo)
    {
        updateServerKey = dbInfo.getDbServerKey();
    }

    public void clearUpdateKey()
    {
        updateServerKey = null;
    }

    /**
     * Order follows the HashMap's iteration; an element is null for a key no longer present in
     * globalServers.
     */
    public List<DBInfo> getAuthList()
    {
        List<DBInfo> result = new ArrayList<DBInfo>();
        for(String key : authorizedKeys.keySet())
            result.add(getInfo(key));
        return result;
    }

    /*
     * Save/Load ContractTabbedPane
     */
    public void saveTabs(DBInfo info)
    {
        List<BGTabPanel> list = tabs.get(info.getDbServerKey());
        if(list != null)
            list.clear();

        list = new ArrayList<BGTabPanel>();
        ContractTabbedPane pane = ShellFrame.getFrame().getTabbedPane();
        list.addAll(pane.getTabList());
        tabs.put(info.getDbServerKey(), list);

        selectedTabs.put(info.getDbServerKey(), pane.getSelectedIndex());
    }

    /**
     * Hands the pane the saved list, or null if none was saved, and reselects the saved index only
     * when one exists; returns that same list.
     */
    public List<BGTabPanel> loadTabs(DBInfo info)
    {
        List<BGTabPanel> list = tabs.get(info.getDbServerKey());
        ContractTabbedPane pane = ShellFrame.getFrame().getTabbedPane();
        pane.setTabList(list);

        Integer index = selectedTabs.get(info.getDbServerKey());
        if(index != null)
            pane.setSelectedIndex(index);

        return list;
    }

    public void removeTabs(DBInfo info)
    {
        List<BGTabPanel> list = tabs.get(info.getDbServerKey());
        if(list != null)
            list.clear();
        // Storing null makes loadTabs skip reselecting a tab.
        selectedTabs.put(info.getDbServerKey(), null);
    }

    /*
     * Connect/Disconnect Operations
     */
    public boolean connect(DBInfo dbInfo)
    {
        getManager().setAutorized(dbInfo, false);
        dbInfo.setConnected(false);
        if(!performConnect(dbInfo))
            return false;
        dbInfo.setConnected(true);
        getManager().setAutorized(dbInfo, true);
        return true;
    }

    /**
     * Menu data comes first; if it fails, plugins and params are not fetched.
     */
    private boolean performConnect(DBInfo dbInfo)
    {
        if(!setMenuToolBarData(dbInfo))
            return false;

        setPluginSet(dbInfo);

        saveParamsToSetup(dbInfo);

        return true;
    }

    /**
     * When the status check fails an empty set is still stored and handed to the plugin manager,
     * so plugins from an earlier server are not kept.
     */
    private void setPluginSet(DBInfo dbInfo)
    {
        Document pluginsDoc = getPlugins(dbInfo);
        Set<String> serverPlugins = new HashSet<String>();
        if(ClientUtils.checkStatus(ShellFrame.getFrame(), pluginsDoc))
        {

            Element pluginList = XMLUtils.getElement(pluginsDoc, "plugin_list");
            NodeList plugins = pluginList.getElementsByTagName("plugin");

            for(int i = 0, size = plugins.getLength(); i < size; i++)
            {
                Element pluginEl = (Element) plugins.item(i);
                serverPlugins.add(pluginEl.getAttribute("id"));
            }
        }

        dbInfo.setServerPluginSet(serverPlugins);
        BGPluginManagerClient.getManager().setPluginsOnServer(dbInfo.getServerPluginSet());
    }

    /**
     * Returns null after showing an error dialog when the transfer throws.
     */
    private Document getPlugins(DBInfo dbInfo)
    {
        Document doc = null;
        Request request = new Request();
        request.setModule("installer");
        request.setAction("GetInstalledPlugins");
        try
        {
            doc = TransferManager.getDocument(request, dbInfo);
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(ShellFrame.getFrame(), ex.getLocalizedMessage(), "Сообщение",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }

        return doc;
    }

    /**
     * Taken once at class load, so a server sending no timeZone puts back the zone the client
     * started with instead of keeping the previous server's.
     */
    private static final TimeZone defaultTimeZone = TimeZone.getDefault();

    /**
     * Sets the proxy before requesting; returns false when no document arrives or its status check
     * fails, leaving the DBInfo's menu data unchanged.
     */
    public boolean setMenuToolBarData(DBInfo dbInfo)
    {
        dbInfo.setProxy();
        Document doc = getMenu(dbInfo);
        if(doc == null)
        {
            JOptionPane.showMessageDialog(ShellFrame.getFrame(), "Произошла ошибка при соединении с сервером ",
                    "Сообщение", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if(!ClientUtils.checkStatus(ShellFrame.getFrame(), doc))
            return false;

        String timeZone = XMLUtils.selectText(doc, "//data/@timeZone");

        if(Utils.notBlankString(timeZone))
        {
            System.err.println("Setting time zone " + timeZone);
            // TimeZone.setDefault changes the zone for the whole JVM, so it governs all date
            // handling on the client after connecting.
            TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
        }
        else
        {
            System.err.println("Setting default time zone");
            TimeZone.setDefault(defaultTimeZone);
        }

        // Records the zone now in effect, whichever branch ran.
        dbInfo.setTimeZone(TimeZone.getDefault());

        dbInfo.setMenuBarNode(XMLUtils.getNode(doc, "menuBar"));
        dbInfo.setToolBarNode(XMLUtils.getNode(doc, "toolBar"));
        dbInfo.setParamsNode(XMLUtils.getNode(doc, "params"));
        dbInfo.setLookAndFeel(XMLUtils.getAttributeValue(doc.getDocumentElement(), "laf", null));
        dbInfo.setFirmTitle(doc.getDocumentElement().getAttribute("firmTitle"));
        dbInfo.setUser(doc.getDocumentElement().getAttribute("user"));
        return true;
    }

    private Document getMenu(DBInfo dbInfo)
    {
        Request request = new Request();
        request.setModule("admin");
        request.setAction("MenuAndToolBar");

        Document doc = null;
        try
        {
            doc = TransferManager.getDocument(request, dbInfo);
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(ShellFrame.getFrame(), ex.getLocalizedMessage(), "Сообщение",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }

        return doc;
    }

    /**
     * Replaces every dbinfo setup value with this server's params.
     */
    private void saveParamsToSetup(DBInfo dbInfo)
    {
        setup.removeAllWithPrefix("dbinfo.");
        setup.putAll(dbInfo.getParamsMap());
    }

    public void disconnect(DBInfo info)
    {
        info.setConnected(false);
        setAutorized(info, false);
        removeTabs(info);

        // The active server is cleared only if it is this one; the default key is left as is.
        if(getActiveDBInfo() != null && getActiveDBInfo().getDbServerKey().equals(info.getDbServerKey()))
        {
            setActiveDBInfo(null);
        }
    }
}
