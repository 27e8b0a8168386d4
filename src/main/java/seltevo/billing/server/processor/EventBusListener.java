/*
 * Flushes the script machine manager's cache once for every ScriptFlushEvent in a batch of billing
 * bus events; events of any other type are ignored.
 */
package seltevo.billing.server.processor;

import seltevo.billing.server.admin.eventbus.BillingEventBusListener;
import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;
import seltevo.billing.server.admin.eventbus.event.ScriptFlushEvent;
import seltevo.billing.server.script.bean.ScriptMachineManager;

import java.util.List;

public class EventBusListener implements BillingEventBusListener
{
	@Override
	public void eventOccured(List<BillingBusEvent> eventList)
	{
		for (BillingBusEvent event : eventList)
		{
			if (event instanceof ScriptFlushEvent)
			{
				ScriptMachineManager.getManager().flushCache();
			}
		}
	}
}
