package ru.seltevo.bgbilling.server.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.Logger;

import seltevo.billing.server.util.Config;

/**
 * Server settings: the bundle &lt;name&gt;.properties, updated with module settings from the
 * module_config table (mid 0 holds the server-wide ones). Holds the shared instance, the module
 * setups, the Config cache, the reload listeners and a shared scheduler.
 */
public class Setup extends DefaultServerSetup {

    private static final Logger log = Logger.getLogger(Setup.class);

    protected static Setup instance;

    private final List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();
    private final Map<Integer, ModuleSetup> moduleSetups = new ConcurrentHashMap<Integer, ModuleSetup>();
    private final Map<String, Config> configs = new ConcurrentHashMap<String, Config>();
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    public Setup(String bundleName) {
        super(bundleName);
    }

    public static Setup getSetup() {
        return instance;
    }

    public static void setSetup(Setup setup) {
        instance = setup;
    }

    /** Puts the settings of module mid from module_config into the map. */
    public void loadModuleSetup(Connection con, int mid, Map<String, String> into) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT `key`, value FROM module_config WHERE mid=?");
        ps.setInt(1, mid);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            into.put(rs.getString(1), rs.getString(2));
        }
        ps.close();
    }

    /** Merges the values into the settings; module setups and configs are built anew after it. */
    public void updateData(Map<String, String> newData) {
        data.putAll(newData);
        moduleSetups.clear();
        configs.clear();
    }

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }

    protected void throwActionEvent(ActionEvent event) {
        for (ActionListener listener : listeners) {
            listener.actionPerformed(event);
        }
    }

    /** Settings of module mid, read once from the database (errors are logged). */
    public ModuleSetup getModuleSetup(int mid) {
        ModuleSetup result = moduleSetups.get(mid);
        if (result == null) {
            Map<String, String> map = new HashMap<String, String>();
            Connection con = null;
            try {
                con = getDBConnectionFromPool();
                loadModuleSetup(con, mid, map);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                ServerUtils.closeConnection(con);
            }
            result = new ModuleSetup(map);
            moduleSetups.put(mid, result);
        }
        return result;
    }

    /** Cached config of module mid, built by its (int, ModuleSetup, Setup) constructor. */
    public <T extends Config> T getConfig(int mid, Class<T> clazz) {
        String key = clazz.getName() + "#" + mid;
        Config result = configs.get(key);
        if (result == null) {
            try {
                Constructor<T> constructor = clazz.getDeclaredConstructor(int.class, ModuleSetup.class, Setup.class);
                constructor.setAccessible(true);
                result = constructor.newInstance(mid, getModuleSetup(mid), this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create config " + clazz.getName(), e);
            }
            configs.put(key, result);
        }
        return clazz.cast(result);
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduler;
    }
}
