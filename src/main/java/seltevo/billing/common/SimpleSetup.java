package seltevo.billing.common;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.common.Preferences;

/**
 * Параметры. конфигурация. Оболочка для в данных, которые могут быть представлены
 * парами вида "имя = значение" в строковом формате или в виде Map.
 * В дополнение, позволяет хранить массив дополнительных параметров, значения которых
 * не имеют строкового представления.
 * 
 */
@Deprecated
public class SimpleSetup extends Preferences {

    /** Соответствие имен параметров значениям */
    protected final ConcurrentHashMap<String, Object> objectMap = new ConcurrentHashMap<>();

    /**
     * Создается пустой набор данных
     */
    public SimpleSetup() {
    }

    /**
     * загружает значения из заданной строки data,
     * в которой параметры разделены заданным в delim разделителем
     *
     */
    public SimpleSetup(String data, String delim) {
        // With null data or a null delimiter the set stays empty.
        if (data != null && delim != null) {
            loadData(data, delim);
        }
    }

    /**
     * Используем заданный набор параметров
     */
    public SimpleSetup(Map<String, String> data) {
        this.data.putAll(data);
    }

    /**
     * Загружаем данные в Map
     */
    protected void loadData(String data, String delim) {
        // Each character of delim is a separate separator.
        StringTokenizer st = new StringTokenizer(data, delim);
        String line, key, value;
        int pos;
        while (st.hasMoreTokens()) {
            line = st.nextToken().trim();
            // The check runs after trim, so indented "#" lines are skipped too.
            if (line.startsWith("#")) {
                continue; // skip comments
            }
            // Lines without "=" are dropped. The value is everything after the first "=", and the
            // key keeps any spaces before it: "a = 1" stores key "a " with value " 1".
            pos = line.indexOf('=');
            if (pos > -1) {
                key = line.substring(0, pos);
                value = line.substring(pos + 1);
                // A JVM system property with the same key overrides the value from the string.
                this.data.put(key, System.getProperty(key, value));
            }
        }
    }

    /**
     * Получить значение по имени
     */
    public Object getValue(String key) {
        // Object values are kept apart from the string parameters; only what setValue stored is
        // returned.
        return objectMap.get(key);
    }

    /**
     * Присвоить значение
     */
    public void setValue(String key, Object val) {
        // ConcurrentHashMap rejects null keys and values, so a null here throws
        // NullPointerException.
        objectMap.put(key, val);
    }

}
