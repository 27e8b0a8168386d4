package seltevo.billing.module.common;

import javax.swing.JTabbedPane;

/** Tabbed pane whose tab close clicks go to a CloseTabAction (none: nothing happens). */
public class ClosableTabbedPane extends JTabbedPane
{
    private CloseTabAction closeTabAction;

    public ClosableTabbedPane()
    {
        setUI(new ClosableTabbedPaneUI());
    }

    public CloseTabAction getCloseTabAction()
    {
        return closeTabAction;
    }

    public void setCloseTabAction(CloseTabAction closeTabAction)
    {
        this.closeTabAction = closeTabAction;
    }
}
