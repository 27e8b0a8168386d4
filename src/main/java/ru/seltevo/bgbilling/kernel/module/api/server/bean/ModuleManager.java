/*
 * Looks up a module by id in the module table and wraps its server package as a Module holding an
 * InstalledModule. The connection comes from the caller and is never opened or closed here.
 */
package ru.seltevo.bgbilling.kernel.module.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.module.api.common.bean.InstalledModule;
import ru.seltevo.bgbilling.kernel.module.api.common.bean.Module;

/**
 * Reads modules from the module table.
 */
public class ModuleManager {

    private final Connection con;

    public ModuleManager(Connection con) {
        this.con = con;
    }

    /** The module with this id, or null if there is none. */
    public Module get(int id) throws SQLException {
        Module result = null;
        PreparedStatement ps = con.prepareStatement("SELECT package_server FROM module WHERE id=?");
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        // Only the first row is read; when no row matches, the result stays null.
        if (rs.next()) {
            result = new Module(new InstalledModule(rs.getString(1)));
        }
        ps.close();
        return result;
    }
}
