package seltevo.billing.server.wifi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The agent's settings for tests: the try settings of stubs/wifi with test ports and state files
 * of the iptables and arp stand-ins in a temporary directory. The bundle is served through the
 * context class loader, where the agent's SetupData looks for it, before GlobalConfig is built.
 */
public class WiFiTestConfig
{
	public static final int RADIUS_AUTH_PORT = 18120;
	public static final int RADIUS_ACCT_PORT = 18130;
	public static final int PORTAL_PORT = 19090;
	public static final int DHCP_SERVER_PORT = 10067;
	public static final String SECRET = "test-secret";

	public static Path dir;
	public static Path iptablesState;
	public static Path arpState;

	public static synchronized GlobalConfig install() throws IOException
	{
		if(dir == null)
		{
			dir = Files.createTempDirectory("wifi");
			iptablesState = dir.resolve("iptables.rules");
			arpState = dir.resolve("arp.table");
			Properties props = new Properties();
			try(InputStream in = Files.newInputStream(Paths.get("stubs/wifi/wifi_agent.properties")))
			{
				props.load(in);
			}
			props.setProperty("wifi.agent.port", "15555");
			props.setProperty("wifi.agent.port.admin", "15556");
			props.setProperty("portal.http.port", String.valueOf(PORTAL_PORT));
			props.setProperty("radius.auth.port", String.valueOf(RADIUS_AUTH_PORT));
			props.setProperty("radius.account.port", String.valueOf(RADIUS_ACCT_PORT));
			props.setProperty("radius.secret", SECRET);
			props.setProperty("wifi.agent.client.live.time", "600000");
			props.setProperty("wifi.agent.iptables.command", "stubs/wifi/iptables --state " + iptablesState);
			props.setProperty("wifi.agent.arp.command", "stubs/wifi/arp --state " + arpState);
			props.setProperty("dhcp.server.port", String.valueOf(DHCP_SERVER_PORT));
			Writer text = new StringWriter();
			props.store(text, null);
			final byte[] bundle = text.toString().getBytes("ISO-8859-1");
			Thread.currentThread().setContextClassLoader(new ClassLoader(Thread.currentThread().getContextClassLoader())
			{
				@Override
				public InputStream getResourceAsStream(String name)
				{
					return name.equals("wifi_agent.properties") ? new ByteArrayInputStream(bundle) : super.getResourceAsStream(name);
				}
			});
		}
		return GlobalConfig.getGlobalConfig();
	}

	/** A copy of the portal directory, where Tomcat may write its work files. */
	public static String portalDir() throws IOException
	{
		Path portal = dir.resolve("portal");
		if(!Files.exists(portal))
		{
			Path source = Paths.get("src/main/resources/portal");
			try(var files = Files.walk(source))
			{
				for(Path file : (Iterable<Path>)files::iterator)
					Files.copy(file, portal.resolve(source.relativize(file).toString()));
			}
		}
		return portal.toString();
	}
}
