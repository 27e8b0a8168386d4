package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node of a CheckTree: a title, string attributes (id, type, ...), and the flags selected,
 * marked (some descendant selected) and enabled.
 */
public class ModTreeNode extends DefaultMutableTreeNode
{
    private Map<String, String> attributes = new HashMap<String, String>();
    private boolean sel = false;
    private boolean mark = false;
    private boolean en = true;

    public ModTreeNode()
    {
    }

    public ModTreeNode(String text)
    {
        super(text);
    }

    public void setText(String text)
    {
        setUserObject(text);
    }

    public void setAttribute(String name, String value)
    {
        attributes.put(name, value);
    }

    public String getAttribute(String name)
    {
        return attributes.get(name);
    }

    /** Icon name from the "icon" attribute, or null. */
    public String getIcon()
    {
        return attributes.get("icon");
    }

    public boolean isSel()
    {
        return sel;
    }

    public void setSel(boolean sel)
    {
        this.sel = sel;
    }

    public boolean isMark()
    {
        return mark;
    }

    public void setMark(boolean mark)
    {
        this.mark = mark;
    }

    public boolean isEn()
    {
        return en;
    }

    public void setEn(boolean en)
    {
        this.en = en;
    }
}
