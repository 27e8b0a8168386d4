package seltevo.billing.server.admin.eventbus;

import java.util.List;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;

/**
 * Receives the events delivered by the {@link BillingEventBus}, a batch at a time.
 */
public interface BillingEventBusListener {

    void eventOccured(List<BillingBusEvent> eventList);
}
