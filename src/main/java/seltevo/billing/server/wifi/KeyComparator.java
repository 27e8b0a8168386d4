package seltevo.billing.server.wifi;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders setting groups by their "key" entry (the number in "portal.tarif.&lt;key&gt;.…"): numerically
 * when both keys are numbers, otherwise as text.
 */
public class KeyComparator implements Comparator<Map<String, String>>
{
	public int compare(Map<String, String> o1, Map<String, String> o2)
	{
		String key1 = o1.get("key");
		String key2 = o2.get("key");
		try
		{
			return Long.valueOf(key1).compareTo(Long.valueOf(key2));
		}
		catch(NumberFormatException e)
		{
			return key1.compareTo(key2);
		}
	}
}
