package ru.seltevo.bgbilling.kernel.plugin.client;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** A plugin of the client, with its texts (key as text when missing). */
public class BGPluginClient
{
    private final ResourceBundle resources;

    public BGPluginClient(ResourceBundle resources)
    {
        this.resources = resources;
    }

    public String getResourceString(String key)
    {
        try
        {
            return resources.getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }
}
