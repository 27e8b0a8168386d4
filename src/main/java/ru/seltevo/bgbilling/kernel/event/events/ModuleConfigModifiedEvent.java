package ru.seltevo.bgbilling.kernel.event.events;

/**
 * The configuration of a module was changed; module id 0 means a change for every module.
 */
public class ModuleConfigModifiedEvent {

    private final int moduleId;

    public ModuleConfigModifiedEvent(int moduleId) {
        this.moduleId = moduleId;
    }

    public int getModuleId() {
        return moduleId;
    }
}
