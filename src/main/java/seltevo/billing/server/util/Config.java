package seltevo.billing.server.util;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * A settings object of module mid, built once and cached by Setup.getConfig(mid, class) through
 * a constructor with these parameters.
 */
public abstract class Config
{
    protected final int mid;
    protected final ModuleSetup moduleSetup;
    protected final Setup serverSetup;

    protected Config(int mid, ModuleSetup moduleSetup, Setup serverSetup)
    {
        this.mid = mid;
        this.moduleSetup = moduleSetup;
        this.serverSetup = serverSetup;
    }
}
