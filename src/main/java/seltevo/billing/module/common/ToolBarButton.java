package seltevo.billing.module.common;

import javax.swing.Action;
import javax.swing.JButton;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Toolbar button with an icon and a tooltip. Its action command is its name; a button made
 * without a name gets a command of its own, so toolbars can keep and find every button by command.
 */
public class ToolBarButton extends JButton
{
    private static int counter = 0;

    public ToolBarButton(String name, String icon, String tipText)
    {
        super(ClientUtils.getIcon(icon));
        setActionCommand(name != null ? name : "toolBarButton_" + (++counter));
        setToolTipText(tipText);
        setFocusable(false);
    }

    public ToolBarButton(Action action)
    {
        super(action);
        setFocusable(false);
    }
}
