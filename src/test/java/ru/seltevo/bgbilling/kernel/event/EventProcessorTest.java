/*
 * Checks that the processor from getInstance hands an event to every listener registered for the
 * event's own class and for its superclasses, with the most specific listener called first.
 */
package ru.seltevo.bgbilling.kernel.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventProcessorTest {

    static class BaseEvent {
    }

    static class SubEvent extends BaseEvent {
    }

    @Test
    void deliversToListenersOfEventClassAndSuperclasses() throws Exception {
        List<String> got = new ArrayList<String>();
        EventProcessor ep = EventProcessor.getInstance();
        ep.addListener((e, ctx) -> got.add("base:" + e.getClass().getSimpleName()), BaseEvent.class);
        ep.addListener((e, ctx) -> got.add("sub:" + e.getClass().getSimpleName()), SubEvent.class);

        ep.request(new SubEvent());
        ep.request(new BaseEvent());

        // A SubEvent reaches both listeners, its own class's first; a BaseEvent reaches only the
        // base listener, since delivery goes up the class hierarchy, never down.
        assertEquals(List.of("sub:SubEvent", "base:SubEvent", "base:BaseEvent"), got);
    }
}
