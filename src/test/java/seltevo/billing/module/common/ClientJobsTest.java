/*
 * Drives the client's DBInfoManager and BGTable against a BillingServerStub on a local port. The
 * server is fed from a properties file of users, firm, toolbar, menu, plugins and parameters. Each
 * test gets a fresh server and DBInfo from start. stop clears the active DBInfo and stops the
 * server, so state in the DBInfoManager singleton does not carry into the next test. A third test
 * checks that the ImpatientRunner constructor waits for its action and rethrows its exception.
 */
package seltevo.billing.module.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JScrollPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.ContractPanel;
import seltevo.billing.stub.BillingServerStub;

/** Client jobs against the billing server stand-in: connect/disconnect, table layout kept on the server. */
class ClientJobsTest
{
    /**
     * A fresh temporary directory for each test, holding the user config file and the server's
     * data file.
     */
    @TempDir
    Path dir;
    private BillingServerStub server;
    private DBInfo info;

    @BeforeEach
    void start() throws Exception
    {
        // putIfAbsent leaves an existing value in place, so the path from the first test that runs
        // stays set for the rest of the JVM.
        System.getProperties().putIfAbsent("client.userconfig", dir.resolve("user.properties").toString());
        File data = dir.resolve("data.properties").toFile();
        Files.write(data.toPath(), String.join("\n", "user.admin=secret", "firm.title=Firm",
                "toolbar.1=/img/report.gif|Report|some.Action", "menu.1.title=Service", "menu.1.item.1=Report|some.Action",
                "plugin.1=bonus", "param.color=red").getBytes(StandardCharsets.UTF_8));
        // The URL below takes its port from getPort, not from the 0 passed here.
        server = new BillingServerStub(0, data);
        info = new DBInfo();
        info.setDbServerKey("t");
        info.setDbServerTitle("Test");
        // The login and password must match the user.admin entry in the data file for connect to
        // succeed.
        info.setDbServerURL("http://127.0.0.1:" + server.getPort() + "/executer");
        info.setDbServerLogin("admin");
        info.setDbServerPassword("secret");
    }

    @AfterEach
    void stop()
    {
        DBInfoManager.getManager().setActiveDBInfo(null);
        server.stop();
    }

    @Test
    void connectBringsServerToolbarMenuPluginsAndDisconnectDrops()
    {
        DBInfoManager manager = DBInfoManager.getManager();
        // connect logs in and loads the toolbar, menu, plugin set and parameters into info.
        // param.color comes back in ClientSetup as dbinfo.color.
        assertTrue(manager.connect(info));
        assertTrue(manager.isAutorized(info));
        Element button = (Element) ((Element) info.getToolBarNode()).getElementsByTagName("button").item(0);
        assertEquals("some.Action", button.getAttribute("className"));
        assertEquals("Service", ((Element) ((Element) info.getMenuBarNode()).getElementsByTagName("menu").item(0)).getAttribute("title"));
        assertEquals(Set.of("bonus"), info.getServerPluginSet());
        assertEquals("admin", info.getUser());
        assertEquals("red", ClientSetup.getInstance().get("dbinfo.color", null));

        // Made active first, so the test can see disconnect clear the active DBInfo as well as the
        // login.
        manager.setActiveDBInfo(info);
        manager.disconnect(info);
        assertFalse(manager.isAutorized(info));
        assertNull(manager.getActiveDBInfo());
    }

    @Test
    void tableLayoutIsStoredOnServerAndRestored() throws Exception
    {
        // BGTable saves and loads its layout through the active DBInfo, so one is set before the
        // table is built.
        DBInfoManager.getManager().setActiveDBInfo(info);
        BGTable first = table();
        // Moving column 2 to the front and shrinking column 3 to zero width gives the table both a
        // new position and a hidden column to save.
        first.getColumnModel().moveColumn(2, 0);
        first.getColumnModel().getColumn(3).setMaxWidth(0);
        first.getColumnModel().getColumn(3).setMinWidth(0);
        first.getColumnModel().getColumn(3).setPreferredWidth(0);
        first.getColumnModel().getColumn(3).setWidth(0);
        // saveColumnProperties is private, so it is called by reflection.
        Method save = BGTable.class.getDeclaredMethod("saveColumnProperties");
        save.setAccessible(true);
        save.invoke(first);

        // Clearing the three static caches forces the second table to read its layout back from
        // the server instead of from memory.
        for (String cache : new String[] { "tableWidths", "tablePositions", "tableVisibility" })
        {
            Field field = BGTable.class.getDeclaredField(cache);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        BGTable second = table();
        // The moved column, model index 2, is first again, and column 3 is still hidden with a max
        // width of 0.
        assertEquals(2, second.getColumnModel().getColumn(0).getModelIndex());
        assertEquals(0, second.getColumnModel().getColumn(3).getMaxWidth());
    }

    @Test
    void impatientRunnerWaitsForTheActionAndRethrowsItsError()
    {
        // The action sleeps 200 ms and then throws. The constructor hands that same exception
        // back, which shows it waited for the action.
        assertThrows(IllegalStateException.class, () -> new ImpatientRunner(() -> { Thread.sleep(200); throw new IllegalStateException(); }, 10000));
    }

    /**
     * Builds a table from the parameters table in the contract module's XML and its resource
     * bundle. The JScrollPane gives the table a parent viewport and header, as it has inside the
     * client.
     */
    private BGTable table()
    {
        BGTable table = new BGTable();
        new JScrollPane(table);
        table.setHeader(ResourceBundle.getBundle("seltevo.billing.module.contract.setup"),
                (Element) ru.seltevo.common.XMLUtils.selectElement(ClientUtils.getModuleDoc(ContractPanel.class), "//table[@id='parameters']"), "parameters");
        table.init(null, "contract", 0);
        return table;
    }
}
