package seltevo.billing.module.common;

/** What a ClosableTabbedPane does when a tab's close icon is clicked. */
public interface CloseTabAction
{
    void act(ClosableTabbedPane pane, int tabIndex);
}
