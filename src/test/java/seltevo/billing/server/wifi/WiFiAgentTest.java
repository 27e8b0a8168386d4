/*
 * Starts the whole agent once for the class: agent port, admin port, HTTP portal and checker
 * thread, with one RADIUS responder for authentication and one for accounting. The tests then
 * probe it from outside: main's admin commands, the signed WiFiPacket exchange, the idle checker,
 * the portal's login and logout, and the iptables and RADIUS helpers. The iptables state file, the
 * script log and the responder's accounting list are shared and only grow over the run. Each test
 * therefore uses its own addresses and asserts on content, not on counts.
 */
package seltevo.billing.server.wifi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import seltevo.billing.server.wifi.common.IpInfo;
import seltevo.billing.server.wifi.common.WiFiPacket;
import seltevo.billing.server.wifi.common.WiFiUtil;
import seltevo.billing.server.wifi.util.IPTablesUtil;
import seltevo.billing.server.wifi.util.RadiusUtil;

/**
 * The agent started as "WiFiAgent start" starts it after the billing-server check, with a RADIUS
 * peer on loopback and the iptables and arp stand-ins.
 */
class WiFiAgentTest
{
	/**
	 * A fixed path outside the per-run temporary directory, so it is not cleared between runs;
	 * checks only look for the lines they expect.
	 */
	static final String SCRIPT_LOG = "/tmp/wifi_agent_scripts.log";
	/**
	 * The running agent's client table, used to look up or age entries directly.
	 */
	static WiFiManager manager;
	/**
	 * Only the accounting responder is kept, because tests read the Accounting-Requests it
	 * collects. The authentication responder runs unreferenced as a daemon thread.
	 */
	static RadiusResponder accounting;

	@BeforeAll
	static void startAgent() throws Exception
	{
		// Must come first: GlobalConfig reads its settings through the class loader this installs,
		// so any earlier use would miss the test ports.
		WiFiTestConfig.install();
		// The one login and password in the map is accepted; any other is rejected.
		new RadiusResponder(WiFiTestConfig.RADIUS_AUTH_PORT, WiFiTestConfig.SECRET, Map.of("alice", "wonder"));
		accounting = new RadiusResponder(WiFiTestConfig.RADIUS_ACCT_PORT, WiFiTestConfig.SECRET, Map.of());
		// Started once for all tests and never stopped here, so its threads and ports stay open
		// until the JVM exits.
		manager = WiFiAgentTry.start(new String[] { "start", WiFiTestConfig.portalDir() });
		// Keeps the portal's session cookie from one HttpURLConnection to the next, which the
		// login flow depends on.
		CookieHandler.setDefault(new CookieManager());
	}

	@AfterAll
	static void dropCookies()
	{
		CookieHandler.setDefault(null);
	}

	@Test
	void mainPrintsUsageOrTheAdminPortAnswer() throws Exception
	{
		// The test expects main to print usage with no argument or with help, and to pass any
		// other word to the running agent's admin port and print its reply.
		assertTrue(runMain().contains("Usage: [start|stop|help]"));
		assertTrue(runMain("help").contains("Usage: [start|stop|help]"));
		assertEquals("Unknown admin command: status", runMain("status").trim());
	}

	@Test
	void adminPortAnswersOnLoopbackOnly() throws Exception
	{
		// Takes the first non-loopback IPv4 address of this host, so the admin port can be tried
		// from outside loopback; without one the test is skipped.
		InetAddress local = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
		assumeTrue(local != null, "no address but loopback");
		try(DatagramSocket socket = new DatagramSocket())
		{
			socket.setSoTimeout(2000);
			socket.send(new DatagramPacket("status".getBytes("ISO-8859-1"), 6, local, GlobalConfig.getGlobalConfig().getAdminPort()));
			// No reply within 2 seconds is the expected result. The same command sent by runMain
			// over loopback must still be answered.
			assertThrows(SocketTimeoutException.class, () -> socket.receive(new DatagramPacket(new byte[100], 100)));
		}
		assertEquals("Unknown admin command: status", runMain("status").trim());
	}

	@Test
	void agentPacketsAddCheckGetLoginAndKill() throws Exception
	{
		int ip = WiFiUtil.getIp("10.1.0.7");
		long date = System.currentTimeMillis();
		try(DatagramSocket socket = new DatagramSocket())
		{
			socket.setSoTimeout(5000);
			// An ADD must be answered with TYPE_ANSWER echoing the entry's ip and date, and must
			// put the address into the iptables rules.
			WiFiPacket answer = exchange(socket, WiFiPacket.TYPE_ADD, ip, date, "bob");
			assertEquals(WiFiPacket.TYPE_ANSWER, answer.getType());
			assertEquals(ip, answer.getFirstInfo().getIp());
			assertEquals(date, answer.getFirstInfo().getDate());
			assertTrue(rules().contains("10.1.0.7"));

			assertEquals("bob", exchange(socket, WiFiPacket.TYPE_GET_LOGIN, ip, 0, null).getFirstInfo().getLogin());
			// While the entry is fresh, CHECK_RADIUS answers with its last-seen date.
			assertEquals(date, exchange(socket, WiFiPacket.TYPE_CHECK_RADIUS, ip, 0, null).getFirstInfo().getDate());
			// last seen 2 minutes ago: past the RADIUS live time (1 min), within the client's (10 min)
			manager.getInfo(ip).setDate(date - 120000);
			assertNull(exchange(socket, WiFiPacket.TYPE_CHECK_RADIUS, ip, 0, null));
			assertEquals(date - 120000, exchange(socket, WiFiPacket.TYPE_CHECK_CLIENT, ip, 0, null).getFirstInfo().getDate());

			// KILL must be answered with the ip and must remove both the manager entry and the
			// iptables rule. After that, even the client check gets no answer.
			assertEquals(ip, exchange(socket, WiFiPacket.TYPE_KILL, ip, date, null).getFirstInfo().getIp());
			assertNull(manager.getInfo(ip));
			assertFalse(rules().contains("10.1.0.7"));
			assertNull(exchange(socket, WiFiPacket.TYPE_CHECK_CLIENT, ip, 0, null));
		}
	}

	@Test
	void checkerKeepsClientsWithTrafficAndKillsIdleOnes() throws Exception
	{
		// Both clients are added straight to the manager, not through packets. Their session ids
		// s-busy and s-idle are what accounting is later searched for.
		IpInfo busy = new IpInfo(WiFiUtil.getIp("10.2.0.1"), System.currentTimeMillis(), "busy", "s-busy");
		IpInfo idle = new IpInfo(WiFiUtil.getIp("10.2.0.2"), System.currentTimeMillis(), "idle", "s-idle");
		manager.add(busy);
		manager.add(idle);
		// 700000 ms is past the 600000 ms client live time set in WiFiTestConfig, so both entries
		// count as stale.
		long old = System.currentTimeMillis() - 700000;
		stubCommand("stubs/wifi/iptables", "--state", WiFiTestConfig.iptablesState.toString(), "--traffic", "10.2.0.1", "1500");
		busy.setDate(old);
		idle.setDate(old);

		// A second checker on the same manager, so the test does not depend on the timing of the
		// agent's own checker; either one may act first.
		WiFiChecker checker = new WiFiChecker();
		checker.init(manager);
		checker.setDaemon(true);
		checker.start();
		await(() -> manager.getInfo(idle.getIp()) == null);
		// The traffic refreshed busy's date instead of getting it removed.
		assertTrue(busy.getDate() > old);
		assertNotNull(manager.getInfo(busy.getIp()));
		assertTrue(rules().contains("10.2.0.1"));
		assertFalse(rules().contains("10.2.0.2"));
		// The logout script and the Stop accounting record (Acct-Status-Type 2) may follow the
		// removal a little later, hence the polling.
		await(() -> scriptLog().contains("logout 10.2.0.2"));
		await(() -> accounted("s-idle", 2));
	}

	@Test
	void portalLetsInTheRightLoginOnlyAndLogsOut() throws Exception
	{
		// a client not let in reaches only the login and password pages and static files
		assertEquals("/auth.do", redirect(get("/portal.do")));
		// A 404, not a redirect to /auth.do, shows that a client not let in still gets static
		// paths passed through to the file lookup.
		assertEquals(404, get("/style.css").getResponseCode());
		assertTrue(body(get("/password.do")).contains("name=\"email\""));
		// the billing server gives no signed answer, so the reminder reports an error
		assertTrue(body(post("/password.do", "submit=1&email=a%40b.org")).contains("неизвестная ошибка"));

		// The target given here is expected to be the place the successful login redirects to.
		assertEquals("/auth.do", redirect(get("/?target=http://example.org/news")));
		assertTrue(body(post("/auth.do", "submitted=1&login=alice&password=bad")).contains("Неверный пароль"));
		// After a wrong password, the client's address gets no iptables rule.
		assertFalse(rules().contains("127.0.0.1"));

		assertEquals("http://example.org/news", redirect(post("/auth.do", "submitted=1&login=alice&password=wonder")));
		assertTrue(rules().contains("127.0.0.1"));
		await(() -> scriptLog().contains("login 127.0.0.1"));
		// Acct-Status-Type 1 is Start; the session id is expected to begin with the client's
		// address and an underscore.
		assertTrue(accounted("127.0.0.1_", 1));
		assertEquals("/portal.do", redirect(get("/")));
		assertTrue(body(get("/portal.do")).contains("Баланс: 0.0"));
		// the statistics page posts the login to the billing server's page
		String statistics = body(get("/statistics.do"));
		assertTrue(statistics.contains("<form method=\"post\" action=\"http://127.0.0.1:8080/bgbilling/webexecuter\">"));
		assertTrue(statistics.contains("name=\"user\" value=\"alice\"") && statistics.contains("name=\"pswd\" value=\"wonder\""));

		// Logout must redirect to the root, drop the rule, run the logout script and send Stop
		// accounting; the portal then redirects to /auth.do again.
		assertEquals("/", redirect(get("/logout.do")));
		assertFalse(rules().contains("127.0.0.1"));
		assertTrue(scriptLog().contains("logout 127.0.0.1"));
		assertTrue(accounted("127.0.0.1_", 2));
		assertEquals("/auth.do", redirect(get("/portal.do")));
	}

	@Test
	void iptablesCountersAreReadExact() throws Exception
	{
		IPTablesUtil iptables = new IPTablesUtil();
		// The counter is set through the iptables script after the permission exists, then read
		// back through IPTablesUtil's parser. The check covers the whole round trip for a
		// six-digit value.
		iptables.addPermission("10.3.0.1");
		stubCommand("stubs/wifi/iptables", "--state", WiFiTestConfig.iptablesState.toString(), "--traffic", "10.3.0.1", "250000");
		assertEquals(250000, iptables.getIpCountInfo().get("10.3.0.1"));
		iptables.deletePermission("10.3.0.1");
	}

	@Test
	void failedRadiusRequestsCloseTheirSockets() throws Exception
	{
		RadiusUtil radius = new RadiusUtil();
		Field authPort = RadiusUtil.class.getDeclaredField("authPort");
		authPort.setAccessible(true);
		authPort.setInt(radius, 0); // a port no request can be sent to
		// Open descriptors are counted before and after ten failing requests. Growth below 5
		// leaves room for descriptors opened elsewhere in the JVM meanwhile, while one unclosed
		// socket per request would add 10.
		long before = openFiles();
		for(int i = 0; i < 10; i++)
			assertNull(radius.authUser("alice", "wonder", "10.4.0.1", null, "s-fail"));
		assertTrue(openFiles() - before < 5);
	}

	private static long openFiles() throws Exception
	{
		// Linux only: /proc/self/fd has one entry per open descriptor of this process. The
		// listing's own descriptor is counted in both calls, so it cancels out.
		try(var files = Files.list(Paths.get("/proc/self/fd")))
		{
			return files.count();
		}
	}

	/**
	 * Sends one signed packet of the given type, holding a single entry with a null session id, to
	 * the agent port, and parses the reply with the same secret. The caller's socket timeout
	 * bounds the wait.
	 */
	private static WiFiPacket exchange(DatagramSocket socket, byte type, int ip, long date, String login) throws Exception
	{
		WiFiPacket packet = new WiFiPacket();
		packet.setSecret(WiFiTestConfig.SECRET);
		packet.setType(type);
		packet.add(new IpInfo(ip, date, login, null));
		WiFiUtil.sendPacket(socket, packet, "127.0.0.1", GlobalConfig.getGlobalConfig().getAgentPort());
		return WiFiUtil.recievePacket(socket, WiFiTestConfig.SECRET);
	}

	/**
	 * Searches every Accounting-Request kept so far for one whose Acct-Session-Id (44) starts with
	 * the prefix and whose Acct-Status-Type (40) equals the status, 1 for Start or 2 for Stop. A
	 * missing attribute falls back to empty or 0.
	 */
	private static boolean accounted(String sessionPrefix, int statusType)
	{
		return accounting.accounting.stream().anyMatch(p -> p.getStringAttribute(-1, 44, "").startsWith(sessionPrefix)
				&& p.getIntAttribute(-1, 40, 0) == statusType);
	}

	/**
	 * Captures what WiFiAgent.main prints and restores System.out even if main throws. Capture and
	 * decoding both use ISO-8859-1, so every byte maps back to one character.
	 */
	private static String runMain(String... args) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "ISO-8859-1"));
		try
		{
			WiFiAgent.main(args);
		}
		finally
		{
			System.setOut(out);
		}
		return buffer.toString("ISO-8859-1");
	}

	private static HttpURLConnection get(String path) throws Exception
	{
		// Redirects are not followed, so tests can assert the 302 and read its Location.
		HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + WiFiTestConfig.PORTAL_PORT + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		return connection;
	}

	private static HttpURLConnection post(String path, String form) throws Exception
	{
		HttpURLConnection connection = get(path);
		connection.setDoOutput(true);
		// Writing the form here means the request goes out when the caller first asks for the
		// response.
		connection.getOutputStream().write(form.getBytes("ISO-8859-1"));
		return connection;
	}

	private static String redirect(HttpURLConnection connection) throws Exception
	{
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location").replace("http://127.0.0.1:" + WiFiTestConfig.PORTAL_PORT, "");
	}

	private static String body(HttpURLConnection connection) throws Exception
	{
		assertEquals(200, connection.getResponseCode());
		try(InputStream in = connection.getInputStream())
		{
			// The Russian texts the tests look for only match if the page is decoded as
			// windows-1251.
			return new String(in.readAllBytes(), Charset.forName("windows-1251"));
		}
	}

	static String rules() throws Exception
	{
		// The iptables script's state file; a client counts as let in while its address appears
		// there.
		return Files.readString(WiFiTestConfig.iptablesState);
	}

	static String scriptLog()
	{
		try
		{
			return Files.readString(Paths.get(SCRIPT_LOG));
		}
		catch(Exception e)
		{
			// A log file not yet written reads as empty, so await keeps polling.
			return "";
		}
	}

	static void stubCommand(String... command) throws Exception
	{
		// Runs a stub script directly, sharing this process's console, and fails the test on a
		// non-zero exit code.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	static void await(BooleanSupplier condition) throws Exception
	{
		// Polls at most 100 times at 100 ms, about 10 seconds, then asserts once more so a
		// condition still false fails the test.
		for(int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
