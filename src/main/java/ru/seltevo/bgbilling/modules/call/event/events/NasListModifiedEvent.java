package ru.seltevo.bgbilling.modules.call.event.events;

/**
 * The NAS list of a module was changed.
 */
public class NasListModifiedEvent {

    private final int moduleId;

    public NasListModifiedEvent(int moduleId) {
        this.moduleId = moduleId;
    }

    public int getModuleId() {
        return moduleId;
    }
}
