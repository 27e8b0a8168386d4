package ru.seltevo.bgbilling.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import seltevo.billing.common.SimpleSetup;

/**
 * Setup read from a bundle, that is the file &lt;name&gt;.properties on the classpath, or from text
 * or a map as SimpleSetup does.
 */
public class DefaultSetup extends SimpleSetup {

    private static final Logger logger = Logger.getLogger(DefaultSetup.class);

    /** Name of the bundle this setup was built from; null for the other constructors. */
    protected String name;

    public DefaultSetup() {
    }

    public DefaultSetup(String bundleName) {
        this.name = bundleName;
        loadBundle(bundleName);
    }

    public DefaultSetup(String data, String delim) {
        super(data, delim);
    }

    public DefaultSetup(Map<String, String> data) {
        super(data);
    }

    /**
     * Reads &lt;name&gt;.properties (UTF-8) from the classpath afresh on each call and puts its values
     * over the current ones; keys missing from the file keep their values. A missing or unreadable
     * file is logged and leaves the values unchanged.
     */
    protected void loadBundle(String name) {
        String resource = name + ".properties";
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
        if (in == null) {
            logger.error("Bundle not found: " + resource);
            return;
        }
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            logger.error("Error reading bundle " + resource, e);
            return;
        }
        for (String key : properties.stringPropertyNames()) {
            data.put(key, properties.getProperty(key));
        }
    }
}
