package ru.seltevo.common;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parameters kept in a map. The map is thread-safe, since a setup may be reloaded while other
 * threads read it.
 */
public class Preferences extends ParameterMap {

    protected Map<String, String> data = new ConcurrentHashMap<String, String>();

    public Preferences() {
    }

    @Override
    public String get(String key, String def) {
        String value = data.get(key);
        return value != null ? value : def;
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        return data.entrySet();
    }

    public void set(String key, String value) {
        data.put(key, value);
    }

    public void putAll(Map<String, String> values) {
        data.putAll(values);
    }

    /**
     * Removes every parameter whose key starts with prefix.
     */
    public void removeAllWithPrefix(String prefix) {
        data.keySet().removeIf(key -> key.startsWith(prefix));
    }
}
