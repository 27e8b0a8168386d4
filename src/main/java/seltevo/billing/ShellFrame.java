/*
 * Builds and drives the client's main window. main applies the look-and-feel and font settings,
 * then on the Swing event thread creates the frame, runs auth(null) and opens a tab for each
 * contract id argument. auth switches the active server through DBInfoManager, rebuilds the
 * toolbar and menu from that server's XML nodes, and swaps the tab set. Closing the window and the
 * Exit item both go through close, which saves the user config before ending the JVM.
 */
package seltevo.billing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.common.client.LookAndFeelUtils;
import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.admin.UserAuth;
import seltevo.billing.module.common.AboutDialog;
import seltevo.billing.module.common.BGDialog;
import seltevo.billing.module.common.BGFrame;
import seltevo.billing.module.common.BillingAction;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.EditorParameters;
import seltevo.billing.module.common.UniToolBar;
import seltevo.billing.module.common.Updater;
import seltevo.billing.module.contract.ContractEditor;
import seltevo.billing.module.contract.ContractTabbedPane;

/**
 * Main window of the billing client: the server's toolbar (UniToolBar), a menu (the client's own
 * items and the server's menuBar) and the tabs (ContractTabbedPane).
 *
 * Start: java -Dclient.setup=FILE [-Dclient.userconfig=FILE] seltevo.billing.ShellFrame [CID...]
 * asks for a server and login, connects, and opens the contracts given as arguments.
 */
public class ShellFrame extends BGFrame
{
    /**
     * Set once in main on the event thread; until then getFrame returns null and close skips
     * dispose.
     */
    private static ShellFrame frame;

    private final UniToolBar toolBar = new UniToolBar();
    private final ContractTabbedPane tabbedPane = new ContractTabbedPane();

    public static ShellFrame getFrame()
    {
        return frame;
    }

    private ShellFrame()
    {
        setTitle("Биллинг");
        // Closing does nothing by itself; the listener routes it to close, so the user config is
        // saved before exit.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                close();
            }
        });
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        setSize(new Dimension(1000, 700));
        moveWindowToCenterScreen();
    }

    public ContractTabbedPane getTabbedPane()
    {
        return tabbedPane;
    }

    /** Saves the user config and ends the client. */
    public static void close()
    {
        // Saved first, because System.exit below does not return.
        ClientSetup.getInstance().saveUserConfig();
        if (frame != null)
            frame.dispose();
        System.exit(0);
    }

    /**
     * Makes the server active. A server not yet authorized is asked for a login (UserAuth) and
     * connected, until it connects or the user cancels; cancelling with no active server ends
     * the client. The tabs of the server left are kept and those of the new server shown.
     */
    public void auth(DBInfo info)
    {
        DBInfoManager manager = DBInfoManager.getManager();
        // Captured before the loop, which may change the manager's active server, so saveTabs
        // below gets the server that was active on entry.
        DBInfo active = manager.getActiveDBInfo();
        // If the server key is the same and it is already authorized, return at once and leave the
        // toolbar, menu and tabs as they are.
        if (active != null && info != null && active.getDbServerKey().equals(info.getDbServerKey()) && manager.isAutorized(info))
            return;

        // A null info, as at startup, always enters the loop; it ends only once the manager
        // reports info authorized, so a failed connect asks again.
        while (info == null || !manager.isAutorized(info))
        {
            UserAuth dialog = new UserAuth(this, info);
            dialog.showDialog();
            DBInfo chosen = dialog.getDBInfo();
            dialog.dispose();
            if (chosen == null)
            {
                // Cancelling with no active server exits the JVM inside close; otherwise the
                // previous server stays active and only the combo box is rebuilt.
                if (manager.getActiveDBInfo() == null)
                    close();
                toolBar.rebuildComboBox();
                return;
            }
            info = chosen;
            if (manager.connect(info))
            {
                manager.setActiveDBInfo(info);
                manager.flash();
            }
        }

        // The old server's tabs are saved only while it is still authorized.
        if (active != null && manager.isAutorized(active))
            manager.saveTabs(active);
        manager.setActiveDBInfo(info);
        toolBar.setToolData(this, info.getToolBarNode());
        UniToolBar.setMinimumButtonSize(toolBar);
        setJMenuBar(buildMenuBar(info.getMenuBarNode()));
        // A server title S and firm title F give "Биллинг - S - F"; a null firm title drops the
        // last part.
        setTitle("Биллинг - " + info.getDbServerTitle() + (info.getFirmTitle() != null ? " - " + info.getFirmTitle() : ""));
        manager.loadTabs(info);
        getContentPane().validate();
        repaint();
    }

    /** The client's own menu, then the server's menus (menu@title of item@title,className). */
    private JMenuBar buildMenuBar(Node menuBarNode)
    {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("Файл");
        addItem(file, "Открыть договор...", e -> {
            String cid = JOptionPane.showInputDialog(this, "Номер договора:");
            // Cancel gives null; text that is not all digits after trimming is ignored without a
            // message.
            if (cid != null && cid.trim().matches("\\d+"))
                tabbedPane.addTab(new ContractEditor(this, Integer.parseInt(cid.trim())));
        });
        addItem(file, "Настройки", e -> tabbedPane.addTab(new EditorParameters(this, "Настройки")));
        addItem(file, "Обновить модули", e -> JOptionPane.showMessageDialog(this,
                new Updater().updateModules(false) ? "Модули обновлены" : "Нет обновлений"));
        addItem(file, "О программе", e -> new AboutDialog(this, true));
        file.addSeparator();
        addItem(file, "Выход", e -> close());
        bar.add(file);

        if (menuBarNode != null)
        {
            // getElementsByTagName matches menu elements at any depth; each becomes a top-level
            // menu, in document order, after File.
            NodeList menus = ((Element) menuBarNode).getElementsByTagName("menu");
            for (int i = 0; i < menus.getLength(); i++)
            {
                Element menuElement = (Element) menus.item(i);
                JMenu menu = new JMenu(menuElement.getAttribute("title"));
                NodeList items = menuElement.getChildNodes();
                for (int j = 0; j < items.getLength(); j++)
                {
                    // A separator is not an item, so the next check skips it once the line is
                    // added; text and other nodes are skipped too.
                    if ("separator".equals(items.item(j).getNodeName()))
                        menu.addSeparator();
                    if (!"item".equals(items.item(j).getNodeName()))
                        continue;
                    final Element item = (Element) items.item(j);
                    // Each click loads the class named by className, creates it through its
                    // no-argument constructor and calls doAction with this frame and the item's
                    // id; any exception shows the same message.
                    addItem(menu, item.getAttribute("title"), e -> {
                        try
                        {
                            ((BillingAction) Class.forName(item.getAttribute("className")).getDeclaredConstructor().newInstance())
                                    .doAction(this, item.getAttribute("id"));
                        }
                        catch (Exception ex)
                        {
                            JOptionPane.showMessageDialog(this, "Ошибка! Класс '" + item.getAttribute("className") + "' - не найден",
                                    "Сообщение", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
                bar.add(menu);
            }
        }
        return bar;
    }

    private static void addItem(JMenu menu, String title, java.awt.event.ActionListener listener)
    {
        JMenuItem item = new JMenuItem(title);
        item.addActionListener(listener);
        menu.add(item);
    }

    public static void main(final String[] args) throws Exception
    {
        // FO documents refer to barcode images by barcodenew: URLs.
        System.setProperty("java.protocol.handler.pkgs", "seltevo.billing.common.protocol");
        ClientSetup setup = ClientSetup.getInstance();
        String laf = setup.get(LookAndFeelUtils.class.getName() + ".laf", null);
        if (laf != null)
            UIManager.setLookAndFeel(laf);
        // the font size chosen in the settings tab: each step is a point smaller
        int minfont = setup.getInt(LookAndFeelUtils.class.getName() + ".minfont", 0);
        // For example, minfont 2 turns a 12-point font into 10 points; zero or less leaves fonts
        // unchanged.
        if (minfont > 0)
            for (Object key : Collections.list(UIManager.getLookAndFeelDefaults().keys()))
                if (UIManager.get(key) instanceof FontUIResource font)
                    UIManager.put(key, new FontUIResource(font.deriveFont(font.getSize2D() - minfont)));

        // The code runs on the event thread while main waits; a non-numeric argument makes main
        // throw an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            frame = new ShellFrame();
            frame.setVisible(true);
            frame.auth(null);
            // Reached only after auth returns with an active server, since cancelling with none
            // active exits.
            for (String cid : args)
                frame.getTabbedPane().addTab(new ContractEditor(frame, Integer.parseInt(cid)));
        });
    }
}
