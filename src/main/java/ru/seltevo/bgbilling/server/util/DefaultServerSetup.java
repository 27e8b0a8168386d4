package ru.seltevo.bgbilling.server.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import ru.seltevo.bgbilling.common.DefaultSetup;

/**
 * Settings plus the database pools: master (db.url), optional read-only slave (db.slave.url) and
 * optional "trash" database (db.trash.url) for the tables whose names match db.trash.tables.
 * The constructors only read settings; the pools are built by {@link #initConnectionPool()}.
 * A connection is returned to its pool by close(), see ServerUtils.closeConnection.
 */
public class DefaultServerSetup extends DefaultSetup {

    private static final Logger log = Logger.getLogger(DefaultServerSetup.class);

    private HikariDataSource masterPool;
    private HikariDataSource slavePool;
    private HikariDataSource trashPool;
    private String trashTables;
    private String createTableOptions;
    /** Periodic tables already known to exist. */
    private final Set<String> existTables = ConcurrentHashMap.newKeySet();
    /** With db.trace=1: borrowed connections and where they were taken. */
    private boolean trace;
    private final Map<Connection, Throwable> borrowers = new ConcurrentHashMap<Connection, Throwable>();

    public DefaultServerSetup(String bundleName) {
        super(bundleName);
    }

    public DefaultServerSetup() {
    }

    public DefaultServerSetup(String data, String delim) {
        super(data, delim);
    }

    public DefaultServerSetup(Map<String, String> data) {
        super(data);
    }

    /**
     * Builds the master pool from db.url/db.user/db.pswd, the slave pool when db.slave.url is
     * set, then the trash pool and the CREATE TABLE options.
     */
    protected void initConnectionPool() {
        trace = getInt("db.trace", 0) == 1;
        String user = get("db.user", null);
        String pswd = get("db.pswd", null);
        masterPool = newPool(get("db.url", null), user, pswd);
        String slaveUrl = get("db.slave.url", null);
        if (slaveUrl != null && slaveUrl.length() > 0) {
            slavePool = newPool(slaveUrl, get("db.slave.user", user), get("db.slave.pswd", pswd));
        }
        initTrashPoolsAndCreateTableOptions();
    }

    /**
     * Re-reads db.trash.* (rebuilding the trash pool when its url changed) and
     * db.create.table.options. The cache of existing periodic tables is dropped.
     */
    protected void initTrashPoolsAndCreateTableOptions() {
        createTableOptions = get("db.create.table.options", null);
        trashTables = get("db.trash.tables", null);
        String url = get("db.trash.url", null);
        HikariDataSource old = trashPool;
        if (url == null || url.length() == 0 || trashTables == null) {
            trashPool = null;
        } else if (old == null || !url.equals(old.getJdbcUrl())) {
            trashPool = newPool(url, get("db.trash.user", get("db.user", null)), get("db.trash.pswd", get("db.pswd", null)));
        }
        if (old != null && old != trashPool) {
            old.close();
        }
        existTables.clear();
    }

    private HikariDataSource newPool(String url, String user, String pswd) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(url);
        config.setUsername(user);
        config.setPassword(pswd);
        config.setMaximumPoolSize(getInt("db.pool.size", 10));
        // connections are opened as they are needed and closed again when idle
        config.setMinimumIdle(0);
        return new HikariDataSource(config);
    }

    /** Master connection, or null (logged) when none can be had. */
    public Connection getDBConnectionFromPool() {
        return borrow(masterPool);
    }

    /** Slave connection, or a master one when no slave is configured. */
    public Connection getDBSlaveConnectionFromPool() {
        return borrow(slavePool != null ? slavePool : masterPool);
    }

    /** Slave connection, or the given master connection itself when no slave is configured. */
    public Connection getDBSlaveConnectionFromPool(Connection master) {
        return slavePool != null ? borrow(slavePool) : master;
    }

    /** Trash database connection when the table matches db.trash.tables, else a master one. */
    public Connection getDBTrashOrMasterConnectionFromPool(String table) {
        return borrow(trashPool != null && table.matches(trashTables) ? trashPool : masterPool);
    }

    private Connection borrow(HikariDataSource pool) {
        try {
            Connection con = pool.getConnection();
            if (!trace) {
                return con;
            }
            Connection proxy = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                    (p, method, args) -> {
                        if (method.getName().equals("close")) {
                            borrowers.remove(p);
                        }
                        try {
                            return method.invoke(con, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
            borrowers.put(proxy, new Throwable(Thread.currentThread().getName() + " at " + new Date()));
            return proxy;
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Creates the periodic table with the given CREATE text (plus db.create.table.options) unless
     * it is known or found to exist. Errors are logged.
     */
    public synchronized void checkAndCreatePeriodicTableName(Connection con, String table, String createSql) {
        if (existTables.contains(table)) {
            return;
        }
        try {
            if (!ServerUtils.tableExists(con, table)) {
                Statement st = con.createStatement();
                st.executeUpdate(createTableOptions == null ? createSql : createSql + " " + createTableOptions);
                st.close();
            }
            existTables.add(table);
        } catch (SQLException e) {
            log.error(e.getMessage() + " [" + createSql + "]", e);
        }
    }

    /** Share of the master connections in use, 0..1. */
    public double getMasterPoolLoad() {
        return (double) masterPool.getHikariPoolMXBean().getActiveConnections() / masterPool.getMaximumPoolSize();
    }

    public String getPoolStatus() {
        StringBuilder sb = new StringBuilder();
        poolStatus(sb, "Master", masterPool);
        poolStatus(sb, "Slave", slavePool);
        poolStatus(sb, "Trash", trashPool);
        return sb.toString();
    }

    private static void poolStatus(StringBuilder sb, String title, HikariDataSource pool) {
        if (pool == null) {
            return;
        }
        HikariPoolMXBean bean = pool.getHikariPoolMXBean();
        sb.append(title).append(" pool: active ").append(bean.getActiveConnections())
            .append(", idle ").append(bean.getIdleConnections())
            .append(", total ").append(bean.getTotalConnections())
            .append(" of ").append(pool.getMaximumPoolSize())
            .append(", waiting ").append(bean.getThreadsAwaitingConnection()).append("\n");
    }

    /** Stack traces of the code holding connections now; needs db.trace=1. */
    public String getPoolStackTrace() {
        if (!trace) {
            return "Connection trace is off, set db.trace=1";
        }
        StringBuilder sb = new StringBuilder("Borrowed connections: ").append(borrowers.size()).append("\n");
        for (Throwable t : borrowers.values()) {
            sb.append(t.getMessage()).append("\n");
            for (StackTraceElement e : t.getStackTrace()) {
                sb.append("\tat ").append(e).append("\n");
            }
        }
        return sb.toString();
    }
}
