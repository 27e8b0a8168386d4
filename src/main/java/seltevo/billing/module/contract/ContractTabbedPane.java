package seltevo.billing.module.contract;

import java.util.ArrayList;
import java.util.List;

import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTabbedPane;
import seltevo.billing.module.common.ClosableTabbedPaneUI;

/**
 * Tabs of the main window (contracts, settings). Each tab has a close icon; a tab whose
 * onClosing refuses stays open.
 */
public class ContractTabbedPane extends BGTabbedPane
{
    public ContractTabbedPane()
    {
        setUI(new ClosableTabbedPaneUI(ClosableTabbedPaneUI.TabCloseButtonAlign.RIGHT));
    }

    public List<BGTabPanel> getTabList()
    {
        List<BGTabPanel> list = new ArrayList<BGTabPanel>();
        for (BGTabPanel tab : getTabs())
            list.add(tab);
        return list;
    }

    /** Shows exactly the given tabs (none for null), without asking the old ones to close. */
    public void setTabList(List<BGTabPanel> list)
    {
        while (getTabCount() > 0)
            super.removeTabAt(0);
        if (list != null)
            for (BGTabPanel tab : list)
                addTab(tab.getTabTitle(), tab.getTabIcon(), tab);
    }
}
