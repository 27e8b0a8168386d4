/*
 * Checks that the radius server settings put rows from the module_config table over the values of
 * a properties bundle, keep config objects per module, and rebuild them on reload after telling
 * listeners. The test creates the schema through a pooled connection and writes rows with put. It
 * reads them through RadiusSetup, then changes rows and calls reloadConfig. A finally block
 * deletes only the rows the test wrote, so other rows in the shared database stay. createSchema
 * and recording are public static helpers that other tests can reuse.
 */
package ru.seltevo.bgbilling.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.util.Config;

public class SetupTest {

    /**
     * Config subclass that reads test.key from the module settings when it is built, so each
     * instance shows the value that was current when getConfig created it.
     */
    private static class Conf extends Config {
        final String value;

        private Conf(int mid, ModuleSetup moduleSetup, Setup serverSetup) {
            super(mid, moduleSetup, serverSetup);
            value = moduleSetup.get("test.key", null);
        }
    }

    /** Runs schema.sql on the database of the shipped radius.properties. */
    public static void createSchema(Connection con) throws Exception {
        try (InputStream in = SetupTest.class.getResourceAsStream("/schema.sql"); Statement st = con.createStatement()) {
            // The file is split on every semicolon, so schema.sql must not hold a semicolon inside
            // a single statement.
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                // Line comments are removed only for this emptiness check. A chunk holding nothing
                // but comments and whitespace, such as the text after the last semicolon, is
                // skipped, while the executed text keeps its comments.
                if (sql.replaceAll("--.*", "").trim().length() > 0) {
                    st.execute(sql);
                }
            }
        }
    }

    /** The connection, with every statement it makes added to the list. */
    public static Connection recording(Connection con, List<Statement> statements) {
        // Every call is passed to the wrapped connection, and any returned Statement, prepared
        // ones included, is appended so that a test can inspect or close it later.
        return (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
            (proxy, method, args) -> {
                Object result = method.invoke(con, args);
                if (result instanceof Statement) {
                    statements.add((Statement)result);
                }
                return result;
            });
    }

    private static void put(Connection con, int mid, String key, String value) throws Exception {
        // REPLACE lets the same mid and key be written twice, as happens when auth.port changes
        // from 2814 to 3814 below.
        try (PreparedStatement ps = con.prepareStatement("REPLACE INTO module_config (mid, `key`, value) VALUES (?, ?, ?)")) {
            ps.setInt(1, mid);
            ps.setString(2, key);
            ps.setString(3, value);
            ps.executeUpdate();
        }
    }

    @Test
    void bundleThenModuleSettingsThenReload() throws Exception {
        // Used only for its pool. Rows written through this connection must reach the same
        // database that RadiusSetup reads.
        DefaultServerSetup db = new DefaultServerSetup("radius");
        db.initConnectionPool();
        try (Connection con = db.getDBConnectionFromPool()) {
            createSchema(con);
            try {
                put(con, 1, "auth.port", "2814");
                put(con, 1, "test.key", "one");
                RadiusSetup setup = new RadiusSetup("radius");
                assertEquals(2814, setup.getInt("auth.port", 0));  // module 1 over the bundle
                assertEquals(1815, setup.getInt("acct.port", 0));  // bundle
                // getConfig builds Conf from module 1's settings. The assertSame on the next call
                // shows that the instance is kept per module id and class until a reload.
                Conf conf = setup.getConfig(1, Conf.class);
                assertEquals("one", conf.value);
                assertSame(conf, setup.getConfig(1, Conf.class));

                put(con, 1, "auth.port", "3814");
                put(con, 0, "test.key", "zero");                   // module 0 is read before module 1
                put(con, 0, "test.zero", "zero");
                List<Integer> seen = new ArrayList<Integer>();
                // The listener reads auth.port when the reload event fires, so recording 3814
                // shows the new values are already in place when listeners run.
                setup.addActionListener(e -> {
                    if ("reload".equals(e.getActionCommand())) {
                        seen.add(setup.getInt("auth.port", 0));
                    }
                });
                setup.reloadConfig();
                assertEquals(List.of(3814), seen);
                // test.key stays "one", because module 1 wins over module 0 even though module 0
                // is read first. test.zero is set only on module 0, so it shows through.
                assertEquals("one", setup.get("test.key", null));
                assertEquals("zero", setup.get("test.zero", null));
                Conf reloaded = setup.getConfig(1, Conf.class);
                // A reload drops the cached Conf, so the next getConfig builds a fresh one.
                assertNotSame(conf, reloaded);
                // getModuleSetup(0) still gives module 0's own value, not merged with module 1.
                assertEquals("zero", setup.getModuleSetup(0).get("test.key", null));
            } finally {
                // Runs even when an assertion fails and deletes just the three keys of modules 0
                // and 1, so a later run starts again from the bundle values.
                try (Statement st = con.createStatement()) {
                    st.executeUpdate("DELETE FROM module_config WHERE mid IN (0, 1) AND `key` IN ('auth.port', 'test.key', 'test.zero')");
                }
            }
        }
    }
}
