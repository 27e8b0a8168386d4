package seltevo.billing.server.admin.eventbus.event;

/**
 * Asks the listeners to drop their cached scripts.
 */
public class ScriptFlushEvent extends BillingBusEvent {
}
