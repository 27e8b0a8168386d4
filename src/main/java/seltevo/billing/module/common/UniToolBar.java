/*
 * Builds the application's main toolbar from an XML description plus fixed controls, and routes
 * button clicks either to the selected contract tab or to named actions. setToolData wipes the bar
 * and rebuilds it in order: configured buttons, item and refresh buttons, a database selector, the
 * login label, disconnect, plugin contributions, a clock, quit and a hidden memory panel. Buttons
 * created from XML nodes register that node in ClientSetup under their action command, and
 * ToolButtonActionListener later fetches it to instantiate the BillingAction named by its
 * className attribute. handleItemEvents stops selection changes made while the combo box is being
 * refilled from re-authenticating.
 */
package seltevo.billing.module.common;

import seltevo.billing.ShellFrame;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.admin.UserAuth;
import seltevo.billing.module.contract.ContractTabbedPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGMemoryPanel;

public class UniToolBar extends JToolBar
{

    /**
     * Gate for comboBox events; setToolData clears it just before rebuildComboBox, which sets it
     * back to true once the list and selection are in place.
     */
    private boolean handleItemEvents = true;
    private JFrame frame = null;
    private MouseAdapter mouseAdapter = null;

    /**
     * Holds the DBInfo entries from DBInfoManager; choosing one by hand triggers ShellFrame.auth
     * for that database.
     */
    private JComboBox comboBox = new JComboBox<>();
    /**
     * One shared listener for the new, edit, delete and refresh buttons, so they all act on
     * whichever tab is selected when clicked.
     */
    private ContractActionListener contractActionListener = new ContractActionListener();

    /**
     * Stays hidden until the Alt+; shortcut bound in setToolData reveals and starts it.
     */
    private BGMemoryPanel mempanel = new BGMemoryPanel();

    private JLabel watch = null;
    private DateFormat dateFormat = null;
    private Timer timer = null;
    /**
     * Pattern the clock label is formatted with on each timer tick.
     */
    private String watchFormat = "dd MMMMM HH:mm";

    /**
     * Only sets up the combo box here; the rest of the bar is filled by setToolData.
     */
    public UniToolBar()
    {
        this.setMargin(new Insets(3, 3, 3, 3));

        comboBox.setFocusable(false);
        comboBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                comboBox_itemStateChanged(e);
            }
        });

        comboBox.setRenderer(new UserAuth.BGDBComboBoxRenderer());
    }

    /**
     * Can be called repeatedly: removeAll discards the previous contents first, so components are
     * never duplicated, and the order of the add calls below is the left-to-right layout.
     */
    public void setToolData(JFrame frame, Node toolBar)
    {
        this.frame = frame;
        this.removeAll();
        if (toolBar != null && toolBar.hasChildNodes())
        {
            NodeList list = toolBar.getChildNodes();
            for (int i = 0; i < list.getLength(); i++)
            {
                Node toolItem = list.item(i);
                String nodeName = toolItem.getNodeName();
                // Passing the node itself lets addButton register it in ClientSetup, where the
                // click handler looks up its className.
                if ("button".equals(nodeName))
                {
                    String icon = XMLUtils.getAttributeValue(toolItem, "icon", null);
                    String tipText = XMLUtils.getAttributeValue(toolItem, "toolTipText", "");
                    addButton(null, icon, tipText, new ToolButtonActionListener(), toolItem);
                }
                if ("separator".equals(nodeName))
                    addSeparator();
            }
        }

        // These four-argument calls bind contractActionListener, so the buttons are forwarded to
        // the selected tab's panel.
        addSeparator();
        addButton("newItem","/img/item_add.gif","Новый элемент",null);
        addButton("editItem","/img/item_edit.gif","Редактировать",null);
        addButton("deleteItem","/img/item_delete.gif","Удалить элемент",null);
        addSeparator();
        addButton("refresh", "/img/refresh.gif", "Обновить", null);
        addSeparator();

        // Adding the first item to an empty default combo model selects it and fires an item
        // event; with the gate closed that event does not call auth.
        handleItemEvents = false;
        rebuildComboBox();
        add(new JLabel("БД: "));
        add(comboBox, null);
        addSeparator();
        add(new JLabel("Логин:"));
        addSeparator();
        // A null user name is shown as an empty label.
        DBInfo info = DBInfoManager.getManager().getActiveDBInfo();
        String user = info.getUser();
        if (user == null)
            user = "";
        add(new JLabel(user));
        addSeparator();
        // ToolButtonActionListener matches the command "disconnect" and handles it itself rather
        // than looking up a stored node.
        addButton("disconnect", "/img/disconnect.gif", "Завершить соединение", new ToolButtonActionListener(), null);

        // добавим кнопки из плагинов
        for (BGPlugInElement extension : BGPluginManagerClient.getManager().extensionListForPoint(UniToolBar.class.getCanonicalName()))
        {
            // A failure anywhere in one extension is printed and skipped, so the remaining plugins
            // still add their items.
            try
            {
                Element extensionElement = extension.getElement();
                BGPluginClient plugin = (BGPluginClient)extension.getPlugin();

                NodeList nodeList = extensionElement.getChildNodes();
                for (int index = 0; index < nodeList.getLength(); index++)
                {
                    // Only element children count; text and whitespace nodes between elements are
                    // ignored.
                    if (nodeList.item(index) instanceof Element)
                    {
                        Element menuElement = (Element)nodeList.item(index);

                        if ("separator".equals(menuElement.getNodeName()))
                        {
                            addSeparator();
                        }
                        else
                        if ("button".equals(menuElement.getNodeName()))
                        {
                            String icon = XMLUtils.getAttributeValue(menuElement, "icon", null);
                            // The tooltip attribute is a resource key resolved by the owning
                            // plugin, unlike the configured buttons above, which use the text as
                            // given.
                            String tipText = plugin.getResourceString(XMLUtils.getAttributeValue(menuElement, "toolTipText", ""));
                            addButton(null, icon, tipText, new ToolButtonActionListener(), menuElement);
                        }
                        else
                        if ("control".equals(menuElement.getNodeName()))
                        {
                            // A control class needs a public no-argument constructor, must be a
                            // JComponent and must implement ToolBarControlInterface; any failure,
                            // including a bad cast, shows the same class-not-found dialog.
                            String className = XMLUtils.getAttributeValue(menuElement, "className", null);
                            if (className != null)
                            {
                                try
                                {
                                    JComponent compnt = (JComponent) Class.forName(className).newInstance();
                                    ((ToolBarControlInterface) compnt).setToolData(frame, menuElement);
                                    add(compnt);
                                }
                                catch (Exception ex)
                                {
                                    JOptionPane.showMessageDialog(frame, "Ошибка! Класс '"+className+"' - не найден", "Сообщение", JOptionPane.ERROR_MESSAGE);
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {ex.printStackTrace(); }
        }

        // The glue takes the spare width, pushing the clock, quit button and memory panel to the
        // right end.
        addGlue();
        addWatch();
        addSeparator();
        addSeparator();
        addButton("quit", "/img/quit.gif", "Выход", new ToolButtonActionListener(), null);

        mempanel.setMinimumSize(new Dimension(50, 24));
        mempanel.setPreferredSize(new Dimension(200, 24));
        mempanel.setMaximumSize(new Dimension(250, 24));
        mempanel.setVisible(false);
        add(mempanel);

        // One-shot shortcut: the action removes its own binding and action, so after the first
        // Alt+; the panel stays visible and further presses do nothing.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_SEMICOLON, KeyEvent.ALT_DOWN_MASK), "show_mempanel");
        getActionMap().put("show_mempanel", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(KeyStroke.getKeyStroke(KeyEvent.VK_SEMICOLON, KeyEvent.ALT_DOWN_MASK));
                getActionMap().remove("show_mempanel");
                mempanel.setVisible(true);
                mempanel.start();
            }
        });
}

    /**
     * Refills the list from DBInfoManager and selects the entry whose server key matches the
     * active database, using getInfo so the selected object is the instance held by the manager.
     */
    public void rebuildComboBox()
    {
        comboBox.removeAllItems();

        List<DBInfo> infos = DBInfoManager.getManager().geInfoLists();
        for(int i=0; i < infos.size(); i++)
            comboBox.addItem(infos.get(i));

        DBInfo dbInfo = null;
        dbInfo = DBInfoManager.getManager().getActiveDBInfo();
        // With no active database the selection stays on whatever the model picked while items
        // were added, normally the first one.
        if (dbInfo != null)
            comboBox.setSelectedItem(DBInfoManager.getManager().getInfo(dbInfo.getDbServerKey()));

        // From here on, user selections reach comboBox_itemStateChanged.
        handleItemEvents = true;

        comboBox.setMinimumSize(new Dimension(10, 24));
        comboBox.setPreferredSize(new Dimension(150, 24));
        comboBox.setMaximumSize(new Dimension(200, 24));
        comboBox.repaint();
    }

    /**
     * Each selection change fires a DESELECTED and a SELECTED event; only SELECTED runs auth, so
     * one switch triggers a single authentication for the newly chosen DBInfo.
     */
    void comboBox_itemStateChanged(ItemEvent e)
    {
        if (!handleItemEvents) return;

        DBInfo dbInfo = null;
        ShellFrame shellFrame = ShellFrame.getFrame();

        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            dbInfo = (DBInfo) comboBox.getSelectedItem();
            shellFrame.auth(dbInfo);
        }
    }

    private void addGlue()
    {
        this.add(Box.createGlue(), null);
    }

    /**
     * Shortcut for buttons whose clicks go to the selected tab.
     */
    private void addButton(String name, String icon, String tipText, Node toolButton)
    {
        addButton(name, icon, tipText, contractActionListener, toolButton);
    }

    /**
     * The stored node is keyed by the button's action command, the same key
     * ToolButtonActionListener reads back with getObject.
     */
    private void addButton(String name, String icon, String tipText, ActionListener actionListener, Node toolButton)
    {
        ToolBarButton button = new ToolBarButton(name, icon, tipText);
        button.addActionListener(actionListener);
        button.addMouseListener(mouseAdapter);
        add(button);

        if(toolButton != null)
            ClientSetup.getInstance().putObject(button.getActionCommand(), toolButton);
    }

    /**
     * Turns on rollover and sizes each icon button to its icon plus 4 pixels per dimension, e.g. a
     * 16x16 icon gives a 20x20 button; buttons without icons keep their size.
     */
    public static void setMinimumButtonSize(JToolBar jtoolbar)
    {
        jtoolbar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        for(int i = 0; i < jtoolbar.getComponentCount(); i++)
        {
            Component component = jtoolbar.getComponentAtIndex(i);
            if(component instanceof AbstractButton)
            {
                AbstractButton abstractbutton = (AbstractButton)component;
                if(abstractbutton.getIcon() != null)
                {

                    abstractbutton.setFocusable(false);

                    int iconWidth = abstractbutton.getIcon().getIconWidth();
                    int iconHeight = abstractbutton.getIcon().getIconHeight();
                    abstractbutton.setMinimumSize(new Dimension(iconWidth + 4, iconHeight + 4));
                    abstractbutton.setPreferredSize(new Dimension(iconWidth + 4, iconHeight + 4));
                }
            }
        }
    }

    /**
     * Handles quit and disconnect directly; any other command is treated as a key into ClientSetup
     * for the node of a configured button.
     */
    class ToolButtonActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            String key = e.getActionCommand();
            if (key == null) return;

            if ("quit".equals(key))
            {
                // User settings are saved before the shell closes.
                ClientSetup.getInstance().saveUserConfig();
                ShellFrame.close();
            }
            else
            if ("disconnect".equals(key))
            {
                // After confirmation all tabs are closed, the connection for the selected database
                // is dropped and the same database is authenticated again.
                DBInfo info = (DBInfo) comboBox.getSelectedItem();
                if (JOptionPane.showConfirmDialog(null, "Текущее соединение " + " с сервером " + info.getDbServerTitle() + " под пользователем " + info.getDbServerLogin() + " будет сброшенно. " + "Продолжить? ", "Сообщение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    ContractTabbedPane pane = ShellFrame.getFrame().getTabbedPane();
                    pane.removeAll();
                    DBInfoManager.getManager().disconnect(info);
                    ShellFrame.getFrame().auth(info);
                }
            }
            else
            {
                // A node without a className attribute makes the click do nothing.
                Node toolButton = (Node)ClientSetup.getInstance().getObject(key);
                String className = XMLUtils.getAttributeValue(toolButton, "className", null);
                if (className == null) return;

                try
                {
                    // A fresh BillingAction instance is created on every click and receives the
                    // frame and the command key.
                    BillingAction billingAction = (BillingAction) Class.forName(className).newInstance();
                    billingAction.doAction(frame, key);
                }
                catch (Exception ex)
                {
                    JOptionPane.showMessageDialog(frame, "Ошибка! Класс '" + className + "' - не найден", "Сообщение", JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Forwards the event unchanged to the selected tab's panel; when no tab is selected the click
     * is ignored.
     */
    class ContractActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            BGPanel panel = ShellFrame.getFrame().getTabbedPane().getSelectedTab();
            if(panel != null)
                panel.actionPerformed(e);
        }
    }

    /**
     * Each call replaces the clock label, so the timer from a previous setToolData call is stopped
     * first to keep only one running.
     */
    private void addWatch()
    {
        if (timer != null)
            timer.stop();

        if (dateFormat == null)
            dateFormat = new SimpleDateFormat(watchFormat);

        watch = new JLabel();
        add(watch);

        // The Swing timer fires every 1000 ms and its first firing also comes after one delay, so
        // the label is blank for about a second after creation.
        int delay = 1000;
        ActionListener taskPerformer = new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                watch.setText(TimeUtils.format(new java.util.Date(), watchFormat));
            }
        };
        timer = new Timer(delay, taskPerformer);
        timer.start();

        watch.addMouseListener(new MouseAdapter()
        {
            public void mouseEntered(MouseEvent e)
            {
                // The tooltip is built on each hover: the first line uses the zone named by the
                // user.timezone property when it is non-empty, otherwise the formatter's default
                // zone, and the second line uses the JVM default zone.
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm z Z");
                StringBuilder sb = new StringBuilder();

                if (Utils.notEmptyString(System.getProperty("user.timezone")))
                    df.setTimeZone(TimeZone.getTimeZone(System.getProperty("user.timezone")));

                sb.append("<html>Клиент: ").append(df.format(new java.util.Date()));

                df.setTimeZone(TimeZone.getDefault());

                sb.append("<br>Сервер: ").append(df.format(new java.util.Date()));

                sb.append("</html>");

                watch.setToolTipText(sb.toString());
            }
        });
    }
}
