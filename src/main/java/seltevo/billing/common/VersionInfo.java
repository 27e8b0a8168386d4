package seltevo.billing.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version of an installed part (e.g. "client" or a module name), read from the class path resource
 * <code>/version/&lt;name&gt;.properties</code> with the keys version, build.number and build.time.
 */
public class VersionInfo {
	private final Properties properties;

	private VersionInfo(Properties properties) {
		this.properties = properties;
	}

	/** Returns null when there is no readable resource for the name. */
	public static VersionInfo getVersionInfo(String name) {
		InputStream in = VersionInfo.class.getResourceAsStream("/version/" + name + ".properties");
		if (in == null)
			return null;
		Properties properties = new Properties();
		try {
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		return new VersionInfo(properties);
	}

	public String getVersion() {
		return properties.getProperty("version");
	}

	public String getBuildNumber() {
		return properties.getProperty("build.number");
	}

	public String getBuildTime() {
		return properties.getProperty("build.time");
	}
}
