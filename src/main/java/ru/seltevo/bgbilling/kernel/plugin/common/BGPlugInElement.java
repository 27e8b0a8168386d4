package ru.seltevo.bgbilling.kernel.plugin.common;

import org.w3c.dom.Element;

/** One extension a plugin gives to an extension point: its element and the plugin. */
public class BGPlugInElement
{
    private final Element element;
    private final Object plugin;

    public BGPlugInElement(Element element, Object plugin)
    {
        this.element = element;
        this.plugin = plugin;
    }

    public Element getElement()
    {
        return element;
    }

    public Object getPlugin()
    {
        return plugin;
    }
}
