/*
 * Extends the shared Setup configuration with RADIUS processor data: construction opens the
 * database pool and loads the settings of the module whose id comes from processor.mid, and
 * reloadConfig rebuilds them later. It also carries a limit checker and a module name that other
 * code sets and reads.
 */
package seltevo.billing.server.radius;

import seltevo.billing.server.processor.LC_LimitChecker;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class RadiusSetup extends Setup {

    private static final Logger log = Logger.getLogger(RadiusSetup.class);
    private LC_LimitChecker limitChecker;
    private String _module;
    private int _mid = -1;

    public static RadiusSetup getRadiusSetup() {
        // Casts the inherited static instance, so it fails with ClassCastException if that
        // instance is another Setup subtype.
        return (RadiusSetup) instance;
    }

    public RadiusSetup(String name) {
        super(name);
        init();
    }

    public int getModuleId() {
        return _mid;
    }

    public void setModule(String m) {
        _module = m;
    }

    public String getModule() {
        return _module;
    }

    public void setLimitChecker(LC_LimitChecker lc) {
        limitChecker = lc;
    }

    public LC_LimitChecker getLimitChecker() {
        return limitChecker;
    }

    private void init() {
        String url = get("db.url", null);
        // Without db.url no pool is created and the module id stays -1.
        if (url == null || url.length() == 0) {
            return;
        }
        super.initConnectionPool();
        Connection con = null;
        try {
            con = getDBConnectionFromPool();
            _mid = getInt("processor.mid", -1);
            // A negative or absent processor.mid ends the process with status 1.
            if (_mid < 0) {
                System.out.println("ERROR: No processor.mid defined!");
                System.exit(1);
            } else {
                loadModuleSetup(con, getModuleId(),data);
            }
            ServerUtils.closeConnection(con);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

    }

    public void reloadConfig() {
        Connection con = null;
        try {
            con = getDBConnectionFromPool();
            loadBundle(name);
            Map<String, String> data = new HashMap<String, String>();
            // Settings of module 0 load before this module's own, into a fresh map that then
            // replaces the current data; listeners then receive a reload ActionEvent.
            loadModuleSetup(con, 0, data);
            loadModuleSetup(con, getModuleId(), data);
            updateData(data);
            initTrashPoolsAndCreateTableOptions();
            throwActionEvent(new ActionEvent(this, 0, "reload"));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    public static Setup getSetup() {
        return getRadiusSetup();
    }

}
