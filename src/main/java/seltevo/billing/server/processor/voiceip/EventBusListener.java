/*
 * Reuses the processor package's EventBusListener unchanged under the voiceip package.
 */
package seltevo.billing.server.processor.voiceip;

public class EventBusListener
        extends seltevo.billing.server.processor.EventBusListener
{
}
