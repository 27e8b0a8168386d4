/*
 * Runs the auth filter inside an embedded Tomcat on a free local port and drives it over HTTP with
 * cookie-keeping clients. The tests cover login by plain or digest password, once-passwords, the
 * admin password, refusals answered as a page or as JSON, and login locking. The static state is
 * shared by all tests. start configures the auth settings and the schema, clears what earlier runs
 * left through clean, records the contract id of each ContractWebLoginEvent, and only then starts
 * the server. Every contract a test creates is titled bgauth-*, which is how clean finds it and
 * its logon rows.
 */
package seltevo.billing.server.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.SetupTest;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import seltevo.billing.server.Server;
import seltevo.billing.server.script.bean.event.ContractWebLoginEvent;

/** The filter in the example's embedded Tomcat, contracts titled bgauth-*. */
public class BGAuthFilterTest {

    private static Setup setup;
    private static String url;
    /**
     * The event listener fills this list while requests are being served, and the tests read it; a
     * CopyOnWriteArrayList lets both sides use it without locking.
     */
    private static final List<Integer> events = new CopyOnWriteArrayList<Integer>();

    @BeforeAll
    static void start() throws Exception {
        setup = Server.getSetupData();
        // The assertions depend on these settings: status 3 is refused (bgauth-closed), a contract
        // whose date2 has passed is refused (bgauth-ended), the admin password is the digest of
        // master, and a login is locked for 2 seconds once 4 failed attempts have been counted.
        setup.updateData(Map.of("web.auth.modes", "0:1", "web.admin.password", Utils.getDigest("master"),
            "web.auth.deny.statuses", "3", "web.auth.deny.periodClose", "1", "web.logon.lock.count", "4", "web.logon.lock.time", "2"));
        try (Connection con = setup.getDBConnectionFromPool()) {
            SetupTest.createSchema(con);
        }
        clean();
        // The listener is registered before the server starts, so no login made by any test can be
        // missed.
        EventProcessor.getInstance().addListener((e, ctx) -> events.add(e.getContractId()), ContractWebLoginEvent.class);
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed again before
        // Tomcat binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port + "/webexecuter?";
        BGAuthFilterExample.start(port);
    }

    @AfterAll
    static void clean() throws Exception {
        // also before: Tomcat runs on until the JVM exits, its stop fails on Java 17 (reflection into java.lang)
        try (Connection con = setup.getDBConnectionFromPool(); Statement st = con.createStatement()) {
            // The subquery is reused by each DELETE below; these must run before the contracts
            // themselves are deleted, because afterwards the subquery would match no ids.
            String cids = "(SELECT id FROM contract WHERE title LIKE 'bgauth-%')";
            for (String table : new String[] { "contract_logon_ok", "contract_logon_last", "contract_logon_error", "contract_password_once" }) {
                st.executeUpdate("DELETE FROM " + table + " WHERE cid IN " + cids);
            }
            // Error rows are also removed by login name, which catches rows whose cid belongs to
            // no bgauth contract, such as an attempt with a name that was never created.
            st.executeUpdate("DELETE FROM contract_logon_error WHERE login LIKE 'bgauth-%'");
            st.executeUpdate("DELETE FROM contract WHERE title LIKE 'bgauth-%'");
        }
    }

    /**
     * Inserts a contract opened on 2020-01-01 and returns its generated id; date2 may be null and
     * is then stored as SQL NULL.
     */
    private static int contract(String title, String pswd, int status, String date2) throws Exception {
        try (Connection con = setup.getDBConnectionFromPool();
                PreparedStatement ps = con.prepareStatement("INSERT INTO contract (title, pswd, date1, date2, status) VALUES (?, ?, '2020-01-01', ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, title);
            ps.setString(2, pswd);
            ps.setString(3, date2);
            ps.setInt(4, status);
            ps.executeUpdate();
            ResultSet rs = ps.getGeneratedKeys();
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Binds cid as the single parameter and returns the first column of the first row, or null
     * when the query finds no row.
     */
    private static String sql(String query, int cid) throws Exception {
        try (Connection con = setup.getDBConnectionFromPool(); PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static void exec(String update, Object... values) throws Exception {
        try (Connection con = setup.getDBConnectionFromPool(); PreparedStatement ps = con.prepareStatement(update)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /** A browser: keeps its session cookie and follows redirects. */
    private static HttpClient browser() {
        // Each call builds a fresh CookieManager, so every browser() client starts without a
        // session; HTTP/1.1 is fixed for the embedded server.
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    private static HttpResponse<String> get(HttpClient browser, String query) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url + query)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void loginWithPasswordOrDigestKeepsSessionAndGoesOnceToReference() throws Exception {
        int cid = contract("bgauth-ok", "secret", 0, null);
        // This seeded state is what the login has to overwrite: afterwards err is -1, and only the
        // new successful-logon row remains.
        exec("INSERT INTO contract_logon_last (cid, dt, err) VALUES (?, NOW() - INTERVAL 2 DAY, 1)", cid);
        exec("INSERT INTO contract_logon_ok (cid, dt, auth_type) VALUES (?, NOW() - INTERVAL 200 DAY, 'c')", cid);
        HttpClient browser = browser();
        // The cast holds because browser() installs a CookieManager as the handler; its store is
        // compared before and after login.
        CookieStore cookies = ((CookieManager) browser.cookieHandler().get()).getCookieStore();
        // A request without credentials shows the login page, and, as the later redirect to x=1
        // proves, the filter saves its query as the reference to return to.
        assertEquals("login page: action=Login error=parameterLoginAndPasswordNotFound lockTime=null", get(browser, "x=1").body().trim());
        String before = cookies.getCookies().toString();
        HttpResponse<String> login = get(browser, "user=bgauth-ok&pswd=secret");
        assertEquals("x=1", login.uri().getQuery());                      // redirected to the saved reference
        assertEquals("contract " + cid, login.body().trim());
        assertNotEquals(before, cookies.getCookies().toString());         // a new session id at login
        assertTrue(events.contains(cid));                                 // the login event before the redirect
        assertEquals("contract " + cid, get(browser, "y=2").body().trim()); // by session
        assertEquals("c", sql("SELECT GROUP_CONCAT(auth_type) FROM contract_logon_ok WHERE cid=?", cid)); // the old one cleared
        assertEquals("-1", sql("SELECT err FROM contract_logon_last WHERE cid=?", cid));
        int digest = contract("bgauth-digest", Utils.getDigest("secret"), 0, null);
        // The stored password here is the digest of secret, yet the plain secret sent by a fresh
        // client without a session still opens the contract.
        assertEquals("contract " + digest, get(browser(), "user=bgauth-digest&pswd=secret").body().trim());
        assertTrue(events.contains(digest));
    }

    @Test
    void oncePasswordWorksOnceAndAdminPasswordOpensAnyContract() throws Exception {
        int cid = contract("bgauth-once", "secret", 0, null);
        exec("INSERT INTO contract_password_once (pswd, cid) VALUES ('bgauth-once-1', ?)", cid);
        assertEquals("contract " + cid, get(browser(), "passwordOnce=bgauth-once-1").body().trim());
        // The same once-password sent from a second fresh client is refused and gets the page for
        // missing credentials, so it was used up by the first login.
        assertEquals("login page: action=Login error=parameterLoginAndPasswordNotFound lockTime=null", get(browser(), "passwordOnce=bgauth-once-1").body().trim());
        // master matches the web.admin.password set in start, so it opens bgauth-once, whose own
        // password is secret.
        assertEquals("contract " + cid, get(browser(), "user=bgauth-once&pswd=master").body().trim());
        // Ordered by id, the two successful logons are recorded as p for the once-password and a
        // for the admin password.
        assertEquals("p,a", sql("SELECT GROUP_CONCAT(auth_type ORDER BY id) FROM contract_logon_ok WHERE cid=?", cid));
    }

    @Test
    void refusalsForwardToErrorPageOrAnswerJson() throws Exception {
        int cid = contract("bgauth-wrong", "secret", 0, null);
        contract("bgauth-closed", "secret", 3, null);
        contract("bgauth-ended", "secret", 0, "2021-01-01");
        // Each refusal is forwarded to the login page with action authError and its own error
        // code.
        String page = "login page: action=authError error=";
        assertEquals(page + "loginNotFound lockTime=null", get(browser(), "user=bgauth-none&pswd=secret").body().trim());
        assertEquals(page + "denyStatus lockTime=null", get(browser(), "user=bgauth-closed&pswd=secret").body().trim());
        assertEquals(page + "denyClosedPeriod lockTime=null", get(browser(), "user=bgauth-ended&pswd=secret").body().trim());
        assertEquals(page + "passwordInvalid lockTime=null", get(browser(), "user=bgauth-wrong&pswd=bad").body().trim());
        // A wrong password records the attempted login name against the contract and sets err to 1
        // in its last-logon row.
        assertEquals("bgauth-wrong", sql("SELECT login FROM contract_logon_error WHERE cid=?", cid));
        assertEquals("1", sql("SELECT err FROM contract_logon_last WHERE cid=?", cid));

        // ct=json makes the filter answer with JSON instead of the page; the body carries status,
        // errorCode and userName.
        HttpResponse<String> json = get(browser(), "user=bgauth-closed&pswd=secret&ct=json");
        assertTrue(json.headers().firstValue("Content-Type").get().startsWith("application/json"));
        JSONObject answer = new JSONObject(json.body());
        assertEquals("error", answer.get("status"));
        assertEquals("denyStatus", answer.get("errorCode"));
        assertEquals("bgauth-closed", answer.get("userName"));
    }

    @Test
    void repeatedWrongPasswordsLockTheLoginUntilTheLockTimeIsOver() throws Exception {
        int cid = contract("bgauth-lock", "secret", 0, null);
        get(browser(), "user=bgauth-lock&pswd=bad");
        JSONObject second = new JSONObject(get(browser(), "user=bgauth-lock&pswd=bad&ct=json").body());
        assertEquals("passwordInvalid", second.get("errorCode"));
        assertNotNull(second.opt("lockTime"));                           // 4 attempts counted: locked now
        // contentType=json is accepted as well as ct; while the lock lasts, even the correct
        // password is refused with accountLock.
        JSONObject locked = new JSONObject(get(browser(), "user=bgauth-lock&pswd=secret&contentType=json").body());
        assertEquals("accountLock", locked.get("errorCode"));
        // The sleep outlasts the 2-second lock time set in start; after it the correct password
        // opens the contract again.
        Thread.sleep(2100);
        assertEquals("contract " + cid, get(browser(), "user=bgauth-lock&pswd=secret").body().trim());
    }
}
