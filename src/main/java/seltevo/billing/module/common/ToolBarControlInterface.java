package seltevo.billing.module.common;

import javax.swing.JFrame;

import org.w3c.dom.Element;

/** A control that a plugin puts on the main toolbar; it gets its toolbar element. */
public interface ToolBarControlInterface
{
    void setToolData(JFrame frame, Element element);
}
