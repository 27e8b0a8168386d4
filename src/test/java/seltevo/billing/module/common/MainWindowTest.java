/*
 * Drives the real ShellFrame against a BillingServerStub over HTTP. Before each test, a
 * data.properties file is written, the stub starts on a free port, DBInfoManager connects, and a
 * ShellFrame is built through its private constructor and placed in its static "frame" field.
 * After each test, these steps are undone in reverse. The tests cover contract tab reuse and
 * closing, toolbar commands reaching only the selected tab, and the settings tab's server and
 * user-config writes. The recursive find helper locates widgets by type and predicate.
 */
package seltevo.billing.module.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.LookAndFeelUtils;
import seltevo.billing.ShellFrame;
import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.ContractEditor;
import seltevo.billing.module.contract.ContractTabbedPane;
import seltevo.billing.stub.BillingServerStub;

/**
 * The main window connected to the billing server stand-in: tabs, toolbar, settings tab.
 * Needs a display (skipped when headless; runs under Xvfb).
 */
class MainWindowTest
{
    @TempDir
    Path dir;
    private Path data;
    private BillingServerStub server;
    private ShellFrame frame;

    /** Server-defined toolbar action: remembers its call. */
    public static class Recorder implements BillingAction
    {
        /**
         * The toolbar entry names this class, so the instance is not one the test holds. The
         * static field is how the test reads the frame it was called with.
         */
        static JFrame frame;

        public void doAction(JFrame frame, String command)
        {
            Recorder.frame = frame;
        }
    }

    /** A tab that records the toolbar commands reaching it and closes only when allowed. */
    static class RecordingTab extends BGTabPanel
    {
        /**
         * calls keeps the order of toolbar commands, closable is the answer onClosing gives, and
         * asked counts how often closing was asked.
         */
        final List<String> calls = new ArrayList<String>();
        boolean closable;
        int asked;

        RecordingTab()
        {
            super("recording", "Recording");
        }

        public void newItem() { calls.add("new"); }
        public void editItem() { calls.add("edit"); }
        public void deleteItem() { calls.add("delete"); }
        public void setData() { calls.add("refresh"); }
        public boolean onClosing() { asked++; return closable; }
    }

    @BeforeEach
    void start() throws Exception
    {
        // JUnit still runs @AfterEach after this abort, which is why stop checks for a null frame.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        System.getProperties().putIfAbsent("client.userconfig", dir.resolve("user.properties").toString());
        data = dir.resolve("data.properties");
        // Data for the stub: the admin user, one toolbar button given as icon|title|class, two
        // parameter rows for contract 1 (the contract table expects 2 rows), and one closed-period
        // type with its date.
        Files.write(data, String.join("\n", "user.admin=secret", "toolbar.1=/img/report.gif|Run|" + Recorder.class.getName(),
                "contract.1.param.1=Name|Ivanov|01.02.2024", "contract.1.param.2=Address|Lenina 1|15.03.2024",
                "closed.type.1=Finance", "closed.date.1=31.12.2024").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the stub bind any free port, which getPort then reports for the URL.
        server = new BillingServerStub(0, data.toFile());
        DBInfo info = new DBInfo();
        info.setDbServerKey("w");
        info.setDbServerURL("http://127.0.0.1:" + server.getPort() + "/executer");
        info.setDbServerLogin("admin");
        info.setDbServerPassword("secret");
        assertTrue(DBInfoManager.getManager().connect(info));

        // The constructor is private, so reflection builds the frame. setFrame then publishes it
        // in the static field that the shell is reached through.
        Constructor<ShellFrame> constructor = ShellFrame.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        frame = constructor.newInstance();
        setFrame(frame);
        frame.auth(info);
        frame.pack();
    }

    @AfterEach
    void stop() throws Exception
    {
        // Null only when @BeforeEach was skipped for lack of a display, leaving no frame or server
        // to stop.
        if (frame == null)
            return;
        frame.dispose();
        // Clearing the static frame and the active DB info keeps one test's shell and connection
        // from leaking into the next.
        setFrame(null);
        DBInfoManager.getManager().setActiveDBInfo(null);
        server.stop();
    }

    @Test
    void contractTabOpensOnceAndTabsCloseByTheirButtonUnlessRefused()
    {
        ContractTabbedPane pane = frame.getTabbedPane();
        pane.addTab(new ContractEditor(frame, 1));
        // A second editor for the same contract must not add a tab. The returned panel is the one
        // already open, whose table holds the two parameter rows.
        BGTabPanel contract = pane.addTab(new ContractEditor(frame, 1));
        assertEquals(1, pane.getTabCount());
        assertEquals(2, find(contract, BGTable.class, t -> true).getRowCount());

        RecordingTab tab = new RecordingTab();
        pane.addTab(tab);
        // The refusing tab is at index 1. Both the close icon and closeTab ask onClosing, so after
        // two refusals the count is 2 and the tab is still there.
        clickClose(pane, 1);
        assertEquals(2, pane.getTabCount());
        tab.closeTab();
        assertEquals(2, pane.getTabCount());
        assertEquals(2, tab.asked);
        tab.closable = true;
        // Once allowed, closing index 1 and then the contract at index 0 empties the pane.
        clickClose(pane, 1);
        clickClose(pane, 0);
        assertEquals(0, pane.getTabCount());
    }

    @Test
    void toolbarSendsItemCommandsToSelectedTabAndRunsServerButtons()
    {
        RecordingTab other = new RecordingTab();
        // Gives the first tab an id other than the one its constructor sets, so the two recording
        // tabs are distinct tabs.
        other.setTabId("other");
        RecordingTab tab = new RecordingTab();
        frame.getTabbedPane().addTab(other);
        frame.getTabbedPane().addTab(tab);
        // The four item-command tooltips come first, then the server button titled "Run". Only the
        // last added tab, which is the selected one, may receive the commands, and in this order.
        for (String tip : new String[] { "Новый элемент", "Редактировать", "Удалить элемент", "Обновить", "Run" })
            find(frame, AbstractButton.class, b -> tip.equals(b.getToolTipText())).doClick();
        assertEquals(List.of("new", "edit", "delete", "refresh"), tab.calls);
        assertEquals(List.of(), other.calls);
        assertSame(frame, Recorder.frame);
    }

    @Test
    void settingsTabSetsClosedPeriodOnServerAndSavesLookAndFeelToUserConfig() throws Exception
    {
        ClientSetup setup = ClientSetup.getInstance();
        // Two look-and-feel choices in ClientSetup, so that index 1 of the plain combo box is
        // Nimbus.
        setup.set("look.and.feel.0.title", "Metal");
        setup.set("look.and.feel.0.class", "javax.swing.plaf.metal.MetalLookAndFeel");
        setup.set("look.and.feel.1.title", "Nimbus");
        setup.set("look.and.feel.1.class", "javax.swing.plaf.nimbus.NimbusLookAndFeel");
        BGTabPanel settings = frame.getTabbedPane().addTab(new EditorParameters(frame, "Настройки"));

        BGCalendarButton date = find(settings, BGCalendarButton.class, b -> true);
        // The calendar button starts on the closed date read from the stub's data file.
        assertEquals("31.12.2024", date.getText());
        date.setCalendar(new GregorianCalendar(2025, 0, 31));
        find(settings, AbstractButton.class, b -> " Установить ".equals(b.getText())).doClick();
        // The stub rewrites data.properties, so the new date in the file proves that the set
        // button reached the server.
        assertTrue(Files.readString(data).contains("closed.date.1=31.01.2025"));

        // The exact class check skips BGUComboBox subclasses, so only the look-and-feel combo
        // matches here.
        find(settings, JComboBox.class, c -> c.getClass() == JComboBox.class).setSelectedIndex(1);
        find(settings, BGUComboBox.class, c -> true).setSelectedIndex(2);
        // the "restart the client" message is closed as soon as it shows
        Timer closer = new Timer(100, e -> {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing())
                    window.dispose();
        });
        closer.start();
        find(settings, AbstractButton.class, b -> "Применить".equals(b.getText())).doClick();
        closer.stop();
        // Both settings are stored under keys prefixed with the LookAndFeelUtils class name.
        String prefix = LookAndFeelUtils.class.getName();
        assertEquals("javax.swing.plaf.nimbus.NimbusLookAndFeel", setup.getUserConfig().get(prefix + ".laf", null));
        // Index 2 of the font combo is stored as "2".
        assertEquals("2", setup.getUserConfig().get(prefix + ".minfont", null));
    }

    private static void setFrame(ShellFrame value) throws Exception
    {
        // set(null, …) works because "frame" is a static field of ShellFrame.
        Field field = ShellFrame.class.getDeclaredField("frame");
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Clicks the close icon drawn at the right of the tab. */
    private static void clickClose(ContractTabbedPane pane, int index)
    {
        // The click point is 8 px left of the tab's right edge and 5 px below its top, where the
        // close icon is drawn. dispatchEvent delivers the click synchronously, so the tab count
        // can be checked right after.
        Rectangle tab = pane.getBoundsAt(index);
        pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                tab.x + tab.width - 8, tab.y + 5, 1, false, MouseEvent.BUTTON1));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test)
    {
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c) && test.test((T) c))
                return (T) c;
            T found = c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
