package ru.seltevo.bgbilling.kernel.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import seltevo.billing.common.BGException;

/**
 * In-process event dispatcher. Listeners subscribe by event class; an event is handed, in the
 * caller's thread, to the listeners of its class and of each of its superclasses.
 */
public class EventProcessor {

    private static final EventProcessor instance = new EventProcessor();

    private final Map<Class<?>, List<EventListener<?>>> listeners = new ConcurrentHashMap<Class<?>, List<EventListener<?>>>();

    public static EventProcessor getInstance() {
        return instance;
    }

    public <E> void addListener(EventListener<E> listener, Class<E> eventClass) {
        listeners.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<EventListener<?>>()).add(listener);
    }

    /** Dispatches the event without a database connection. */
    public void request(Object event) throws BGException {
        request(event, new EventListenerContext(null));
    }

    /**
     * Dispatches the event to the listeners of its class, then of its superclasses. A listener
     * that throws stops the dispatch; its exception comes back as a BGException.
     */
    @SuppressWarnings("unchecked")
    public void request(Object event, EventListenerContext ctx) throws BGException {
        for (Class<?> c = event.getClass(); c != null; c = c.getSuperclass()) {
            List<EventListener<?>> list = listeners.get(c);
            if (list == null) {
                continue;
            }
            for (EventListener<?> listener : list) {
                try {
                    ((EventListener<Object>) listener).notify(event, ctx);
                } catch (RuntimeException e) {
                    throw new BGException(e);
                }
            }
        }
    }
}
