/*
 * Returns a named setting as a string, from the server setup when mid is 0 and otherwise from
 * module mid's setup, passing an empty default.
 */
package seltevo.billing.server.util.exslt;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Чтение параметров конфигурации сервера или модуля
 */
public class ConfigReader
{
	private Setup setup;

	public ConfigReader()
	{
		setup=Setup.getSetup();
	}

	public String getValue(int mid, String name)
	{
		if(mid==0)
		{
			return setup.get(name, "");
		}
		else
		{
			ModuleSetup moduleSetup=setup.getModuleSetup(mid);
			return moduleSetup.get(name, "");
		}
	}
}
