package seltevo.billing.server.admin.eventbus.event;

/**
 * Base of the events carried by the billing event bus; listeners tell them apart by class.
 */
public abstract class BillingBusEvent {
}
