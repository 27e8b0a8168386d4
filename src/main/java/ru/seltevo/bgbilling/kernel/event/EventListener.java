package ru.seltevo.bgbilling.kernel.event;

/**
 * Receives the events of the class it was registered for with
 * {@link EventProcessor#addListener(EventListener, Class)}, and of its subclasses.
 */
public interface EventListener<E> {

    void notify(E e, EventListenerContext ctx);
}
