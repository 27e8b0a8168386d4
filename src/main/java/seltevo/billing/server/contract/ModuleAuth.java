package seltevo.billing.server.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import seltevo.billing.server.ModuleUser;

/**
 * The web login of the contracts themselves (module 0): the login is the contract title, the
 * password the contract's password. A contract without a password has no web login.
 */
public class ModuleAuth extends seltevo.billing.server.ModuleAuth {

    @Override
    public ModuleUser findModuleUserByLogin(String login, int mid, int authMode, Connection con) throws Exception {
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title, pswd FROM contract WHERE title=? AND pswd IS NOT NULL")) {
            ps.setString(1, login);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? new ModuleUser(rs.getInt(1), rs.getString(2), rs.getString(3)) : null;
        }
    }
}
