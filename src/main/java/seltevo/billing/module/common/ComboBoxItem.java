/*
 * Combo box entry pairing a value with its display name, an optional icon and a map of extra named
 * values; toString returns the name, which is what a combo box shows by default.
 */
package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

public class ComboBoxItem
{
    /**
     * Object that stored in this item
     * May be null
     */
    private Object obj = null;
    
    /**
     * Visible name of combobox item
     * Not must be null
     */
    private String name = null;
    
    private Map<String,Object> _params = new HashMap<>();

    private Icon icon = null;
    
    /**
     * Null value with a placeholder name.
     */
    public ComboBoxItem()
    {
        this(null, "не определен");
    }
    
    /**
     * The int id is stored as a String, so getObject returns "5" for 5, not an Integer.
     */
    public ComboBoxItem(int id, String name)
    {
        this.obj = String.valueOf(id);
        this.name = name;
    }
    
    public ComboBoxItem(Object id, String name)
    {
        this.obj = id;
        this.name = name;
    }

    public ComboBoxItem(Object id, String name, Icon icon)
    {
        this.obj = id;
        this.name = name;
        this.icon = icon;
    }
    
    /**
     * Extra values share one map per item; putting an existing key replaces its value.
     */
    public void put(String key, Object value)
    {
        _params.put(key, value);
    }
    
    public Object get(String key)
    {
        return _params.get(key);
    }

    public Object getObject()
    {
        return obj;
    }


    public String toString()
    {
        return name;
    }

    public Icon getIcon() {
            return icon;
    }

    public void setIcon(Icon icon) {
            this.icon = icon;
    }
}
