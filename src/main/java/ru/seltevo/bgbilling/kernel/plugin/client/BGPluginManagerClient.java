package ru.seltevo.bgbilling.kernel.plugin.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;

/**
 * Plugins of the client. It knows the plugins installed on the connected server; this client has
 * no plugin of its own installed, so no extension point gets extensions.
 */
public class BGPluginManagerClient
{
    private static final BGPluginManagerClient manager = new BGPluginManagerClient();

    private Set<String> pluginsOnServer = new HashSet<String>();

    public static BGPluginManagerClient getManager()
    {
        return manager;
    }

    public void setPluginsOnServer(Set<String> plugins)
    {
        pluginsOnServer = plugins;
    }

    /** Extensions of the point from installed client plugins (none). */
    public List<BGPlugInElement> extensionListForPoint(String point)
    {
        return new ArrayList<BGPlugInElement>();
    }
}
