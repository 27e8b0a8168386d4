package seltevo.billing.module.common;

import seltevo.billing.ShellFrame;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;

public class BGTabPanel extends BGPanel implements ActionListener
{
    /**
     * Requires the shell frame and its tabbed pane to exist at construction time.
     */
    public BGTabPanel(String tabID, String tabTitle)
    {
        this.tabID = tabID;
        this.tabTitle = tabTitle;

        // наследуем привязки клавиш и действия от панели вкладок главного окна
        getInputMap().setParent(ShellFrame.getFrame().getTabbedPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW));
        getActionMap().setParent(ShellFrame.getFrame().getTabbedPane().getActionMap());
    }

    protected String tabID = null;
    protected String tabTitle = null;
    protected Icon tabIcon = null;
    protected String tabTip = null;

    /**
     * Установка идентификатора вкладки.
     *
     * @param tabID
     */
    public void setTabId(String tabID)
    {
        this.tabID = tabID;
    }

    /**
     * Получение идентификатора вкладки.
     *
     * @return
     */
    public String getTabId()
    {
        return tabID;
    }

    /**
     * Установка заголовка для вкладки
     *
     * @param tabTitle
     */
    public void setTabTitle(String tabTitle)
    {
        this.tabTitle = tabTitle;
        // Before the panel is added, only the stored title changes, and addTab later reads it.
        if (this.getParent() != null)
        {
            ((BGTabbedPane)this.getParent()).setTabTitle(this, tabTitle);
        }
    }

    /**
     * Установка иконки для вкладки.
     *
     * @param tabIcon
     */
    public void setTabIcon(Icon tabIcon)
    {
        this.tabIcon = tabIcon;
        if (this.getParent() instanceof BGTabbedPane)
            ((BGTabbedPane)this.getParent()).setTabIcon(this, tabIcon);
    }

    /**
     * Получение назначенного заголовка.
     *
     * @return
     */
    public String getTabTitle()
    {
        return tabTitle;
    }

    /**
     * @return true -если вкладку можно закрыть. false - вкладку закрывать нельзя, например если данные контрола не сохранены.
     */
    public boolean onClosing()
    {
        return true;
    }

    /**
     * Функция срабатывает при открытии вкладки.
     */
    public void onOpening()
    {
    }

    /**
     * Закрытие вкладки
     */
    public void closeTab()
    {
        // Expects the parent to be a BGTabbedPane.
        BGTabbedPane tabbedpanel = (BGTabbedPane)this.getParent();
        tabbedpanel.removeTab(this);
    }

    /**
     * Получение иконки для вкладки.
     *
     * @return
     */
    public Icon getTabIcon()
    {
        return tabIcon;
    }

    /**
     * Получение подсказки для вкладки.
     *
     * @return
     */
    public String getTabTip()
    {
        return tabTip;
    }
}
