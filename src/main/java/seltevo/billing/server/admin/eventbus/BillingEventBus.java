package seltevo.billing.server.admin.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;

/**
 * In-process billing event bus: a batch of events fired on it goes, in the caller's thread, to
 * every listener registered on it.
 */
public class BillingEventBus {

    private static final BillingEventBus instance = new BillingEventBus();

    private final List<BillingEventBusListener> listeners = new CopyOnWriteArrayList<BillingEventBusListener>();

    public static BillingEventBus getInstance() {
        return instance;
    }

    public void addListener(BillingEventBusListener listener) {
        listeners.add(listener);
    }

    public void fireEvents(List<BillingBusEvent> eventList) {
        for (BillingEventBusListener listener : listeners) {
            listener.eventOccured(eventList);
        }
    }
}
