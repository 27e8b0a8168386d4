package ru.seltevo.bgbilling.server.util;

import java.util.Map;

import ru.seltevo.bgbilling.common.DefaultSetup;

/**
 * Settings of one module, as read by {@link Setup#getModuleSetup(int)}.
 */
public class ModuleSetup extends DefaultSetup {

    public ModuleSetup(Map<String, String> data) {
        super(data);
    }
}
