package ru.seltevo.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Read access to string parameters "name=value". Typed getters return the default when the key is
 * absent or its value does not parse.
 */
public abstract class ParameterMap {

    /**
     * Value of the key, or def when the key is absent.
     */
    public abstract String get(String key, String def);

    /**
     * All parameters.
     */
    public abstract Set<Map.Entry<String, String>> entrySet();

    public int getInt(String key, int def) {
        return Utils.parseInt(get(key, null), def);
    }

    public long getLong(String key, long def) {
        return Utils.parseLong(get(key, null), def);
    }

    public float getFloat(String key, float def) {
        return Utils.parseFloat(get(key, null), def);
    }

    /**
     * "1" and "true" (any case) are true, any other value is false; def applies only to an absent
     * key.
     */
    public boolean getBoolean(String key, boolean def) {
        String value = get(key, null);
        if (value == null) {
            return def;
        }
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * Parameters whose keys start with prefix, with the prefix cut off: for prefix "portal.tarif."
     * the key "portal.tarif.1.realm" comes back as "1.realm". The map is a copy.
     */
    public Map<String, String> getHashValuesWithPrefix(String prefix) {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(prefix)) {
                result.put(key.substring(prefix.length()), entry.getValue());
            }
        }
        return result;
    }

    /**
     * The same selection as getHashValuesWithPrefix, as a parameter map.
     */
    public ParameterMap sub(String prefix) {
        Preferences result = new Preferences();
        result.data.putAll(getHashValuesWithPrefix(prefix));
        return result;
    }

    /**
     * A copy of these parameters overlaid with the child's: a key present in the child takes the
     * child's value, any other key keeps the value from here.
     */
    public ParameterMap inherit(ParameterMap child) {
        Preferences result = new Preferences();
        for (Map.Entry<String, String> entry : entrySet()) {
            result.data.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : child.entrySet()) {
            result.data.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
