/*
 * Starts the real RADIUS server in-process against the database and drives it the way a NAS would:
 * access requests go to UDP port 1814, accounting to 1815, and text commands to the admin TCP port
 * 1899. Setup seeds NASes, contracts, logins, tariffs, limits and module settings before the
 * server starts, because the server reads them at start. Local sockets receive what the server
 * sends outward: forwarded accounting, Disconnect-Requests, and dynamic DNS updates. Helpers poll
 * the admin "ps" listing or the database, because the server bills, lists and records some things
 * only after it has answered. All test rows carry an "rst" prefix so cleanUp can find and delete
 * them before and after the run.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.IntFunction;

import org.bouncycastle.tls.TlsClientProtocol;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TSIG;
import org.xbill.DNS.Type;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.eap.EAPMessage;
import ru.seltevo.bgbilling.modules.call.event.events.NasListModifiedEvent;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpRadiusProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.SetupTest;
import ru.seltevo.common.Utils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;
import seltevo.billing.server.admin.eventbus.event.LimitChangedEvent;
import seltevo.billing.server.admin.eventbus.event.StatusChangedEvent;
import seltevo.billing.server.admin.eventbus.event.TariffChangedEvent;
import seltevo.billing.server.call.bean.busevent.LoginChangedEvent;
import seltevo.billing.server.call.bean.busevent.LoginDeleteEvent;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.dialup.bean.busevent.DialupSessionBreakEvent;
import seltevo.billing.server.dialup.bean.busevent.DialupSessionDropEvent;
import seltevo.billing.server.processor.dialup.ConnectionBreaker;
import seltevo.billing.server.processor.dialup.ConnectionCountChecker;
import seltevo.billing.server.processor.dialup.LevelManager;
import seltevo.billing.server.processor.dialup.UpdateSuspendedSetter;
import seltevo.billing.server.processor.dialup.UsedConnectionsMonitor;
import seltevo.billing.server.processor.dialup.WaitRemover;
import seltevo.billing.server.processor.dialup.ZombiChecker;
import seltevo.billing.server.radius.Radius;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.radius.auth.eap.tls.TLSTunnelTest;

/**
 * The RADIUS server as "Radius start" builds it (shipped radius.properties, the dial-up processor,
 * MariaDB), driven over UDP and its admin port.
 */
class RadiusServerTest {

    /**
     * The same value is stored as the secret of every NAS row below, so packets written with it
     * are accepted, and mppeKey uses it to uncover the keys.
     */
    private static final byte[] SECRET = "testing123".getBytes(StandardCharsets.US_ASCII);
    /**
     * Password of rst-alice, rst-bob, rst-carol, rst-erin, rst-dave and rst-peap, which copies
     * rst-alice's row; most other logins use 'x'.
     */
    private static final String PASSWORD = "correct-horse-battery";
    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

    /**
     * The server's per-month tables carry this year-and-month suffix, so cleanup and every query
     * on them must build the name the same way.
     */
    private static final String MONTH = new java.text.SimpleDateFormat("yyyyMM").format(new Date());
    /**
     * NAS config lines that make the server end sessions by sending to a port; setup appends the
     * pod socket's port.
     */
    private static final String INSPECTOR = "nas.inspector.class=ru.seltevo.bgbilling.kernel.network.radius.inspectors.PodNasConnectionInspector\r\n"
        + "nas.inspector.pod.port=";
    /**
     * Shared TSIG secret given to the server as dyn.dns.shared.key.value; dnsUpdate verifies the
     * server's signature with it.
     */
    private static final String DNS_KEY = "cnN0LWRucy1rZXktZm9yLXRlc3Rz";

    /**
     * One connection to the same database the server uses, for seeding, cleanup and checking what
     * the server wrote.
     */
    private static Connection con;
    /**
     * Receives the accounting the server forwards, per radius.forward.host and port in the NAS
     * config; its 3 s timeout makes a missing forward fail the test rather than hang it.
     */
    private static DatagramSocket forward;
    /** The NASes' Disconnect-Request port. */
    private static DatagramSocket pod;
    /**
     * Event script file named in script.event.file; stop deletes it.
     */
    private static Path script;
    /**
     * Identifier of the next request; request increments it, wrapping within a byte.
     */
    private static byte id;
    /**
     * JUnit temporary directory that holds the EAP keystore.
     */
    @TempDir
    static Path dir;

    /**
     * The order matters: the schema and old rst rows come first, every NAS, contract, login and
     * module_config row must exist before Radius.main reads them, and the limit rows go in only
     * after the start because the processor creates the limit tables then.
     */
    @BeforeAll
    static void start() throws Exception {
        // Takes a pool connection from the same setup the server reads, so test and server see one
        // database.
        con = new RadiusSetup("radius").getDBConnectionFromPool();
        SetupTest.createSchema(con);
        // Removes rst rows left by an earlier run so they cannot change the results.
        cleanUp();
        // Port 0 lets the system pick a free port, which is written into the NAS config below.
        forward = new DatagramSocket(0, LOCAL);
        forward.setSoTimeout(3000);
        // service.time=1, attribute set 1 adds Filter-Id=gold, card activation uses service 0, and
        // accounting is forwarded to the forward socket with 'fw-' before the User-Name.
        String conf = "service.time=1\r\nattrset.1.attributes=Filter-Id=gold\r\ncard.activate.service=0\r\nradius.forward.host=127.0.0.1\r\n"
            + "radius.forward.port=" + forward.getLocalPort() + "\r\nradius.forward.user.name.prefix=fw-";
        // Three rejects keyed by User-Name ban it, and card logins belong to module 1.
        exec("INSERT INTO module_config (mid, `key`, value) VALUES (1, 'antispam.key.attributes', 'User-Name'), (1, 'antispam.reject.count', '3'),"
            + " (1, 'card.module.id', '1')");
        // rst-nas is the NAS most tests use; it carries the forwarding config.
        exec("INSERT INTO nas (mid, ip, identifier, secret, config, date1) VALUES (1, INET_ATON('127.0.0.1'), 'rst-nas', 'testing123', ?, '2000-01-01')", conf);
        // rst-plain's script is a bare statement and rst-method's defines an empty processRequest
        // and a postprocessRequest; each puts its own text in attribute 18 so
        // nasScriptsChangeTheReply can tell which ran.
        exec("INSERT INTO nas (mid, ip, identifier, secret, config, script, date1) VALUES (1, INET_ATON('127.0.0.1'), 'rst-plain', 'testing123', ?,"
            + " 'response.setStringAttribute(-1, 18, \"plain\");', '2000-01-01'), (1, INET_ATON('127.0.0.1'), 'rst-method', 'testing123', ?,"
            + " 'void processRequest(a, b, c, d, e) {} void postprocessRequest(request, response, setup, con, conSlave) { response.setStringAttribute(-1, 18, \"post\"); }', '2000-01-01')",
            conf, conf);
        exec("INSERT INTO tariff_tree (title, changed) VALUES ('rst', NOW())");
        int tree = lastId();
        // Service 1 costs 1.00 per 60 seconds and brings attribute set 1, so rst-alice's 100.00
        // buys 100 / 1.00 × 60 = 6000 seconds and the Accept carries Filter-Id gold.
        exec("INSERT INTO tariff_node (tree_id, type, sid, params) VALUES (?, 'price', 1, 'cost=1 divisor=60 attr_set=1')", tree);
        contract("rst-alice", 0, 0, 100, tree);
        exec("INSERT INTO login (mid, cid, login, login_alias, pswd, date1) VALUES (1, ?, 1, 'rst-alice', ?, '2000-01-01')", lastCid, PASSWORD);
        // Login status 1 makes rst-locked refused with code 26.
        exec("INSERT INTO login (mid, cid, login, login_alias, pswd, status, date1) VALUES (1, ?, 2, 'rst-locked', 'x', 1, '2000-01-01')", lastCid);
        // Contract status 3 makes rst-closed refused with code 33.
        contract("rst-closed", 3, 0, 100, tree);
        exec("INSERT INTO login (mid, cid, login, login_alias, pswd, date1) VALUES (1, ?, 3, 'rst-closed', 'x', '2000-01-01')", lastCid);
        // A limit of 10 with a payment of 0 leaves rst-poor under its limit, refused with code 4
        // except where a NAS turns that reject into an Accept.
        contract("rst-poor", 0, 10, 0, tree);
        exec("INSERT INTO login (mid, cid, login, login_alias, pswd, date1) VALUES (1, ?, 4, 'rst-poor', 'x', '2000-01-01')", lastCid);
        // The ${card} placeholder is filled with the card code, giving the title 'rst-card
        // 5550001' that the card test expects; lastId() on the next line is this pattern's id.
        exec("INSERT INTO contract_pattern (title, tree_id) VALUES ('rst-card ${card}', ?)", tree);
        exec("INSERT INTO card (mid, code, pin, pattern_id, type, status, date1) VALUES (1, '5550001', '1234', ?, 1, 1, '2000-01-01')", lastId());

        // EAP: the server's key and certificate (a keytool keystore) and a login for the PEAP client
        Path keystore = TLSTunnelTest.keystore(dir);
        exec("INSERT INTO module_config (mid, `key`, value) VALUES (1, 'eap.tls.keystore', ?), (1, 'eap.tls.keystore.password', 'secret')", keystore.toString());
        // rst-peap copies rst-alice's row, so it shares her contract and password.
        exec("INSERT INTO login (mid, cid, login, login_alias, pswd, date1) SELECT mid, cid, 5, 'rst-peap', pswd, date1 FROM login WHERE login_alias = 'rst-alice'");

        // dial-up accounting: traffic billed per NAS octets, kills by Disconnect-Request to pod
        pod = new DatagramSocket(0, LOCAL);
        // The inspector config makes sessions on the NASes below end by a Disconnect-Request to
        // the pod socket.
        String inspector = INSPECTOR + pod.getLocalPort();
        exec("INSERT INTO nas (mid, ip, identifier, secret, config, date1) VALUES (1, INET_ATON('127.0.0.1'), 'rst-acct', 'testing123', ?, '2000-01-01')",
            "service.time=1\r\nservice.traffic.in=2\r\n" + inspector);
        // This NAS's id restricts the traffic and time prices below to rst-acct.
        int acctNas = lastId();
        // rst-idle breaks sessions at the month border and drops silent ones after 2 s; rst-dns
        // has dynamic DNS; rst-r2a turns reject code 4 into an Accept carrying the listed
        // attributes.
        exec("INSERT INTO nas (mid, ip, identifier, secret, config, date1) VALUES (1, INET_ATON('127.0.0.1'), 'rst-idle', 'testing123', ?, '2000-01-01'),"
            + " (1, INET_ATON('127.0.0.1'), 'rst-dns', 'testing123', 'service.time=1\r\ndyn.dns.type=2', '2000-01-01'),"
            + " (1, INET_ATON('127.0.0.1'), 'rst-r2a', 'testing123', 'service.time=1\r\n"
            + "reject_to_accept.error.4=Filter-Id=pay-first;Session-Timeout=60;Framed-IP-Address=10.9.9.9', '2000-01-01')",
            "service.time=1\r\nmonth.break=1\r\ndrop.sleep.timeout=2\r\n" + inspector);
        // only on rst-acct, 1.00 a 1000 octets; time free, but 0.01 a second for rst-bob
        exec("INSERT INTO tariff_tree (title, changed) VALUES ('rst-traffic', NOW())");
        int traffic = lastId();
        exec("INSERT INTO tariff_tree (title, changed) VALUES ('rst-timed', NOW())");
        // Both trees bill service 2 at 1.00 per 1000 octets; service 1 costs 0 on rst-traffic and
        // 0.6 per 60 s, that is 0.01 a second, on rst-timed. The two lastId() calls both return
        // the rst-timed tree just inserted, since arguments are evaluated before this insert runs.
        exec("INSERT INTO tariff_node (tree_id, type, sid, params) VALUES (?, 'price', 1, ?), (?, 'price', 2, 'cost=1 divisor=1000'),"
            + " (?, 'price', 1, ?), (?, 'price', 2, 'cost=1 divisor=1000')",
            traffic, "cost=0 nas=" + acctNas, traffic, lastId(), "cost=0.6 divisor=60 nas=" + acctNas, lastId());
        // Looked up by title because after the node insert lastId() no longer returns the tree.
        int timed = id("SELECT id FROM tariff_tree WHERE title = 'rst-timed'");
        // rst-bob gets the timed tree and rst-carol and rst-erin the traffic tree; only rst-carol
        // has max_session 1, which the session-limit test exceeds.
        for (String user : new String[] { "rst-bob", "rst-carol", "rst-erin" }) {
            contract(user, 0, 0, 100, user.equals("rst-bob") ? timed : traffic);
            exec("INSERT INTO login (mid, cid, login, login_alias, pswd, max_session, date1) VALUES (1, ?, 10, ?, ?, ?, '2000-01-01')",
                lastCid, user, PASSWORD, user.equals("rst-carol") ? 1 : 0);
        }
        // rst-frank and rst-dave share one contract; rst-dave's login name carries a realm after
        // '@'.
        contract("rst-frank", 0, 0, 100, tree);
        exec("INSERT INTO login (mid, cid, login, login_alias, pswd, date1) VALUES (1, ?, 11, 'rst-frank', 'x', '2000-01-01'),"
            + " (1, ?, 12, 'rst-dave@rst.example', ?, '2000-01-01')", lastCid, lastCid, PASSWORD);
        // Each login's name carries the reject code its limit row is meant to produce.
        for (String code : new String[] { "22", "23", "24", "25", "27" }) {
            exec("INSERT INTO login (mid, cid, login, login_alias, pswd, date1) VALUES (1, ?, ?, ?, 'x', '2000-01-01')", lastCid, code,
                "rst-l" + code);
        }
        // The script records each authentication's error code and realm in a system property the
        // tests read, and for rst-bob opens a billing period from one day before the request to
        // nine days after.
        script = Files.createTempFile("rst-events", ".bsh");
        Files.write(script, ("void onEvent(e, setup, con) {\n"
            + "  if (e instanceof seltevo.billing.server.processor.event.RadiusAuthenticationEvent)\n"
            + "    System.setProperty(\"rst.auth.\" + e.getUserName(), e.getErrorCode() + \" \" + e.getRealm());\n"
            + "  if (e instanceof seltevo.billing.server.dialup.bean.event.OpenPeriodRequestEvent && \"rst-bob\".equals(e.getLogin())) {\n"
            + "    start = e.getRequestDate().clone(); start.add(java.util.Calendar.DAY_OF_YEAR, -1);\n"
            + "    end = e.getRequestDate().clone(); end.add(java.util.Calendar.DAY_OF_YEAR, 9);\n"
            + "    e.setPeriod(start, end);\n"
            + "  }\n"
            + "}\n").getBytes(StandardCharsets.UTF_8));
        // The timeouts are in seconds and kept small so the zombie, update and wait tests can
        // sleep past them; the DNS resolver is loopback, where the DNS test listens.
        exec("INSERT INTO module_config (mid, `key`, value) VALUES (1, 'drop.session.before.time', '01.01.2100 00:00:00'),"
            + " (1, 'max.update.timeout', '3'), (1, 'max.wait.timeout', '2'), (1, 'script.event.file', ?), (1, 'reject_to_accept.db.write', '1'),"
            + " (1, 'dyn.dns.zone', 'rst.example.'), (1, 'dyn.dns.resolver', '127.0.0.1'), (1, 'dyn.dns.shared.key.name', 'rst-key.'),"
            + " (1, 'dyn.dns.shared.key.value', ?)", script.toString(), DNS_KEY);

        // Starts the server as the command line would; from here the tests reach it only over the
        // network and admin port. The limit rows follow this call because the processor creates
        // the limit tables during start: type_con 4 with 100000 caps rst-bob's service 2 money,
        // and each rst-lNN login gets one row meant to refuse it.
        Radius.main(new String[] { "start" });

        // (the processor makes the limit tables) rst-bob: money 1000.00 a month for traffic; the others: a phone, time,
        // service, money and from-phone condition that refuses
        exec("INSERT INTO user_login_limit_1 (lid, type_con, param1, param2, sid) VALUES (?, 4, '100000', '0', '2'),"
            + " (?, 1, '0', '555', '1'), (?, 2, '0', '', '1'), (?, 3, '0', '', '1'),"
            + " (?, 4, '0', '', '1'), (?, 5, '0', '777', '1')",
            lid("rst-bob"), lid("rst-l22"), lid("rst-l23"), lid("rst-l24"), lid("rst-l25"), lid("rst-l27"));
    }

    /**
     * Deletes the rst rows again, then closes the sockets, the event script and the connection.
     */
    @AfterAll
    static void stop() throws Exception {
        cleanUp();
        forward.close();
        pod.close();
        Files.delete(script);
        con.close();
    }

    /**
     * Contract id from the most recent contract() call, read by the login inserts that follow it.
     */
    private static int lastCid;

    /**
     * Makes a contract with its status and closesumma limit, one payment of the given amount dated
     * today and the tariff tree; every balance in the tests starts from this payment.
     */
    private static void contract(String title, int status, int limit, int payment, int tree) throws Exception {
        exec("INSERT INTO contract (title, status, closesumma, date1) VALUES (?, ?, ?, '2000-01-01')", title, status, limit);
        lastCid = lastId();
        exec("INSERT INTO payment (cid, dt, pt, summa) VALUES (?, CURDATE(), 1, ?)", lastCid, payment);
        exec("INSERT INTO contract_tariff (cid, tree_id, date1) VALUES (?, ?, '2000-01-01')", lastCid, tree);
    }

    /**
     * Child rows go before their parents: month tables, limits and session rows are found through
     * the rst contracts and logins, so they must be deleted while those still exist. Month and
     * limit tables may not exist yet on a first run, hence the existence checks.
     */
    private static void cleanUp() throws Exception {
        exec("DELETE FROM module_config WHERE mid = 1 AND `key` LIKE 'eap.tls.%'");
        exec("DELETE FROM module_config WHERE mid = 1 AND `key` IN ('antispam.key.attributes', 'antispam.reject.count', 'card.module.id',"
            + " 'drop.session.before.time', 'max.update.timeout', 'max.wait.timeout', 'script.event.file', 'reject_to_accept.db.write', 'dyn.dns.zone',"
            + " 'dyn.dns.resolver', 'dyn.dns.shared.key.name', 'dyn.dns.shared.key.value')");
        String rst = "(SELECT id FROM contract WHERE title LIKE 'rst-%')";
        for (String table : new String[] { "contract_account", "contract_balance", "calculate_period_1", "session_detail_1_" + MONTH,
                "session_account_1_" + MONTH }) {
            if (ServerUtils.tableExists(con, table)) {
                exec("DELETE FROM " + table + " WHERE cid IN " + rst);
            }
        }
        String logins = "(SELECT id FROM login WHERE login_alias LIKE 'rst-%')";
        for (String table : new String[] { "user_login_limit_1", "login_account_1_" + MONTH }) {
            if (ServerUtils.tableExists(con, table)) {
                exec("DELETE FROM " + table + " WHERE lid IN " + logins);
            }
        }
        if (ServerUtils.tableExists(con, "log_session_1_" + MONTH)) {
            // session_net rows point at log_session ids, so they must go before the log rows they
            // reference.
            exec("DELETE FROM session_net_1_" + MONTH + " WHERE session_id IN (SELECT id FROM log_session_1_" + MONTH
                + " WHERE login_name LIKE 'rst-%')");
            exec("DELETE FROM log_session_1_" + MONTH + " WHERE login_name LIKE 'rst-%'");
        }
        if (ServerUtils.tableExists(con, "dialup_reject_to_accept_1")) {
            exec("DELETE FROM dialup_reject_to_accept_1 WHERE ip = INET_ATON('10.9.9.9')");
        }
        exec("DELETE FROM nas WHERE identifier LIKE 'rst-%'");
        exec("DELETE FROM payment WHERE cid IN (SELECT id FROM contract WHERE title LIKE 'rst-%')");
        exec("DELETE FROM contract_tariff WHERE cid IN (SELECT id FROM contract WHERE title LIKE 'rst-%')");
        // The card login is named after the card code, which has no rst prefix.
        exec("DELETE FROM login WHERE login_alias LIKE 'rst-%' OR login_alias = '5550001'");
        exec("DELETE FROM contract WHERE title LIKE 'rst-%'");
        exec("DELETE FROM contract_pattern WHERE title LIKE 'rst-%'");
        exec("DELETE FROM card WHERE code = '5550001'");
        // The pattern has no dash so the tree titled just 'rst' matches too.
        exec("DELETE FROM tariff_node WHERE tree_id IN (SELECT id FROM tariff_tree WHERE title LIKE 'rst%')");
        exec("DELETE FROM tariff_tree WHERE title LIKE 'rst%'");
    }

    /** The statement with the values set to its '?' in order. */
    private static PreparedStatement prepare(String sql, Object... args) throws Exception {
        // JDBC parameter indexes start at 1, hence i + 1.
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }

    private static void exec(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = prepare(sql, args)) {
            ps.executeUpdate();
        }
    }

    /**
     * The first column of the first row, or 0 when the query returns no rows.
     */
    private static int id(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    private static int lid(String user) throws Exception {
        return id("SELECT id FROM login WHERE login_alias = ?", user);
    }

    /** The first row of the query as blank-separated text, null when there is none. */
    private static String row(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                sb.append(i > 1 ? " " : "").append(rs.getString(i));
            }
            return sb.toString();
        }
    }

    /**
     * LAST_INSERT_ID is kept per connection, so it gives this connection's last insert even while
     * the server writes through its own connections.
     */
    private static int lastId() throws Exception {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT LAST_INSERT_ID()")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Every request names the NAS by attribute 32 and the user by attribute 1; Access-Requests,
     * code 1, also get a 16-zero-byte attribute 80.
     */
    private static RadiusPacket request(byte code, String nas, String user) {
        RadiusPacket p = new RadiusPacket(code, id++);
        p.setStringAttribute(-1, 32, nas);
        p.setStringAttribute(-1, 1, user);
        if (code == 1) {
            p.setAttribute(new RadiusAttribute(-1, 80, ByteBuffer.wrap(new byte[16])));
        }
        return p;
    }

    /**
     * Sends from a fresh socket and waits 2 s for one reply; a timeout returns null, which is how
     * tests see that the server ignored a request, as with an unknown NAS.
     */
    private static RadiusPacket send(RadiusPacket p, int port) throws Exception {
        ByteBuffer bb = ByteBuffer.allocate(4096);
        p.write(bb, SECRET);
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(2000);
            s.send(new DatagramPacket(bb.array(), bb.position(), LOCAL, port));
            byte[] buf = new byte[4096];
            DatagramPacket answer = new DatagramPacket(buf, buf.length);
            try {
                s.receive(answer);
            } catch (SocketTimeoutException e) {
                return null;
            }
            // Only the received length is parsed, not the rest of the buffer.
            return RadiusPacket.parse(ByteBuffer.wrap(buf, 0, answer.getLength()));
        }
    }

    /**
     * Puts the password, hidden with the secret, into the request and sends it to the
     * authentication port.
     */
    private static RadiusPacket pap(String nas, String user, String password) throws Exception {
        RadiusPacket p = request((byte)1, nas, user);
        RadiusUtils.setPapPassword(p, SECRET, password);
        return send(p, 1814);
    }

    /** Accounting of the user's session on the port (1 Start, 3 Interim, 2 Stop) with its input octets. */
    private static RadiusPacket accounting(int type, String nas, String user, int port, int octets) {
        RadiusPacket p = request((byte)4, nas, user);
        p.setIntAttribute(-1, 40, type);
        p.setIntAttribute(-1, 5, port);
        // The session id is user-port, which session() and the DELETE of log rows rely on to find
        // the row.
        p.setStringAttribute(-1, 44, user + "-" + port);
        p.setIntAttribute(-1, 42, octets);
        return p;
    }

    /** The accounting sent, with its Framed-IP-Address unless ip is null; the answer, null when none comes. */
    private static RadiusPacket acct(int type, String nas, String user, int port, int octets, String ip) throws Exception {
        RadiusPacket p = accounting(type, nas, user, port, octets);
        if (ip != null) {
            // The address's four bytes become the raw value of attribute 8.
            p.setAttribute(new RadiusAttribute(-1, 8, ByteBuffer.wrap(InetAddress.getByName(ip).getAddress())));
        }
        return send(p, 1815);
    }

    /** Start is billed after the answer, so this waits until the session is listed. */
    private static void start(String nas, String user, int port, String ip) throws Exception {
        acct(1, nas, user, port, 0, ip);
        // The trailing tab keeps a port from matching as a prefix of another:
        // "rst-frank\trst-idle\t5" would also match port 51.
        awaitPs(user + "\t" + nas + "\t" + port + "\t", true);
    }

    private static void stop(String nas, String user, int port) throws Exception {
        stop(nas, user, port, 0);
    }

    /** The Stop with the session's last input octets (a NAS's counters never go back). */
    private static void stop(String nas, String user, int port, int octets) throws Exception {
        acct(2, nas, user, port, octets, null);
        awaitPs(user + "\t" + nas + "\t" + port + "\t", false);
    }

    /**
     * Polls ps up to 50 times at 100 ms, about 5 s, then asserts once more so a timeout fails with
     * the line in the message.
     */
    private static void awaitPs(String line, boolean present) throws Exception {
        for (int i = 0; i < 50 && admin("ps").contains(line) != present; i++) {
            Thread.sleep(100);
        }
        assertEquals(present, admin("ps").contains(line), line);
    }

    /**
     * Selects the given columns of this month's log_session row whose session_id is user-port.
     */
    private static String session(String user, int port, String columns) throws Exception {
        return row("SELECT " + columns + " FROM log_session_1_" + MONTH + " WHERE session_id = ?", user + "-" + port);
    }

    /** The Disconnect-Request for the user (and port, unless negative) that reaches the NAS in the time, null when none does. */
    private static RadiusPacket disconnect(String user, int port, long millis) throws Exception {
        // Listens only for the time left and skips packets for other users or ports, since
        // disconnects for other sessions reach the same pod socket.
        long end = System.currentTimeMillis() + millis;
        byte[] buf = new byte[4096];
        for (long left; (left = end - System.currentTimeMillis()) > 0;) {
            DatagramPacket got = new DatagramPacket(buf, buf.length);
            // The timeout shrinks on each pass so the whole wait never exceeds millis; left is at
            // least 1 here, which matters because a timeout of 0 would wait forever.
            pod.setSoTimeout((int)left);
            try {
                pod.receive(got);
            } catch (SocketTimeoutException e) {
                return null;
            }
            RadiusPacket p = RadiusPacket.parse(ByteBuffer.wrap(buf, 0, got.getLength()));
            if (user.equals(p.getStringAttribute(-1, 1, null)) && (port < 0 || p.getIntAttribute(-1, 5, 0) == port)) {
                return p;
            }
        }
        return null;
    }

    /** Wakes the helper threads of the class from their sleep, so each makes a pass now. */
    private static void nudge(Class<? extends Thread> helper) {
        // Scans every live thread, because the helper threads are reachable from the test only
        // through their class.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (helper.isInstance(t)) {
                t.interrupt();
            }
        }
    }

    private static String admin(String command) throws Exception {
        // One command per connection: the reply is every line until the server closes the socket,
        // each ending in a newline.
        try (Socket s = new Socket(LOCAL, 1899)) {
            new PrintWriter(s.getOutputStream(), true).println(command);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            StringBuilder sb = new StringBuilder();
            for (String line; (line = in.readLine()) != null;) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        }
    }

    /**
     * rst-alice authenticates three ways on rst-nas; the PAP Accept must carry Filter-Id gold and
     * the 6000-second Session-Timeout her balance buys, and CHAP and MS-CHAPv2 must each be
     * accepted, the latter with attributes 26, 16 and 17.
     */
    @Test
    void papChapAndMsChapV2GetTheTariffsAttributes() throws Exception {
        RadiusPacket accept = pap("rst-nas", "rst-alice", PASSWORD);
        assertEquals(2, accept.getCode());
        assertEquals("gold", accept.getStringAttribute(-1, 11, null));
        assertEquals(6000, accept.getIntAttribute(-1, 27, null));   // 100.00 at 1.00 a minute
        assertNotNull(accept.getAttribute(-1, 80));

        RadiusPacket chap = request((byte)1, "rst-nas", "rst-alice");
        RadiusUtils.setChapPassword(chap, PASSWORD);
        assertEquals(2, send(chap, 1814).getCode());

        byte[] challenge = RadiusUtils.next(16);
        byte[] peer = RadiusUtils.next(16);
        Method nt = MSUtils.class.getDeclaredMethod("generateNTResponse", byte[].class, byte[].class, byte[].class, byte[].class);
        nt.setAccessible(true);
        byte[] ntResponse = (byte[])nt.invoke(null, challenge, peer, "rst-alice".getBytes(StandardCharsets.ISO_8859_1),
            PASSWORD.getBytes(StandardCharsets.UTF_16LE));
        // generateNTResponse is private, so it is called by reflection; the 50-byte response puts
        // the peer challenge at offset 2 and the NT response at 26, leaving the other bytes zero.
        byte[] response = new byte[50];
        System.arraycopy(peer, 0, response, 2, 16);
        System.arraycopy(ntResponse, 0, response, 26, 24);
        RadiusPacket ms = request((byte)1, "rst-nas", "rst-alice");
        ms.setAttribute(new RadiusAttribute(311, 11, ByteBuffer.wrap(challenge)));
        ms.setAttribute(new RadiusAttribute(311, 25, ByteBuffer.wrap(response)));
        RadiusPacket msAccept = send(ms, 1814);
        assertEquals(2, msAccept.getCode());
        // Attribute 26 is the MS-CHAP2-Success, 16 and 17 the MPPE send and receive keys.
        assertNotNull(msAccept.getAttribute(311, 26));
        assertNotNull(msAccept.getAttribute(311, 16));
        assertNotNull(msAccept.getAttribute(311, 17));

        // The server logs each exchange to a per-month table, and at least one logged request must
        // name rst-alice and an Access-Accept.
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM "
                + "log_server_1_" + new java.text.SimpleDateFormat("yyyyMM").format(new java.util.Date()) + " WHERE requests LIKE '%rst-alice%Access-Accept%'")) {
            rs.next();
            assertTrue(rs.getInt(1) > 0);
        }
    }

    /**
     * The first request carries only attribute 109, so the server must answer with an
     * Access-Challenge (11) holding nonce 105, realm 104 and State 24. The second echoes State,
     * realm and nonce, and its response is MD5 over the hex of A1, nonce and the hex of A2, as
     * computed below.
     */
    @Test
    void digest5090ChallengeThenAnswer() throws Exception {
        RadiusPacket first = request((byte)1, "rst-nas", "rst-alice");
        first.setStringAttribute(-1, 109, "/index.html");
        RadiusPacket challenge = send(first, 1814);
        assertEquals(11, challenge.getCode());
        String nonce = challenge.getStringAttribute(-1, 105, null);
        String realm = challenge.getStringAttribute(-1, 104, null);

        RadiusPacket answer = request((byte)1, "rst-nas", "rst-alice");
        answer.setAttribute(new RadiusAttribute(-1, 24, ByteBuffer.wrap(challenge.getByteAttribute(-1, 24, null))));
        answer.setStringAttribute(-1, 115, "rst-alice");
        answer.setStringAttribute(-1, 104, realm);
        answer.setStringAttribute(-1, 105, nonce);
        answer.setStringAttribute(-1, 108, "GET");
        answer.setStringAttribute(-1, 109, "/index.html");
        String a1 = md5("rst-alice:" + realm + ":" + PASSWORD);
        String a2 = md5("GET:/index.html");
        // Lower-case hex is used for both inner hashes and the final one, as the server compares
        // text.
        answer.setStringAttribute(-1, 103, md5(a1 + ":" + nonce + ":" + a2));
        RadiusPacket accept = send(answer, 1814);
        assertEquals(2, accept.getCode());
        assertNotNull(accept.getAttribute(-1, 106));
    }

    private static String md5(String s) throws Exception {
        return Utils.bytesToHexString(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))).toLowerCase();
    }

    /**
     * Attribute 18 carries the server's error code: 2 for a wrong password, 26 for the locked
     * login, 33 for the closed contract and 4 for no money, where the packet must also be a
     * Reject.
     */
    @Test
    void rejectsCarryTheErrorCodeAndAnUnknownNasGetsNothing() throws Exception {
        assertEquals("2", pap("rst-nas", "rst-alice", "wrong").getStringAttribute(-1, 18, null));
        assertEquals("26", pap("rst-nas", "rst-locked", "x").getStringAttribute(-1, 18, null));
        assertEquals("33", pap("rst-nas", "rst-closed", "x").getStringAttribute(-1, 18, null));
        RadiusPacket poor = pap("rst-nas", "rst-poor", "x");
        assertEquals(3, poor.getCode());
        assertEquals("4", poor.getStringAttribute(-1, 18, null));
        // A NAS absent from the nas table gets no reply at all, so send times out and returns
        // null.
        assertNull(pap("rst-unknown-nas", "rst-alice", PASSWORD));
    }

    /**
     * rst-spammer has no login, so each attempt is rejected with code 14 and counted by User-Name;
     * after three the next is still a Reject but without attribute 18, and the admin banlist names
     * it.
     */
    @Test
    void antispamBansAfterTheRejectCount() throws Exception {
        for (int i = 0; i < 3; i++) {
            assertEquals("14", pap("rst-nas", "rst-spammer", "x").getStringAttribute(-1, 18, null));
        }
        Thread.sleep(500);   // a reject is counted after its reply is sent
        RadiusPacket banned = pap("rst-nas", "rst-spammer", "x");
        assertEquals(3, banned.getCode());
        assertNull(banned.getStringAttribute(-1, 18, null));
        assertTrue(admin("banlist").contains("rst-spammer"));
    }

    /**
     * The first PAP with card code and pin activates the card: its status becomes 2 and a contract
     * is made titled from the pattern; the second PAP must be accepted too.
     */
    @Test
    void cardLoginMakesAContractFromThePattern() throws Exception {
        assertEquals(2, pap("rst-nas", "5550001", "1234").getCode());
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(
                "SELECT card.status, contract.title FROM card JOIN contract ON contract.id = card.cid WHERE card.code = '5550001'")) {
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertEquals("rst-card 5550001", rs.getString(2));
        }
        assertEquals(2, pap("rst-nas", "5550001", "1234").getCode());
    }

    @Test
    void nasScriptsChangeTheReply() throws Exception {
        assertEquals("plain", pap("rst-plain", "rst-alice", PASSWORD).getStringAttribute(-1, 18, null));
        assertEquals("post", pap("rst-method", "rst-alice", PASSWORD).getStringAttribute(-1, 18, null));
    }

    /**
     * rst-nas forwards accounting, so the forward socket must receive the Start with 'fw-' before
     * the name; the same packet sent again with status 2 must end the session, leaving zero
     * connections.
     */
    @Test
    void accountingIsAnsweredAndForwardedWithThePrefix() throws Exception {
        RadiusPacket start = request((byte)4, "rst-nas", "rst-alice");
        start.setIntAttribute(-1, 40, 1);
        start.setIntAttribute(-1, 5, 7);
        start.setStringAttribute(-1, 44, "rst-session");
        assertEquals(5, send(start, 1815).getCode());

        byte[] buf = new byte[4096];
        DatagramPacket got = new DatagramPacket(buf, buf.length);
        // Blocks at most the 3 s set on the socket in setup.
        forward.receive(got);
        assertEquals("fw-rst-alice", RadiusPacket.parse(ByteBuffer.wrap(buf, 0, got.getLength())).getStringAttribute(-1, 1, null));
        Thread.sleep(1000);   // Start is answered before it is billed
        assertTrue(admin("ps").contains("rst-alice"), admin("ps"));

        start.setIntAttribute(-1, 40, 2);
        assertEquals(5, send(start, 1815).getCode());
        Thread.sleep(1000);
        assertTrue(admin("status").contains("Connections: 0"));
    }

    @Test
    void accountingStartInterimStopBillsTheSessionAsTheTariffSays() throws Exception {
        // rst-bob's tariff prices services only on rst-acct, so the Accept comes there and rst-nas
        // gets code 17.
        assertEquals(2, pap("rst-acct", "rst-bob", PASSWORD).getCode());
        assertEquals("17", pap("rst-nas", "rst-bob", PASSWORD).getStringAttribute(-1, 18, null));   // the tariff allows rst-acct only

        RadiusPacket start = accounting(1, "rst-acct", "rst-bob", 11, 0);
        start.setAttribute(new RadiusAttribute(-1, 8, ByteBuffer.wrap(new byte[] { 10, 0, 0, 5 })));
        start.setAttribute(RadiusAttribute.newInstance(-1, 22, ByteBuffer.wrap("192.168.5.0/24 0.0.0.0 1".getBytes(StandardCharsets.US_ASCII))));   // Framed-Route
        send(start, 1815);
        awaitPs("rst-bob\trst-acct\t11\t", true);
        // Waits over a second so service 1 counts at least one second of time.
        Thread.sleep(1100);
        acct(3, "rst-acct", "rst-bob", 11, 5000, null);   // an Interim is answered once billed
        // The open session has status 0 and the Interim's 5000 octets already billed; after the
        // Stop its status becomes 1.
        assertEquals("5000 0", session("rst-bob", 11, "input_octets, status"));
        acct(2, "rst-acct", "rst-bob", 11, 8000, null);
        awaitPs("rst-bob\trst-acct\t11\t", false);

        int log = id("SELECT id FROM log_session_1_" + MONTH + " WHERE session_id = 'rst-bob-11'");
        int cid = id("SELECT id FROM contract WHERE title = 'rst-bob'");
        assertEquals("8000 167772165 1", session("rst-bob", 11, "input_octets, ipaddr, status"));
        String detail = "SELECT SUM(amount) FROM session_detail_1_" + MONTH + " WHERE session_id = ? AND sid = ?";
        String account = "SELECT SUM(summa) FROM session_account_1_" + MONTH + " WHERE session_id = ? AND sid = ?";
        assertEquals("8000", row(detail, log, 2));
        // 8000 octets at 1.00 per 1000 give 8.00000 for service 2.
        assertEquals("8.00000", row(account, log, 2));
        int seconds = id(detail, log, 1);
        assertTrue(seconds >= 1);
        // Service 1 costs 0.6 per 60 s, so each counted second is 0.01.
        assertEquals(seconds * 0.01, Double.parseDouble(row(account, log, 1)), 0.0001);
        double cost = Double.parseDouble(session("rst-bob", 11, "session_cost"));
        assertEquals(8 + seconds * 0.01, cost, 0.0001);
        // login_account sums the same traffic per login: 8000 octets for 8.00.
        assertEquals("8000 8.00000", row("SELECT SUM(amount), SUM(sum) FROM login_account_1_" + MONTH + " WHERE lid = ? AND sid = 2", lid("rst-bob")));
        assertEquals("3232236800 4294967040", row("SELECT net, mask FROM session_net_1_" + MONTH + " WHERE session_id = ?", log));
        GregorianCalendar periodStart = new GregorianCalendar();
        periodStart.add(GregorianCalendar.DAY_OF_YEAR, -1);   // as the event script opened it
        // The start date must be the one the event script set, one day before today.
        assertEquals(TimeUtils.format(periodStart, "yyyy-MM-dd"), row("SELECT DATE(start) FROM calculate_period_1 WHERE cid = ?", cid));
        // The balance is the payment of 100 less the session cost, rst-bob having no limit.
        assertEquals(100 - cost, new BalanceUtils(con).getBalance(new Date(), cid).doubleValue(), 0.0001);
    }

    /**
     * On rst-acct rst-erin pays only for input octets: the Interim bills 5000 (5.00), the Stop
     * adds none, yet its 7000 output octets must still reach the row.
     */
    @Test
    void aStopThatAddsNoCostStillLeavesItsCountersInTheRow() throws Exception {
        start("rst-acct", "rst-erin", 72, null);
        acct(3, "rst-acct", "rst-erin", 72, 5000, null);
        RadiusPacket stop = accounting(2, "rst-acct", "rst-erin", 72, 5000);   // no more billed input, time is free
        stop.setIntAttribute(-1, 43, 7000);   // output octets are not billed on rst-acct
        send(stop, 1815);
        awaitPs("rst-erin\trst-acct\t72\t", false);
        assertEquals("5000 7000 5.00000 1", session("rst-erin", 72, "input_octets, output_octets, session_cost, status"));
    }

    @Test
    void aSessionLostByARestartIsTakenUpWithoutBillingItTwice() throws Exception {
        assertEquals(2, pap("rst-acct", "rst-erin", PASSWORD).getCode());   // also makes this month's tables
        // A log row for rst-erin-71 is written by hand as though 3000 octets (cost 3) were billed
        // before a restart; the Interim reporting 5000 in total must take up that row, not open a
        // second, and bill only the 2000 more, so one row costs 5.00.
        exec("INSERT INTO log_session_1_" + MONTH + " (lid, nas_id, nas_port, session_id, session_start, session_stop, session_cost, from_number,"
            + " to_number, login_name) VALUES (?, ?, '71', 'rst-erin-71', NOW(), NOW(), 3, '', '', 'rst-erin')",
            lid("rst-erin"), id("SELECT id FROM nas WHERE identifier = 'rst-acct'"));
        // LAST_INSERT_ID() here is the log row just inserted, so the detail row points at it.
        exec("INSERT INTO session_detail_1_" + MONTH + " (session_id, sid, cid, dtime, amount) VALUES (LAST_INSERT_ID(), 2, ?, NOW(), 3000)",
            id("SELECT id FROM contract WHERE title = 'rst-erin'"));
        acct(3, "rst-acct", "rst-erin", 71, 5000, null);   // the NAS's totals since the session began
        // The Stop repeats the same total, so nothing more is billed while the session ends.
        assertEquals("1 5.00000", row("SELECT COUNT(*), SUM(session_cost) FROM log_session_1_" + MONTH + " WHERE session_id = 'rst-erin-71'"));
        stop("rst-acct", "rst-erin", 71, 5000);
    }

    /**
     * Each rst-lNN login has one limit row meant to refuse it, and the reply's code must equal NN.
     */
    @Test
    void loginLimitsRefuseWithTheirCodes() throws Exception {
        for (String code : new String[] { "22", "23", "24", "25", "27" }) {
            RadiusPacket p = request((byte)1, "rst-nas", "rst-l" + code);
            RadiusUtils.setPapPassword(p, SECRET, "x");
            // 555 and 777 are the values in the rst-l22 and rst-l27 limit rows.
            p.setStringAttribute(-1, 30, "555");   // called
            p.setStringAttribute(-1, 31, "777");   // calling
            assertEquals(code, send(p, 1814).getStringAttribute(-1, 18, null), "rst-l" + code);
        }
    }

    /**
     * With max_session 1 and one session open, rst-carol's next Access-Request is refused with 21;
     * a second Start is accounted anyway, so the woken checker must send a Disconnect-Request for
     * her.
     */
    @Test
    void aLoginOverItsSessionLimitIsRefusedAndKilled() throws Exception {
        start("rst-acct", "rst-carol", 31, null);
        assertEquals("21", pap("rst-acct", "rst-carol", PASSWORD).getStringAttribute(-1, 18, null));
        start("rst-acct", "rst-carol", 32, null);
        // Wakes the checker at once instead of waiting for its own period.
        nudge(ConnectionCountChecker.class);
        assertNotNull(disconnect("rst-carol", -1, 3000));
        stop("rst-acct", "rst-carol", 31);
        stop("rst-acct", "rst-carol", 32);
    }

    /**
     * The kill command names both NAS and login, so only rst-frank's session on rst-acct may be
     * counted and disconnected; his rst-r2a session and rst-erin's rst-acct session must be left
     * alone.
     */
    @Test
    void adminKillDisconnectsTheLoginOnTheNamedNasOnly() throws Exception {
        start("rst-acct", "rst-frank", 81, null);
        start("rst-r2a", "rst-frank", 82, null);
        start("rst-acct", "rst-erin", 83, null);
        // The reply counts the sessions the command killed.
        assertEquals("Killed: 1\n", admin("kill -nas rst-acct -login 11"));   // rst-frank is login 11
        assertNotNull(disconnect("rst-frank", 81, 3000));
        stop("rst-acct", "rst-frank", 81);   // the NAS ends the session: it leaves ps
        stop("rst-r2a", "rst-frank", 82);
        stop("rst-acct", "rst-erin", 83);
    }

    @Test
    void monthBreakKillsSessionsStartedBeforeTheBorder() throws Exception {
        // rst-idle has month.break=1, so its breaker is the helper woken below.
        start("rst-idle", "rst-frank", 53, null);
        RadiusPacket killed = null;
        for (int i = 0; i < 50 && killed == null; i++) {   // each pass kills a candidate at random
            nudge(ConnectionBreaker.class);
            killed = disconnect("rst-frank", 53, 200);
        }
        assertNotNull(killed);
        stop("rst-idle", "rst-frank", 53);
    }

    @Test
    void silentSessionsAreDroppedAsZombies() throws Exception {
        // Both sessions fall silent past drop.sleep.timeout, then only port 51 sends an Interim,
        // so the woken checker must drop 52 with status 2 and keep 51.
        start("rst-idle", "rst-frank", 51, null);
        start("rst-idle", "rst-frank", 52, null);
        Thread.sleep(3200);   // drop.sleep.timeout=2, in whole seconds
        acct(3, "rst-idle", "rst-frank", 51, 0, null);
        nudge(ZombiChecker.class);
        awaitPs("rst-frank\trst-idle\t52\t", false);
        assertEquals("2", session("rst-frank", 52, "status"));
        assertTrue(admin("ps").contains("rst-frank\trst-idle\t51\t"));
        stop("rst-idle", "rst-frank", 51);
    }

    @Test
    void sessionsWithoutUpdatesAreSuspended() throws Exception {
        // After max.update.timeout without an update the session shows as suspended in ps; a
        // single Interim must make it working again.
        start("rst-idle", "rst-frank", 54, null);
        Thread.sleep(4200);   // max.update.timeout=3, in whole seconds
        nudge(UpdateSuspendedSetter.class);
        awaitPs("rst-frank\trst-idle\t54\tsuspended", true);
        acct(3, "rst-idle", "rst-frank", 54, 0, null);
        assertTrue(admin("ps").contains("rst-frank\trst-idle\t54\tworking"));
        stop("rst-idle", "rst-frank", 54);
    }

    @Test
    void anAcceptedSessionWaitsForItsStartAndIsRemovedWithoutOne() throws Exception {
        // An Accept with NAS-Port 56 lists the session as waiting until its Start arrives; for
        // port 57 no Start comes, so after max.wait.timeout the woken remover must drop it.
        RadiusPacket accept = request((byte)1, "rst-idle", "rst-frank");
        accept.setIntAttribute(-1, 5, 56);
        RadiusUtils.setPapPassword(accept, SECRET, "x");
        assertEquals(2, send(accept, 1814).getCode());
        awaitPs("rst-frank\trst-idle\t56\twaiting", true);
        start("rst-idle", "rst-frank", 56, null);
        awaitPs("rst-frank\trst-idle\t56\tworking", true);
        stop("rst-idle", "rst-frank", 56);

        accept.setIntAttribute(-1, 5, 57);
        assertEquals(2, send(accept, 1814).getCode());
        awaitPs("rst-frank\trst-idle\t57\twaiting", true);
        Thread.sleep(3200);   // max.wait.timeout=2, in whole seconds
        nudge(WaitRemover.class);
        awaitPs("rst-frank\trst-idle\t57\t", false);
    }

    @Test
    void addressesNoSessionUsesAreFreed() throws Exception {
        long live = 0x0A000037L;
        long stale = 0x0A000063L;
        start("rst-acct", "rst-erin", 55, "10.0.0.55");
        DialUpRadiusProcessor.usedAddressSet.put(stale, 0);
        for (int i = 0; i < 50 && DialUpRadiusProcessor.usedAddressSet.containsKey(stale); i++) {   // freed on the second pass
            nudge(UsedConnectionsMonitor.class);
            Thread.sleep(100);
        }
        assertFalse(DialUpRadiusProcessor.usedAddressSet.containsKey(stale));
        assertTrue(DialUpRadiusProcessor.usedAddressSet.containsKey(live));
        stop("rst-acct", "rst-erin", 55);
        assertFalse(DialUpRadiusProcessor.usedAddressSet.containsKey(live));
    }

    @Test
    void dynamicDnsRegistersTheHostAtStartAndDeletesItAtStop() throws Exception {
        // The server sends its updates to loopback port 53 (dyn.dns.resolver); this socket answers
        // them.
        try (DatagramSocket dns = new DatagramSocket(53, LOCAL)) {
            dns.setSoTimeout(5000);
            start("rst-dns", "rst-dave@rst.example", 61, "10.0.0.61");
            Message update = dnsUpdate(dns);
            assertEquals("rst.example.", update.getSectionArray(Section.ZONE)[0].getName().toString());
            Record[] records = update.getSectionArray(Section.UPDATE);   // the old A records go, the new one comes
            // The last record of the update section is the new A record; the name is the login
            // with '@' turned into '-', under the zone.
            Record a = records[records.length - 1];
            assertEquals("rst-dave-rst.example.rst.example. A 3600 10.0.0.61", a.getName() + " " + Type.string(a.getType()) + " " + a.getTTL()
                + " " + a.rdataToString());
            stop("rst-dns", "rst-dave@rst.example", 61);
            Record delete = dnsUpdate(dns).getSectionArray(Section.UPDATE)[0];
            // At the Stop the update's first record deletes every record of that name (type ANY).
            assertEquals("rst-dave-rst.example.rst.example. ANY", delete.getName() + " " + Type.string(delete.getType()));
        }
    }

    /** A DNS UPDATE signed with the shared key, answered NOERROR. */
    private static Message dnsUpdate(DatagramSocket dns) throws Exception {
        // Receives one update and checks it is signed with the shared key name and secret before
        // replying.
        DatagramPacket got = new DatagramPacket(new byte[4096], 4096);
        dns.receive(got);
        byte[] data = Arrays.copyOf(got.getData(), got.getLength());
        Message m = new Message(data);
        assertEquals(Opcode.UPDATE, m.getHeader().getOpcode());
        // Verifying needs the message bytes as received, so the raw data is passed along with the
        // parsed message.
        assertEquals(Rcode.NOERROR, new TSIG(TSIG.HMAC_MD5, "rst-key.", DNS_KEY).verify(m, data, data.length, null));
        // The reply copies the update's id and sets QR and the UPDATE opcode; its rcode is left at
        // NOERROR, so the server sees success.
        Message answer = new Message(m.getHeader().getID());
        answer.getHeader().setFlag(Flags.QR);
        answer.getHeader().setOpcode(Opcode.UPDATE);
        byte[] out = answer.toWire();
        dns.send(new DatagramPacket(out, out.length, got.getSocketAddress()));
        return m;
    }

    @Test
    void rejectToAcceptLetsAPoorContractInWithTheNasAttributesAndRecordsIt() throws Exception {
        // rst-poor is refused with code 4 elsewhere, but rst-r2a turns that into an Accept with
        // its configured Filter-Id, while attribute 18 still carries 4.
        RadiusPacket accept = pap("rst-r2a", "rst-poor", "x");
        assertEquals(2, accept.getCode());
        assertEquals("pay-first", accept.getStringAttribute(-1, 11, null));
        assertEquals("4", accept.getStringAttribute(-1, 18, null));
        String recorded = null;
        for (int i = 0; i < 30 && recorded == null; i++) {   // written by a pool thread
            Thread.sleep(100);
            recorded = ServerUtils.tableExists(con, "dialup_reject_to_accept_1")
                ? row("SELECT cid, code FROM dialup_reject_to_accept_1 WHERE ip = INET_ATON('10.9.9.9')") : null;
        }
        assertEquals(id("SELECT id FROM contract WHERE title = 'rst-poor'") + " 4", recorded);
    }

    @Test
    void busEventsActOnLiveSessions() throws Exception {
        int cid = id("SELECT id FROM contract WHERE title = 'rst-erin'");
        int lid = lid("rst-erin");
        start("rst-acct", "rst-erin", 41, null);
        fire(new LimitChangedEvent(cid, new BigDecimal(1000)));   // a limit over the balance leaves nothing to bill
        acct(3, "rst-acct", "rst-erin", 41, 5000, null);
        // The Interim reports totals, so with the limit above the balance its 5000 octets cost
        // nothing.
        assertEquals("0.00000", session("rst-erin", 41, "session_cost"));
        fire(new LimitChangedEvent(cid, BigDecimal.ZERO));
        acct(3, "rst-acct", "rst-erin", 41, 5000, null);
        // With the limit back to 0 the same 5000-octet total now bills 5.00 once.
        assertEquals("5.00000", session("rst-erin", 41, "session_cost"));
        stop("rst-acct", "rst-erin", 41, 5000);

        start("rst-acct", "rst-erin", 42, null);
        // A drop event with the session's log id ends the session without a disconnect: it leaves
        // ps and its status becomes 2.
        fire(new DialupSessionDropEvent(1, id("SELECT id FROM log_session_1_" + MONTH + " WHERE session_id = 'rst-erin-42'")));
        awaitPs("rst-erin\trst-acct\t42\t", false);
        assertEquals("2", session("rst-erin", 42, "status"));

        // Each event, on its own port from 43 to 47, must make the server send a
        // Disconnect-Request: a break by log id, a changed login, a deleted login, contract status
        // 3 and a changed tariff.
        List<IntFunction<BillingBusEvent>> kills = Arrays.asList(log -> new DialupSessionBreakEvent(1, log),
            log -> new LoginChangedEvent(1, lid, false, null, null), log -> new LoginDeleteEvent(1, lid), log -> new StatusChangedEvent(cid, 3),
            log -> new TariffChangedEvent(cid));
        for (int port = 43; port < 43 + kills.size(); port++) {
            start("rst-acct", "rst-erin", port, null);
            if (port == 47) {   // the tree was edited since the session began
                exec("UPDATE tariff_tree SET changed = changed + INTERVAL 1 SECOND WHERE title = 'rst-traffic'");
            }
            fire(kills.get(port - 43).apply(id("SELECT id FROM log_session_1_" + MONTH + " WHERE session_id = ?", "rst-erin-" + port)));
            assertNotNull(disconnect("rst-erin", port, 3000), "port " + port);
            stop("rst-acct", "rst-erin", port);
        }
    }

    private static void fire(BillingBusEvent event) {
        BillingEventBus.getInstance().fireEvents(Arrays.asList(event));
    }

    @Test
    void setLevelsSetsTheContractLevelsAndSavesThem() throws Exception {
        int cid = id("SELECT id FROM contract WHERE title = 'rst-alice'");
        try {
            // set_levels reads contract-id, tab, level lines after the command; the levels file in
            // the working directory must then hold the same text.
            assertEquals("OK levels set\n", admin("set_levels\n" + cid + "\t3\n"));
            assertEquals(3, LevelManager.getLevel(cid));
            assertEquals(cid + "\t3", new String(Files.readAllBytes(Paths.get("levels")), StandardCharsets.ISO_8859_1));
        } finally {
            // Sends set_levels with no lines and deletes the file, even when an assertion failed.
            admin("set_levels\n");
            Files.deleteIfExists(Paths.get("levels"));
        }
    }

    @Test
    void authenticationEventsReachTheEventScript() throws Exception {
        pap("rst-nas", "rst-dave@rst.example", PASSWORD);
        // The script stored the error code and the realm, the part of the name after '@': 0 with
        // the right password, 2 with a wrong one.
        assertEquals("0 rst.example", System.getProperty("rst.auth.rst-dave@rst.example"));
        pap("rst-nas", "rst-dave@rst.example", "wrong");
        assertEquals("2 rst.example", System.getProperty("rst.auth.rst-dave@rst.example"));
    }

    @Test
    void peapMsChapV2AcceptsWithTheTlsKeysAndRejectsAWrongPassword() throws Exception {
        PeapClient client = new PeapClient();
        // The Accept must end the EAP with Success and carry MPPE keys that decrypt to the
        // client's TLS key material.
        RadiusPacket accept = peap(client, PASSWORD);
        assertEquals(2, accept.getCode());
        assertEquals(EAPMessage.CODE_SUCCESS, accept.getByteAttribute(-1, 79, null)[0]);
        assertArrayEquals(Arrays.copyOfRange(client.key, 0, 32), mppeKey(accept, 17, client.requestAuthenticator));   // MS-MPPE-Recv-Key
        assertArrayEquals(Arrays.copyOfRange(client.key, 32, 64), mppeKey(accept, 16, client.requestAuthenticator));  // MS-MPPE-Send-Key

        RadiusPacket reject = peap(new PeapClient(), "wrong");
        assertEquals(3, reject.getCode());
        assertEquals(EAPMessage.CODE_FAILURE, reject.getByteAttribute(-1, 79, null)[0]);
    }

    /** The supplicant's TLS end; its key is the RFC 5216 key material. */
    private static class PeapClient extends TLSTunnelTest.Client {
        /**
         * Authenticator of the last request sent; the keys in the final Accept are hidden with it,
         * so mppeKey needs it.
         */
        byte[] requestAuthenticator;
    }

    /**
     * PEAPv0 for rst-peap: TLS in EAP-PEAP fragments over RADIUS (State carried), then the inner
     * identity, EAP-MSCHAPv2 (a failure is acknowledged, not retried) and the Result TLV. Returns
     * the first reply that is not an Access-Challenge.
     */
    private static RadiusPacket peap(PeapClient client, String password) throws Exception {
        TlsClientProtocol tls = new TlsClientProtocol();
        ByteArrayOutputStream tlsIn = new ByteArrayOutputStream();
        byte type = EAPMessage.TYPE_IDENTITY;
        byte[] data = "rst-peap".getBytes(StandardCharsets.US_ASCII);
        byte eapId = 0;
        byte[] state = null;
        // Each round trip echoes the reply's State and EAP identifier, and TLS bytes are gathered
        // across fragments and given to TLS only when the last fragment arrives.
        while (true) {
            RadiusPacket p = request((byte)1, "rst-nas", "rst-peap");
            p.setAttributes(-1, 79, new EAPMessage(EAPMessage.CODE_RESPONSE, eapId, type, ByteBuffer.wrap(data)).toRadiusAttributes());
            if (state != null) {
                p.setAttribute(new RadiusAttribute(-1, 24, ByteBuffer.wrap(state)));
            }
            // Overwritten per request, so it holds the authenticator of the request that gets the
            // final reply.
            client.requestAuthenticator = p.authenticator;
            RadiusPacket reply = send(p, 1814);
            if (reply.getCode() != 11) {
                return reply;
            }
            state = reply.getByteAttribute(-1, 24, null);
            EAPMessage eap = EAPMessage.newEAPMessage(reply);
            assertEquals(EAPMessage.TYPE_PEAP, eap.type);
            eapId = eap.identifier;
            type = EAPMessage.TYPE_PEAP;
            ByteBuffer bb = eap.getData();
            byte flags = bb.get();
            if ((flags & 0x20) != 0) {   // Start
                tls.connect(client);
            } else {
                if ((flags & 0x80) != 0) {   // TLS message length
                    bb.getInt();
                }
                while (bb.hasRemaining()) {
                    tlsIn.write(bb.get());
                }
                if ((flags & 0x40) == 0) {   // no more fragments
                    tls.offerInput(tlsIn.toByteArray());
                    tlsIn.reset();
                    // Decrypted application data: one inner message, or nothing while the
                    // handshake is still running.
                    byte[] inner = new byte[tls.getAvailableInputBytes()];
                    tls.readInput(inner, 0, inner.length);
                    if (inner.length > 0) {
                        byte[] answer = answer(inner, password);
                        tls.writeApplicationData(answer, 0, answer.length);
                    }
                }
            }
            // flags 0 (PEAPv0), then the TLS records; without records it acknowledges a fragment
            data = new byte[1 + tls.getAvailableOutputBytes()];
            tls.readOutput(data, 1, data.length - 1);
        }
    }

    /** The answer to one message in the tunnel: PEAPv0 type and data, but the Result TLV comes as a whole EAP packet. */
    private static byte[] answer(byte[] m, String password) throws Exception {
        byte[] name = "rst-peap".getBytes(StandardCharsets.ISO_8859_1);
        // An identity request is the lone type byte, and the reply is that type followed by the
        // name.
        if (m[0] == EAPMessage.TYPE_IDENTITY && m.length == 1) {
            byte[] r = new byte[1 + name.length];
            r[0] = EAPMessage.TYPE_IDENTITY;
            System.arraycopy(name, 0, r, 1, name.length);
            return r;
        }
        if (m[0] == EAPMessage.TYPE_EAP_MSCHAP_V2 && m[1] == 1) {
            // Challenge (type, opcode, id, length, size, 16 bytes) → Response: type, opcode 2, id, length, size 49,
            // peer challenge, 8 zeros, NT-Response, flags, name
            byte[] peer = RadiusUtils.next(16);
            Method nt = MSUtils.class.getDeclaredMethod("generateNTResponse", byte[].class, byte[].class, byte[].class, byte[].class);
            nt.setAccessible(true);
            // The challenge sits at offsets 6 to 21, after type, opcode, id, two length bytes and
            // the value size.
            byte[] ntResponse = (byte[])nt.invoke(null, Arrays.copyOfRange(m, 6, 22), peer, name, password.getBytes(StandardCharsets.UTF_16LE));
            // Type at 0, opcode 1, id 2, length 3 to 4, size 5, peer challenge 6 to 21, reserved
            // 22 to 29, NT response 30 to 53, flags 54, name from 55; the length fits the low byte
            // alone, 62 for the 8-byte name.
            byte[] r = new byte[55 + name.length];
            r[0] = EAPMessage.TYPE_EAP_MSCHAP_V2;
            r[1] = 2;
            r[2] = m[2];
            r[4] = (byte)(r.length - 1);
            r[5] = 49;
            System.arraycopy(peer, 0, r, 6, 16);
            System.arraycopy(ntResponse, 0, r, 30, 24);
            System.arraycopy(name, 0, r, 55, name.length);
            return r;
        }
        if (m[0] == EAPMessage.TYPE_EAP_MSCHAP_V2) {   // Success (3) or Failure (4), acknowledged by its opcode
            return new byte[] { m[0], m[1] };
        }
        // EAP-Request/TLV with a Result TLV: the status is echoed
        return new byte[] { EAPMessage.CODE_RESPONSE, m[1], 0, 11, EAPMessage.TYPE_EAP_TLV, (byte)0x80, 3, 0, 2, 0, m[10] };
    }

    /** RFC 2548 2.4.2: the key hidden in MS-MPPE-Send-Key (16) / MS-MPPE-Recv-Key (17). */
    private static byte[] mppeKey(RadiusPacket reply, int type, byte[] requestAuthenticator) throws Exception {
        // The value is a 2-byte salt and 16-byte blocks; the first block is XORed with MD5 of
        // secret, request authenticator and salt, each later one with MD5 of secret and the
        // previous cipher block.
        byte[] v = reply.getByteAttribute(311, type, null);
        byte[] plain = new byte[v.length - 2];
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(SECRET);
        md5.update(requestAuthenticator);
        md5.update(v, 0, 2);   // salt
        // digest() resets the MD5, so each pass starts a new hash from the secret and the block
        // just used.
        for (int i = 2; i < v.length; i += 16) {
            byte[] b = md5.digest();
            for (int j = 0; j < 16; j++) {
                plain[i - 2 + j] = (byte)(v[i + j] ^ b[j]);
            }
            md5.update(SECRET);
            md5.update(v, i, 16);
        }
        // plain[0] is the key length, so the key is the bytes after it and the rest of the last
        // block is padding.
        return Arrays.copyOfRange(plain, 1, 1 + plain[0]);
    }

    @Test
    void msChapV2SuccessCarriesTheIdentOfTheResponse() throws Exception {
        byte[] challenge = RadiusUtils.next(16);
        byte[] peer = RadiusUtils.next(16);
        Method nt = MSUtils.class.getDeclaredMethod("generateNTResponse", byte[].class, byte[].class, byte[].class, byte[].class);
        nt.setAccessible(true);
        byte[] response = new byte[50];
        response[0] = 7;   // Ident, then Flags, Peer-Challenge, 8 reserved bytes and the NT-Response (RFC 2548)
        System.arraycopy(peer, 0, response, 2, 16);
        System.arraycopy((byte[])nt.invoke(null, challenge, peer, "rst-alice".getBytes(StandardCharsets.ISO_8859_1),
            PASSWORD.getBytes(StandardCharsets.UTF_16LE)), 0, response, 26, 24);
        RadiusPacket ms = request((byte)1, "rst-nas", "rst-alice");
        ms.setAttribute(new RadiusAttribute(311, 11, ByteBuffer.wrap(challenge)));
        ms.setAttribute(new RadiusAttribute(311, 25, ByteBuffer.wrap(response)));
        byte[] success = send(ms, 1814).getByteAttribute(311, 26, null);
        // The response's ident byte, 7, must come back as the first byte of the success attribute,
        // followed by 'S='.
        assertEquals(7, success[0]);
        assertEquals("S=", new String(success, 1, 2, StandardCharsets.US_ASCII));
    }

    @Test
    void theAdminPortListensOnLoopbackOnly() throws Exception {
        assertTrue(admin("status").startsWith("Module: 1"));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", 1899).close());
    }

    @Test
    void aCardWhosePatternIsGoneIsRefused() throws Exception {
        // pattern_id -1 names no pattern, so the card must be refused with code 8 and keep status
        // 1; the finally deletes it even when an assertion fails.
        exec("INSERT INTO card (mid, code, pin, pattern_id, type, status, date1) VALUES (1, '5550002', '1234', -1, 1, 1, '2000-01-01')");
        try {
            RadiusPacket reject = pap("rst-nas", "5550002", "1234");
            assertEquals(3, reject.getCode());
            assertEquals("8", reject.getStringAttribute(-1, 18, null));
            assertEquals("1", row("SELECT status FROM card WHERE code = '5550002'"));
        } finally {
            exec("DELETE FROM card WHERE code = '5550002'");
        }
    }

    @Test
    void aNasReloadedUnderANewNameOrIdIsFoundAndListedOnlyAsItIsNow() throws Exception {
        exec("INSERT INTO nas (mid, ip, identifier, secret, config, date1) VALUES (1, INET_ATON('127.0.0.1'), 'rst-old-name', 'testing123', 'service.time=1', '2000-01-01')");
        EventProcessor.getInstance().request(new NasListModifiedEvent(1));
        // NasListModifiedEvent makes the server reload the nas table, after which the new NAS must
        // be accepted, the old identifier must get no reply and the new one must be accepted.
        assertEquals(2, pap("rst-old-name", "rst-alice", PASSWORD).getCode());
        exec("UPDATE nas SET identifier = 'rst-new-name' WHERE identifier = 'rst-old-name'");
        EventProcessor.getInstance().request(new NasListModifiedEvent(1));
        assertNull(pap("rst-old-name", "rst-alice", PASSWORD));
        assertEquals(2, pap("rst-new-name", "rst-alice", PASSWORD).getCode());

        // the row again under a new id: its open session is listed once
        start("rst-new-name", "rst-frank", 91, null);
        exec("INSERT INTO nas (mid, ip, identifier, secret, config, date1) SELECT mid, ip, identifier, secret, config, date1 FROM nas WHERE identifier = 'rst-new-name'");
        // LAST_INSERT_ID() is the copy just made, so only the older row is deleted.
        exec("DELETE FROM nas WHERE identifier = 'rst-new-name' AND id < LAST_INSERT_ID()");
        EventProcessor.getInstance().request(new NasListModifiedEvent(1));
        // After the reload under the new id, rst-frank's open session on port 91 must appear
        // exactly once in ps.
        assertEquals(1, admin("ps").lines().filter(l -> l.startsWith("rst-frank\t") && l.endsWith("\t91\tworking")).count());
        acct(2, "rst-new-name", "rst-frank", 91, 0, null);
        awaitPs("\t91\t", false);
    }

    @Test
    void aTariffGivenToASessionThatHadNoneKillsIt() throws Exception {
        exec("INSERT INTO contract (title, date1) VALUES ('rst-gina', '2000-01-01')");
        int cid = lastId();
        exec("INSERT INTO login (mid, cid, login, login_alias, pswd, date1) VALUES (1, ?, 13, 'rst-gina', 'x', '2000-01-01')", cid);
        // rst-gina's contract has no tariff when the session starts; giving it rst-traffic and
        // firing TariffChangedEvent must disconnect the session.
        start("rst-acct", "rst-gina", 91, null);
        exec("INSERT INTO contract_tariff (cid, tree_id, date1) VALUES (?, ?, '2000-01-01')", cid, id("SELECT id FROM tariff_tree WHERE title = 'rst-traffic'"));
        fire(new TariffChangedEvent(cid));
        assertNotNull(disconnect("rst-gina", 91, 3000));
        stop("rst-acct", "rst-gina", 91);
    }
}
