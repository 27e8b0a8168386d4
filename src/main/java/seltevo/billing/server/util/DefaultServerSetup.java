/*
 * Deprecated subclass of the shared server setup type that adds nothing of its own; each
 * constructor passes its arguments unchanged to the matching superclass constructor.
 */
package seltevo.billing.server.util;

import java.util.Map;

@Deprecated
public class DefaultServerSetup extends ru.seltevo.bgbilling.server.util.DefaultServerSetup
{

	public DefaultServerSetup(String bundleName)
	{
		super(bundleName);
	}

	public DefaultServerSetup()
	{
	}

	public DefaultServerSetup(String data, String delim)
	{
		super(data, delim);
	}

	public DefaultServerSetup(Map<String, String> data)
	{
		super(data);
	}
}
