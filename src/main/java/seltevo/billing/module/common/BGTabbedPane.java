package seltevo.billing.module.common;

import seltevo.billing.ShellFrame;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

public class BGTabbedPane extends JTabbedPane
{
    public BGTabbedPane()
    {
    }

    public BGTabbedPane(int tabPlacement)
    {
        super(tabPlacement);
    }

    /**
     * Получение вкладки по идентификатору.
     *
     * @param tabId
     * @return
     */
    public BGTabPanel getTab(String tabId)
    {
        // Components that are not BGTabPanel are skipped. tabId must not be null.
        for (Component c : this.getComponents())
        {
            if (c != null && c instanceof BGTabPanel)
            {
                BGTabPanel tabPanel = (BGTabPanel)c;

                if (tabId.equals(tabPanel.getTabId()))
                    return tabPanel;
            }
        }
        return null;
    }

    /**
     * Добавление вкладки, если не существует вкладки с таким же ID.
     *
     * @param panel
     * @return
     */
    public final BGTabPanel addTab(BGTabPanel panel)
    {
        // Every tab is cast to BGTabPanel, and the panel's ID must not be null. If a tab with the
        // same ID exists, it is selected and returned, and the passed panel is never added.
        if (panel != null)
        {
            String tabID = panel.getTabId();

            for (int i = 0; i < this.getComponentCount(); i++)
            {
                if (tabID.equals(((BGTabPanel)this.getComponentAt(i)).getTabId()))
                {
                    this.setSelectedIndex(i);
                    return (BGTabPanel)this.getComponentAt(i);
                }
            }

            // The order matters: the tab is added and selected first, then init and onOpening run
            // on the visible tab.
            this.addTab(panel.getTabTitle(), panel.getTabIcon(), panel);
            this.setSelectedIndex(this.getComponentCount() - 1);

            panel.init(ShellFrame.getFrame(), panel.getModule(), 0);
            panel.onOpening();
            return panel;
        }
        return panel;
    }

    /**
     * Получение выбранной вкладки.
     *
     * @return
     */
    public final BGTabPanel getSelectedTab()
    {
        if (this.getComponentCount() == 0)
            return null;
        return (BGTabPanel)this.getSelectedComponent();
    }

    /**
     * Делает указанную вкладку активной.
     *
     * @param tab
     */
    public final void setSelectedTab(BGTabPanel tab)
    {
        this.setSelectedComponent(tab);
    }

    /**
     * Получение списка вкладок.
     *
     * @return
     */
    public final BGTabPanel[] getTabs()
    {
        // Assumes every tab is a BGTabPanel.
        BGTabPanel[] result = new BGTabPanel[this.getComponentCount()];
        for (int i = 0; i < this.getComponentCount(); i++)
        {
            result[i] = (BGTabPanel)this.getComponentAt(i);
        }
        return result;
    }

    /**
     * Удаление выбранной вкладки.
     */
    public final void removeSelectedTab()
    {
        if (this.getSelectedIndex() > -1)
        {
            this.removeTab(this.getSelectedTab());
        }
    }

    /**
     * Удаление указанной вкладки.
     */
    public final void removeTab(BGTabPanel panel)
    {
        // onClosing runs once, and its answer decides whether the tab goes. The tab is removed
        // past the override of removeTabAt, which would ask again.
        if (panel.onClosing())
            super.removeTabAt(this.indexOfComponent(panel));
    }

    /**
     * Устанавливает заголовок для вкладки.
     *
     * @param panel
     * @param title
     */
    public final void setTabTitle(BGTabPanel panel, String title)
    {
        for (int i = 0; i < this.getComponentCount(); i++)
        {
            if (panel.equals(this.getComponentAt(i)))
            {
                this.setTitleAt(i, title);
                break;
            }
        }
    }

    /**
     * Устанавливает иконку для вкладки.
     *
     * @param panel
     * @param icon
     */
    public final void setTabIcon(BGTabPanel panel, Icon icon)
    {
        for (int i = 0; i < this.getComponentCount(); i++)
        {
            if (panel.equals(this.getComponentAt(i)))
            {
                this.setIconAt(i, icon);
                break;
            }
        }
    }

    /**
     * Удаление вкладки, переопределение неявно вызывает onClosing
     */
    @Override
    public void removeTabAt(int index)
    {
        // Tabs that are not BGTabPanel are always removed. A BGTabPanel stays open when onClosing
        // returns false.
        boolean mustClosing = true;

        Component component = this.getComponentAt(index);

        if (component instanceof BGTabPanel)
        {
            BGTabPanel tabPanel = (BGTabPanel)component;

            mustClosing = tabPanel.onClosing();
        }

        if (mustClosing)
            super.removeTabAt(index);
    }

}
