package ru.seltevo.bgbilling.kernel.plugin.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plugins loaded in the server, by name. Nothing in this server loads a plugin, so the map
 * stays empty.
 */
public class BGPluginManagerServer {

    private static final BGPluginManagerServer manager = new BGPluginManagerServer();

    private final Map<String, Object> pluginsMap = new ConcurrentHashMap<String, Object>();

    public static BGPluginManagerServer getManager() {
        return manager;
    }

    public Map<String, Object> getPluginsMap() {
        return pluginsMap;
    }
}
