/*
 * Runs DefaultServerSetup against a live database. The first test checks which pool each getter
 * draws from, with and without separate slave and trash URLs, by comparing the URLs the
 * connections report. The second checks that a periodic table is created once with the configured
 * table options, then found again rather than recreated. The assertions expect the default master
 * to be on 127.0.0.1.
 */
package ru.seltevo.bgbilling.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DefaultServerSetupTest {

    /**
     * The host name differs from the master's, so a connection's URL shows which pool it came
     * from.
     */
    private static final String SLAVE_URL = "jdbc:mariadb://localhost:3306/billing";
    /**
     * The host matches the master, so the trash pool is told apart by its connectTimeout
     * parameter.
     */
    private static final String TRASH_URL = "jdbc:mariadb://127.0.0.1:3306/billing?connectTimeout=5000";

    private static String url(Connection con) throws Exception {
        return con.getMetaData().getURL();
    }

    @Test
    void poolGetters() throws Exception {
        DefaultServerSetup setup = new DefaultServerSetup("radius");
        // With db.trace set, the pool's stack trace report names the borrowing method while
        // connections are out.
        setup.set("db.trace", "1");
        setup.initConnectionPool();
        Connection master = setup.getDBConnectionFromPool();
        assertSame(master, setup.getDBSlaveConnectionFromPool(master));   // no slave: the master itself
        Connection other = setup.getDBSlaveConnectionFromPool();          // no slave: from the master pool
        assertNotSame(master, other);
        assertEquals(url(master), url(other));
        assertEquals(0.2, setup.getMasterPoolLoad(), 1e-9);               // 2 of db.pool.size=10
        assertTrue(setup.getPoolStackTrace().contains("poolGetters"));
        // master is passed twice because the slave getter returned it; afterwards the report must
        // start with zero borrowed connections.
        ServerUtils.closeConnection(master, master, other);
        assertTrue(setup.getPoolStackTrace().startsWith("Borrowed connections: 0"));

        DefaultServerSetup split = new DefaultServerSetup("radius");
        split.set("db.slave.url", SLAVE_URL);
        split.set("db.trash.url", TRASH_URL);
        // Table names matching this pattern go to the trash pool; session_detail_1_202401 does not
        // match and gets a master connection.
        split.set("db.trash.tables", "log_server_.*");
        split.initConnectionPool();
        try (Connection con = split.getDBConnectionFromPool();
             Connection slave = split.getDBSlaveConnectionFromPool(con);
             Connection trash = split.getDBTrashOrMasterConnectionFromPool("log_server_1_202401");
             Connection notTrash = split.getDBTrashOrMasterConnectionFromPool("session_detail_1_202401")) {
            assertTrue(url(slave).startsWith("jdbc:mariadb://localhost/"), url(slave));
            assertTrue(url(trash).contains("connectTimeout=5000"), url(trash));
            assertEquals(url(con), url(notTrash));
            assertTrue(url(con).startsWith("jdbc:mariadb://127.0.0.1/"), url(con));
        }
    }

    @Test
    void periodicTableCreatedOnceThenFound() throws Exception {
        DefaultServerSetup setup = new DefaultServerSetup("radius");
        setup.set("db.create.table.options", "COMMENT='periodic'");
        setup.initConnectionPool();
        // Combines base name, module id and the year and month of the date: Date(0) falls in
        // January 1970 here, giving test_periodic_7_197001.
        String table = ServerUtils.getModuleMonthTableName("test_periodic", new Date(0), 7);
        assertEquals("test_periodic_7_197001", table);
        try (Connection con = setup.getDBConnectionFromPool(); Statement st = con.createStatement()) {
            st.executeUpdate("DROP TABLE IF EXISTS " + table + ", " + table + "_b");
            try {
                // The comment read back below shows the configured table options were applied to
                // the CREATE text.
                setup.checkAndCreatePeriodicTableName(con, table, "CREATE TABLE " + table + " (id int)");
                PreparedStatement ps = con.prepareStatement(
                    "SELECT table_comment FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name=?");
                ps.setString(1, table);
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals("periodic", rs.getString(1));
                // known (cached), then found in the database after the cache is dropped: the text is not run
                setup.checkAndCreatePeriodicTableName(con, table, "CREATE TABLE " + table + "_b (id int)");
                setup.initTrashPoolsAndCreateTableOptions();
                setup.checkAndCreatePeriodicTableName(con, table, "CREATE TABLE " + table + "_b (id int)");
                // No _b table means that neither the cached lookup nor the database lookup ran the
                // text.
                assertFalse(ServerUtils.tableExists(con, table + "_b"));
            } finally {
                // Drops both names again so that a rerun starts without them.
                st.executeUpdate("DROP TABLE IF EXISTS " + table + ", " + table + "_b");
            }
        }
    }
}
