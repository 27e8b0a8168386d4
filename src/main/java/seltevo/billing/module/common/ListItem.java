/*
 * Holds one check-list row: the title shown through toString, a checked flag that starts false and
 * that CheckListener flips through invertSelected, and a map of attributes that callers attach.
 */
package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Row of a check list: a title, a checked flag and named attributes (such as "id").
 */
public class ListItem
{
    private String title;
    private boolean selected = false;
    /**
     * Setting a name again replaces its earlier value, and a name never set gives null.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    public ListItem(String title)
    {
        this.title = title;
    }

    public void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public void invertSelected()
    {
        selected = !selected;
    }

    public String toString()
    {
        return title;
    }
}
