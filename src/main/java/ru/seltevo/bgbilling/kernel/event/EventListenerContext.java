package ru.seltevo.bgbilling.kernel.event;

import java.sql.Connection;

/**
 * What a listener gets along with the event: the database connection of the code that raised it,
 * or null when it gave none.
 */
public class EventListenerContext {

    private final Connection connection;

    public EventListenerContext(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
