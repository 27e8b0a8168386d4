package seltevo.billing.server;

import java.sql.Connection;

/**
 * Finds the web login of a module; each module has one in its server package, named ModuleAuth.
 */
public abstract class ModuleAuth {

    /** The login's user for module mid in the given auth mode (web.auth.modes), or null. */
    public abstract ModuleUser findModuleUserByLogin(String login, int mid, int authMode, Connection con) throws Exception;
}
