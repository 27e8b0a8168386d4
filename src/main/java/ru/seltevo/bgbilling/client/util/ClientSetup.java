package ru.seltevo.bgbilling.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import ru.seltevo.common.Preferences;

/**
 * Settings of the client program. The base settings are read from the properties file named by
 * the system property client.setup (none: empty). The user's own settings (user config) are read
 * from and saved to the file named by client.userconfig (default
 * ~/.seltevo-billing/userconfig.properties); on reading they lie over the base settings.
 * Besides strings it keeps objects by name for the running client (null names allowed).
 */
public class ClientSetup extends Preferences
{
    private static ClientSetup instance;

    private final Preferences userConfig = new Preferences();
    private final File userConfigFile;
    private final Map<String, Object> objects = new HashMap<String, Object>();

    public static synchronized ClientSetup getInstance()
    {
        if (instance == null)
            instance = new ClientSetup();
        return instance;
    }

    private ClientSetup()
    {
        String setupFile = System.getProperty("client.setup");
        if (setupFile != null)
            load(new File(setupFile), this);
        userConfigFile = new File(System.getProperty("client.userconfig",
                System.getProperty("user.home") + "/.seltevo-billing/userconfig.properties"));
        load(userConfigFile, userConfig);
    }

    private static void load(File file, Preferences to)
    {
        if (!file.exists())
            return;
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
        {
            properties.load(reader);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        for (String key : properties.stringPropertyNames())
            to.set(key, properties.getProperty(key));
    }

    @Override
    public String get(String key, String def)
    {
        String value = userConfig.get(key, null);
        return value != null ? value : super.get(key, def);
    }

    /** Base settings with the user config laid over them (a copy). */
    @Override
    public Set<Map.Entry<String, String>> entrySet()
    {
        Map<String, String> all = new HashMap<String, String>(data);
        for (Map.Entry<String, String> entry : userConfig.entrySet())
            all.put(entry.getKey(), entry.getValue());
        return all.entrySet();
    }

    public Preferences getUserConfig()
    {
        return userConfig;
    }

    public void removeAllWithPrefixFromUserConfig(String prefix)
    {
        userConfig.removeAllWithPrefix(prefix);
    }

    /** Writes the user config to its file. */
    public void saveUserConfig()
    {
        Properties properties = new Properties();
        for (Map.Entry<String, String> entry : userConfig.entrySet())
            properties.setProperty(entry.getKey(), entry.getValue());
        userConfigFile.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(userConfigFile), StandardCharsets.UTF_8))
        {
            properties.store(writer, "client user config");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public Object getObject(String name)
    {
        return objects.get(name);
    }

    public void putObject(String name, Object value)
    {
        objects.put(name, value);
    }
}
