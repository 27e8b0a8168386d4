package seltevo.billing.server.script.bean.event;

import java.sql.Connection;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.server.util.Setup;

import seltevo.billing.common.BGException;

/**
 * Hands script events to the listeners registered for them on the kernel event processor (the
 * event scripts listen there through ScriptEventListener). Errors are logged, never thrown.
 */
public class EventProcessor {

    private static final Logger log = Logger.getLogger(EventProcessor.class);

    private static EventProcessor processor;

    private final Setup setup;
    private final boolean async;

    private EventProcessor(Setup setup, boolean async) {
        this.setup = setup;
        this.async = async;
    }

    /**
     * Creates the shared processor. With async, events given to addEvent are processed on the
     * setup's executor; otherwise at once, in the caller's thread.
     */
    public static void initProcessor(Setup setup, boolean async) {
        processor = new EventProcessor(setup, async);
    }

    public static EventProcessor getProcessor() {
        return processor;
    }

    /** Processes the event now; listeners get con as the context connection. */
    public void processEvent(Connection con, Event event) {
        try {
            ru.seltevo.bgbilling.kernel.event.EventProcessor.getInstance().request(event, new EventListenerContext(con));
        } catch (BGException e) {
            log.error(e.getMessage(), e);
        }
    }

    public void processEvent(Event event) {
        processEvent(null, event);
    }

    public void addEvent(final Event event) {
        if (async) {
            setup.getScheduledExecutorService().execute(() -> processEvent(event));
        } else {
            processEvent(event);
        }
    }
}
