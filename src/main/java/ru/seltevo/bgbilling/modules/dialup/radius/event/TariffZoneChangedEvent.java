/*
 * Carries the notice that a dial-up session entered a tariff zone naming an event. The module id,
 * the session's NAS connection and the event name are fixed at construction and can only be read
 * afterwards.
 */
package ru.seltevo.bgbilling.modules.dialup.radius.event;

import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;

/**
 * A session entered a tariff zone that names an event.
 */
public class TariffZoneChangedEvent {

    private final int moduleId;
    private final DialUpNasConnection connection;
    private final String eventName;

    public TariffZoneChangedEvent(int moduleId, DialUpNasConnection connection, String eventName) {
        this.moduleId = moduleId;
        this.connection = connection;
        this.eventName = eventName;
    }

    public int getModuleId() {
        return moduleId;
    }

    public DialUpNasConnection getConnection() {
        return connection;
    }

    public String getEventName() {
        return eventName;
    }
}
