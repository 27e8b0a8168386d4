package ru.seltevo.bgbilling.kernel.network.radius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.SetupTest;
import ru.seltevo.common.Utils;
import seltevo.billing.server.radius.Radius;
import seltevo.billing.server.radius.RadiusSetup;

/**
 * The RADIUS server as "Radius start" builds it (shipped radius.properties, the dial-up processor,
 * MariaDB), driven over UDP and its admin port.
 */
class RadiusServerTest {

    private static final byte[] SECRET = "testing123".getBytes(StandardCharsets.US_ASCII);
    private static final String PASSWORD = "correct-horse-battery";
    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

    private static Connection con;
    private static DatagramSocket forward;
    private static byte id;

    @BeforeAll
    static void start() throws Exception {
        con = new RadiusSetup("radius").getDBConnectionFromPool();
        SetupTest.createSchema(con);
        cleanUp();
        forward = new DatagramSocket(0, LOCAL);
        forward.setSoTimeout(3000);
        String conf = "service.time=1\r\nattrset.1.attributes=Filter-Id=gold\r\ncard.activate.service=0\r\nradius.forward.host=127.0.0.1\r\n"
            + "radius.forward.port=" + forward.getLocalPort() + "\r\nradius.forward.user.name.prefix=fw-";
        exec("INSERT INTO module_config (mid, `key`, value) VALUES (1, 'antispam.key.attributes', 'User-Name'), (1, 'antispam.reject.count', '3'),"
            + " (1, 'card.module.id', '1')");
        exec("INSERT INTO nas (mid, ip, identifier, secret, config, date1) VALUES (1, INET_ATON('127.0.0.1'), 'rst-nas', 'testing123', '" + conf + "', '2000-01-01')");
        exec("INSERT INTO nas (mid, ip, identifier, secret, config, script, date1) VALUES (1, INET_ATON('127.0.0.1'), 'rst-plain', 'testing123', '" + conf
            + "', 'response.setStringAttribute(-1, 18, \"plain\");', '2000-01-01'), (1, INET_ATON('127.0.0.1'), 'rst-method', 'testing123', '" + conf
            + "', 'void processRequest(a, b, c, d, e) {} void postprocessRequest(request, response, setup, con, conSlave) { response.setStringAttribute(-1, 18, \"post\"); }', '2000-01-01')");
        exec("INSERT INTO tariff_tree (title, changed) VALUES ('rst', NOW())");
        int tree = lastId();
        exec("INSERT INTO tariff_node (tree_id, type, sid, params) VALUES (" + tree + ", 'price', 1, 'cost=1 divisor=60 attr_set=1')");
        contract("rst-alice", 0, 0, 100, tree);
        exec("INSERT INTO login (mid, cid, login, login_alias, pswd, date1) VALUES (1, " + lastCid + ", 1, 'rst-alice', '" + PASSWORD + "', '2000-01-01')");
        exec("INSERT INTO login (mid, cid, login, login_alias, pswd, status, date1) VALUES (1, " + lastCid + ", 2, 'rst-locked', 'x', 1, '2000-01-01')");
        contract("rst-closed", 3, 0, 100, tree);
        exec("INSERT INTO login (mid, cid, login, login_alias, pswd, date1) VALUES (1, " + lastCid + ", 3, 'rst-closed', 'x', '2000-01-01')");
        contract("rst-poor", 0, 10, 0, tree);
        exec("INSERT INTO login (mid, cid, login, login_alias, pswd, date1) VALUES (1, " + lastCid + ", 4, 'rst-poor', 'x', '2000-01-01')");
        exec("INSERT INTO contract_pattern (title, tree_id) VALUES ('rst-card ${card}', " + tree + ")");
        exec("INSERT INTO card (mid, code, pin, pattern_id, type, status, date1) VALUES (1, '5550001', '1234', " + lastId() + ", 1, 1, '2000-01-01')");

        Radius.main(new String[] { "start" });
    }

    @AfterAll
    static void stop() throws Exception {
        cleanUp();
        forward.close();
        con.close();
    }

    private static int lastCid;

    private static void contract(String title, int status, int limit, int payment, int tree) throws Exception {
        exec("INSERT INTO contract (title, status, closesumma, date1) VALUES ('" + title + "', " + status + ", " + limit + ", '2000-01-01')");
        lastCid = lastId();
        exec("INSERT INTO payment (cid, dt, pt, summa) VALUES (" + lastCid + ", CURDATE(), 1, " + payment + ")");
        exec("INSERT INTO contract_tariff (cid, tree_id, date1) VALUES (" + lastCid + ", " + tree + ", '2000-01-01')");
    }

    private static void cleanUp() throws Exception {
        exec("DELETE FROM module_config WHERE mid = 1 AND `key` IN ('antispam.key.attributes', 'antispam.reject.count', 'card.module.id')");
        exec("DELETE FROM nas WHERE identifier LIKE 'rst-%'");
        exec("DELETE FROM payment WHERE cid IN (SELECT id FROM contract WHERE title LIKE 'rst-%')");
        exec("DELETE FROM contract_tariff WHERE cid IN (SELECT id FROM contract WHERE title LIKE 'rst-%')");
        exec("DELETE FROM login WHERE login_alias LIKE 'rst-%' OR login_alias = '5550001'");
        exec("DELETE FROM contract WHERE title LIKE 'rst-%'");
        exec("DELETE FROM contract_pattern WHERE title LIKE 'rst-%'");
        exec("DELETE FROM card WHERE code = '5550001'");
        exec("DELETE FROM tariff_node WHERE tree_id IN (SELECT id FROM tariff_tree WHERE title = 'rst')");
        exec("DELETE FROM tariff_tree WHERE title = 'rst'");
    }

    private static void exec(String sql) throws Exception {
        try (Statement st = con.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    private static int lastId() throws Exception {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT LAST_INSERT_ID()")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static RadiusPacket request(byte code, String nas, String user) {
        RadiusPacket p = new RadiusPacket(code, id++);
        p.setStringAttribute(-1, 32, nas);
        p.setStringAttribute(-1, 1, user);
        if (code == 1) {
            p.setAttribute(new RadiusAttribute(-1, 80, ByteBuffer.wrap(new byte[16])));
        }
        return p;
    }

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
            return RadiusPacket.parse(ByteBuffer.wrap(buf, 0, answer.getLength()));
        }
    }

    private static RadiusPacket pap(String nas, String user, String password) throws Exception {
        RadiusPacket p = request((byte)1, nas, user);
        RadiusUtils.setPapPassword(p, SECRET, password);
        return send(p, 1814);
    }

    private static String admin(String command) throws Exception {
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
        byte[] response = new byte[50];
        System.arraycopy(peer, 0, response, 2, 16);
        System.arraycopy(ntResponse, 0, response, 26, 24);
        RadiusPacket ms = request((byte)1, "rst-nas", "rst-alice");
        ms.setAttribute(new RadiusAttribute(311, 11, ByteBuffer.wrap(challenge)));
        ms.setAttribute(new RadiusAttribute(311, 25, ByteBuffer.wrap(response)));
        RadiusPacket msAccept = send(ms, 1814);
        assertEquals(2, msAccept.getCode());
        assertNotNull(msAccept.getAttribute(311, 26));
        assertNotNull(msAccept.getAttribute(311, 16));
        assertNotNull(msAccept.getAttribute(311, 17));

        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM "
                + "log_server_1_" + new java.text.SimpleDateFormat("yyyyMM").format(new java.util.Date()) + " WHERE requests LIKE '%rst-alice%Access-Accept%'")) {
            rs.next();
            assertTrue(rs.getInt(1) > 0);
        }
    }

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
        answer.setStringAttribute(-1, 103, md5(a1 + ":" + nonce + ":" + a2));
        RadiusPacket accept = send(answer, 1814);
        assertEquals(2, accept.getCode());
        assertNotNull(accept.getAttribute(-1, 106));
    }

    private static String md5(String s) throws Exception {
        return Utils.bytesToHexString(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))).toLowerCase();
    }

    @Test
    void rejectsCarryTheErrorCodeAndAnUnknownNasGetsNothing() throws Exception {
        assertEquals("2", pap("rst-nas", "rst-alice", "wrong").getStringAttribute(-1, 18, null));
        assertEquals("26", pap("rst-nas", "rst-locked", "x").getStringAttribute(-1, 18, null));
        assertEquals("33", pap("rst-nas", "rst-closed", "x").getStringAttribute(-1, 18, null));
        RadiusPacket poor = pap("rst-nas", "rst-poor", "x");
        assertEquals(3, poor.getCode());
        assertEquals("4", poor.getStringAttribute(-1, 18, null));
        assertNull(pap("rst-unknown-nas", "rst-alice", PASSWORD));
    }

    @Test
    void antispamBansAfterTheRejectCount() throws Exception {
        for (int i = 0; i < 3; i++) {
            assertEquals("14", pap("rst-nas", "rst-spammer", "x").getStringAttribute(-1, 18, null));
        }
        RadiusPacket banned = pap("rst-nas", "rst-spammer", "x");
        assertEquals(3, banned.getCode());
        assertNull(banned.getStringAttribute(-1, 18, null));
        assertTrue(admin("banlist").contains("rst-spammer"));
    }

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

    @Test
    void accountingIsAnsweredAndForwardedWithThePrefix() throws Exception {
        RadiusPacket start = request((byte)4, "rst-nas", "rst-alice");
        start.setIntAttribute(-1, 40, 1);
        start.setIntAttribute(-1, 5, 7);
        start.setStringAttribute(-1, 44, "rst-session");
        assertEquals(5, send(start, 1815).getCode());

        byte[] buf = new byte[4096];
        DatagramPacket got = new DatagramPacket(buf, buf.length);
        forward.receive(got);
        assertEquals("fw-rst-alice", RadiusPacket.parse(ByteBuffer.wrap(buf, 0, got.getLength())).getStringAttribute(-1, 1, null));
        Thread.sleep(1000);   // Start is answered before it is billed
        assertTrue(admin("ps").contains("rst-alice"), admin("ps"));

        start.setIntAttribute(-1, 40, 2);
        assertEquals(5, send(start, 1815).getCode());
        Thread.sleep(1000);
        assertTrue(admin("status").contains("Connections: 0"));
    }
}
