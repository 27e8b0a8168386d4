/*
 * Exercises the inspector loop as a NAS runs it, along with the script, change-of-authorization
 * and SNMP inspectors that newInstance builds from legacy class names. Con overrides getNas so
 * each connection points at the NAS built by start. Recording replaces the network with a list of
 * the requests the loop asked for. start must run after the connections exist and before any kill
 * or modify, because it links each Con to the NAS and calls init.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.PodNasConnectionInspector;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.ScriptNasConnectionInspector;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;

/**
 * The inspector loop as a NAS runs it: the inspector made from the NAS config by its (legacy)
 * class name, the NAS built with it, then started by init.
 */
class NasConnectionInspectorTest {

    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    private static final byte[] SECRET = "s3cret".getBytes();
    /**
     * Package prefix of the old class names that newInstance maps to current classes; for example,
     * ScriptNASConnectionInspector yields ScriptNasConnectionInspector.
     */
    private static final String LEGACY = "seltevo.billing.server.processor.";

    /** A connection whose NAS is the test's, without a NAS list. */
    private static final class Con extends NasConnection<DialUpSessionRealtime> {
        /**
         * Set by start and null until then, as the test on attributes relies on.
         */
        Nas<?, ?, ?> nas;

        Con(String port, String login) {
            // The session is what the inspectors read, and its NAS-Port also serves as the key of
            // the connection maps.
            super(new DialUpSessionRealtime(true, false), null, null, 1);
            session.setNasPort(port);
            session.setLoginName(login);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <N extends Nas<? extends NasConnection<?>, ?, ?>> N getNas() {
            // An unchecked cast, so callers receive the field as whatever NAS type they ask for.
            return (N) nas;
        }
    }

    /** Sends nothing: records what the loop asks for. */
    private static final class Recording extends NasConnectionInspector {
        /**
         * Copy-on-write lists, because the inspector loop appends to them while the test thread
         * reads them.
         */
        final List<String> sent = new CopyOnWriteArrayList<>();
        final List<NasConnection<?>> notKilled = new CopyOnWriteArrayList<>();

        Recording(Map<String, Con> cons, ParameterMap params) {
            super(null, LOCAL, SECRET, cons, params, null);
            addListener(new NasConnectionListener() {
                @Override
                public void notKilled(NasConnection<?> con) {
                    notKilled.add(con);
                }

                @Override
                public void notModified(NasConnection<?> con) {
                }
            });
        }

        @Override
        protected void sendCheckRequest(NasConnection<?> con) {
            sent.add("check " + ((DialUpSessionRealtime) con.getSession()).getNasPort());
        }

        @Override
        protected long sendKillRequest(NasConnection<?> con) {
            sent.add("kill " + ((DialUpSessionRealtime) con.getSession()).getNasPort());
            return 1;
        }

        @Override
        protected void onIdle() throws InterruptedException {
            // A short sleep stands in for waiting on replies, so each idle pass of the loop lasts
            // about 20 ms.
            Thread.sleep(20);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static Nas<?, ?, ?> start(NasConnectionInspector inspector, ParameterMap conf, Map<String, Con> cons) {
        // The NAS gets the inspector and a mutable copy of the connections; the raw constructor
        // call is why rawtypes and unchecked are suppressed.
        Nas<?, ?, ?> nas = new Nas(new Preferences(), null, 1, null, LOCAL, "insp-nas", 0, conf, SECRET, new ConcurrentHashMap<>(cons), null, inspector);
        for (Con con : cons.values()) {
            con.nas = nas;
        }
        // init runs last, after every Con has its nas, because the loop it starts may call getNas.
        inspector.init(nas);
        return nas;
    }

    private static Preferences conf(String... pairs) {
        Preferences conf = new Preferences();
        // Reads the arguments as key, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            conf.set(pairs[i], pairs[i + 1]);
        }
        return conf;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about five seconds, then asserts, so a timeout
        // fails with the condition still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void killsAreResentUntilGivenUpAndOnlyWorkMode2Polls() throws Exception {
        Con alive = new Con("1", "alice"), gone = new Con("2", "bob");
        Map<String, Con> cons = Map.of("1", alive, "2", gone);
        // Work mode 2 turns on status polling, max_messages 3 caps the kill requests per
        // connection, and max_wait 0 allows resending without delay.
        Recording polling = new Recording(cons, conf("dialup.workmode", "2", "nas.inspector.kill.max_messages", "3", "nas.inspector.kill.max_wait", "0"));
        Nas<?, ?, ?> nas = start(polling, conf(), cons);
        // Marked stopped before the kills, so it gets one request and is never resent.
        gone.setStatus(NasConnection.Status.stopped);
        alive.kill(nas);
        gone.kill(nas);
        // The first notKilled event shows that a kill was given up, and the extra 100 ms lets any
        // further request show before destroy.
        await(() -> !polling.notKilled.isEmpty());
        Thread.sleep(100);
        polling.destroy();
        // 3 requests in all, then given up; a stopped connection is not asked again
        assertEquals(3, Collections.frequency(polling.sent, "kill 1"));
        assertEquals(1, Collections.frequency(polling.sent, "kill 2"));
        assertEquals(List.of(alive), polling.notKilled);
        // One check per connection in that window shows that polling ran in mode 2.
        assertEquals(1, Collections.frequency(polling.sent, "check 1"));
        assertEquals(1, Collections.frequency(polling.sent, "check 2"));

        // work mode 1 (default) does not poll; the snmp key is the fallback for the request count
        Con other = new Con("3", "carol");
        // Only the snmp key sets the request count here, and no work mode is given.
        Recording plain = new Recording(Map.of("3", other), conf("nas.inspector.snmp.kill.max_messages", "1", "nas.inspector.kill.max_wait", "0"));
        other.kill(start(plain, conf(), Map.of("3", other)));
        await(() -> !plain.notKilled.isEmpty());
        Thread.sleep(100);
        plain.destroy();
        // A single kill and no check at all: the fallback count of 1 applied, and mode 1 sent no
        // check.
        assertEquals(List.of("kill 3"), plain.sent);
    }

    @Test
    void scriptInspectorRunsTheCommandsWithTheMacros() throws Exception {
        // Receives the file the kill command touches, named from the NAS id and login, as in
        // insp-nas-bob.
        Path dir = Files.createTempDirectory("insp");
        // The check command exits 0 only for port 7, so live should become working and dead
        // suspended; both start in the opposite status so each change is visible.
        Preferences conf = conf("dialup.workmode", "2", "nas.inspector.kill.max_messages", "1", "nas.inspector.kill.max_wait", "0",
                "nas.inspector.check.command", "test ${USER_PORT} = 7",
                "nas.inspector.kill.command", "touch " + dir + "/${NAS_ID}-${USER_LOGIN}");
        Con live = new Con("7", "alice"), dead = new Con("8", "bob");
        live.setStatus(NasConnection.Status.suspended);
        dead.setStatus(NasConnection.Status.working);
        Map<String, Con> cons = Map.of("7", live, "8", dead);

        // a kill queued on the inspector being replaced is sent by its successor
        NasConnectionInspector old = NasConnectionInspector.newInstance(LEGACY + "ScriptNASConnectionInspector", null, LOCAL, SECRET, cons, conf, null);
        // Queues a kill on an inspector that is never started.
        old.kill(dead);
        // old is passed as the predecessor argument, and the legacy name still yields the current
        // class, as the next assertion shows.
        NasConnectionInspector inspector = NasConnectionInspector.newInstance(LEGACY + "ScriptNASConnectionInspector", null, LOCAL, SECRET, cons, conf, old);
        assertEquals(ScriptNasConnectionInspector.class, inspector.getClass());
        // The NAS built here is named insp-nas, which fills ${NAS_ID} in the kill command.
        start(inspector, conf, cons);
        try {
            await(() -> Files.exists(dir.resolve("insp-nas-bob")));
            // exit code 0 is working, any other suspended
            await(() -> live.getStatus() == NasConnection.Status.working && dead.getStatus() == NasConnection.Status.suspended);
        } finally {
            inspector.destroy();
        }
    }

    @Test
    void aCheckScriptThatCannotStartOrWritesMuchLeavesAFairStatus() throws Exception {
        Con con = new Con("7", "alice");
        // Starting as suspended shows both outcomes: the status kept after a failed start and the
        // switch to working on exit code 0.
        con.setStatus(NasConnection.Status.suspended);
        Map<String, Con> cons = Map.of("7", con);
        // a missing script is logged; the status stays
        NasConnectionInspector missing = NasConnectionInspector.newInstance(LEGACY + "ScriptNASConnectionInspector", null, LOCAL, SECRET,
                cons, conf("nas.inspector.check.command", "/nonexistent/check ${USER_PORT}"), null);
        // more output than a pipe holds, then exit code 0
        NasConnectionInspector chatty = NasConnectionInspector.newInstance(LEGACY + "ScriptNASConnectionInspector", null, LOCAL, SECRET,
                cons, conf("nas.inspector.check.command", "head -c 1000000 /dev/zero"), null);
        try {
            start(missing, conf(), cons);
            // Called directly on the test thread, so the assertion below sees the finished
            // outcome.
            missing.sendCheckRequest(con);
            assertEquals(NasConnection.Status.suspended, con.getStatus());
            start(chatty, conf(), cons);
            // A million bytes exceed a pipe's buffer, so the call can return only if the output is
            // read while the process runs; the preemptive limit fails the test rather than letting
            // it hang.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> chatty.sendCheckRequest(con));
            assertEquals(NasConnection.Status.working, con.getStatus());
        } finally {
            missing.destroy();
            chatty.destroy();
        }
    }

    @Test
    void attributesOfAConnectionWhoseNasIsGoneKeepTheLimit() {
        Con con = new Con("7", "alice");
        RadiusAttributeSet response = RadiusAttributeSet.newRadiusAttributeSet("");
        // start is never called, so getNas returns null; attribute 27, the Session-Timeout type,
        // must still come out as 60.
        con.addRadiusAttributes(response, Set.of(1), "Session-Timeout", "60");
        assertEquals(60, response.getIntAttribute(-1, 27, 0));
    }

    @Test
    void coaRequestCarriesTheSetsAndAnAckEndsItsResends() throws Exception {
        try (DatagramSocket pod = new DatagramSocket(0, LOCAL)) {
            // With a retry count of 2 and a one-second timeout, the unanswered request reaches the
            // socket twice, which the total of three counts.
            Preferences conf = conf("nas.inspector.pod.port", String.valueOf(pod.getLocalPort()),
                    "nas.inspector.coa.retries", "2", "nas.inspector.coa.timeout", "1");
            Con answered = new Con("1", "alice"), silent = new Con("2", "bob");
            Map<String, Con> cons = Map.of("1", answered, "2", silent);
            NasConnectionInspector inspector = NasConnectionInspector.newInstance(LEGACY + "PoDNASConnectionInspector", null, LOCAL, SECRET, cons, conf, null);
            assertEquals(PodNasConnectionInspector.class, inspector.getClass());
            List<NasConnection<?>> notModified = new CopyOnWriteArrayList<>();
            inspector.addListener(new NasConnectionListener() {
                @Override
                public void notKilled(NasConnection<?> con) {
                }

                @Override
                public void notModified(NasConnection<?> con) {
                    notModified.add(con);
                }
            });
            Nas<?, ?, ?> nas = start(inspector, conf, cons);
            try {
                // Each modify goes through the NAS to the inspector, which sends one CoA request
                // carrying the given attributes.
                answered.modify(nas, RadiusAttributeSet.newRadiusAttributeSet("Filter-Id=gold"));
                silent.modify(nas, RadiusAttributeSet.newRadiusAttributeSet("Filter-Id=silver"));

                // the NAS acknowledges alice's request only
                List<String> got = new ArrayList<>();
                // Two seconds of silence ends the receive loop, which is longer than the
                // one-second resend interval, so a resend still gets through.
                pod.setSoTimeout(2000);
                byte[] buf = new byte[4096];
                try {
                    while (true) {
                        DatagramPacket in = new DatagramPacket(buf, buf.length);
                        pod.receive(in);
                        RadiusPacket request = RadiusPacket.parse(ByteBuffer.wrap(buf, 0, in.getLength()));
                        assertEquals(RadiusPacket.CoA_REQUEST, request.getCode());
                        String user = request.getStringAttribute(-1, 1, null);
                        // Attribute 11 carries the Filter-Id value, and the identifier is appended
                        // so that two equal lines mean a resend kept it.
                        got.add(user + " " + request.getStringAttribute(-1, 11, null) + " " + request.identifier);
                        if (user.equals("alice")) {
                            // The ACK keeps the request's identifier and authenticator bytes from
                            // the first 20 bytes, then sets its own code and a length of 20.
                            byte[] ack = Arrays.copyOf(buf, 20);
                            ack[0] = RadiusPacket.CoA_ACK;
                            ack[2] = 0;
                            ack[3] = 20;
                            pod.send(new DatagramPacket(ack, ack.length, in.getSocketAddress()));
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // the NAS heard nothing more
                }
                await(() -> !notModified.isEmpty());
                // Sorting puts alice's line first, followed by bob's two lines.
                Collections.sort(got);
                // a resend keeps the identifier
                assertEquals(3, got.size(), got.toString());
                assertTrue(got.get(0).startsWith("alice gold "));
                assertTrue(got.get(1).startsWith("bob silver "));
                assertEquals(got.get(1), got.get(2));
                // Only the connection that never got an ACK is reported as not modified.
                assertEquals(List.of(silent), notModified);
            } finally {
                inspector.destroy();
            }
        }
    }

    @Test
    void snmpVariantsAddressTheirRows() throws Exception {
        // One agent socket serves every variant in turn, and each inspector is closed by
        // preDestroy before the next one is built.
        try (DatagramSocket agent = new DatagramSocket(0, LOCAL)) {
            agent.setSoTimeout(3000);
            Preferences params = conf("nas.inspector.snmp.port", String.valueOf(agent.getLocalPort()),
                    "nas.inspector.snmp.check.oid", "1.3.6.1.4.1.99.2", "nas.inspector.snmp.kill.oid", "1.3.6.1.4.1.99.5");
            Con con = new Con("7", "alice");
            // The session id and address supply the rows for the variants that derive them from
            // the session instead of the port.
            con.getSession().setAcctSessionID("00A1B2C3");
            con.getSession().setIpAddress(0x0A000001L);
            // legacy name, end of the GET (row, NULL), end of the SET (row, value)
            Object[][] variants = {
                // PPPD 2.4.2: the last 4 hex digits of the session id, B2C3 = 45763
                { "Type2", new byte[] { (byte) 0x82, (byte) 0xE5, 0x43, 5, 0 }, new byte[] { 5, 2, 3, 0, (byte) 0xB2, (byte) 0xC3 } },
                // MPD: the port as the row of the GET, as the value of the SET
                { "Type5", new byte[] { 7, 5, 0 }, new byte[] { 5, 2, 1, 7 } },
                // HuaweiExpert: the port as the row, 1 to kill
                { "Type4", new byte[] { 7, 5, 0 }, new byte[] { 7, 2, 1, 1 } },
                // MsRRAS: its own OID, the session's address as the row, "RESET" to kill
                { "Type7", new byte[] { 18, 10, 0, 0, 1, 5, 0 }, new byte[] { 1, 4, 5, 'R', 'E', 'S', 'E', 'T' } },
                // USRobotics: the port as the row and the value
                { "Type6", new byte[] { 7, 5, 0 }, new byte[] { 7, 2, 1, 7 } },
            };
            // Each variant is built from its legacy name plus suffix, answered once for a check
            // and once for a kill.
            for (Object[] v : variants) {
                NasConnectionInspector inspector = NasConnectionInspector.newInstance(LEGACY + "SNMPNASConnectionInspector" + v[0], null, LOCAL, SECRET,
                        Map.of("7", con), params, null);
                try {
                    // Reset to suspended, so each variant's error-free answer must switch the
                    // status back to working.
                    con.setStatus(NasConnection.Status.suspended);
                    inspector.sendCheckRequest(con);
                    assertEnds((byte[]) v[1], answer(agent), v[0]);
                    await(() -> con.getStatus() == NasConnection.Status.working);

                    inspector.sendKillRequest(con);
                    byte[] set = answer(agent);
                    // The PDU tag sits at 7 + set[6]: bytes 0..6 run up to the community length at
                    // index 6, then the community follows. 0xA3 is the SNMP SetRequest tag.
                    assertEquals((byte) 0xA3, set[7 + set[6]]);
                    assertEnds((byte[]) v[2], set, v[0]);
                } finally {
                    inspector.preDestroy();
                }
            }
        }
    }

    private static void assertEnds(byte[] end, byte[] data, Object variant) {
        // Compares only the tail, where the row index and value of the single varbind sit; the
        // variant name labels any failure.
        assertArrayEquals(end, Arrays.copyOfRange(data, data.length - end.length, data.length), variant.toString());
    }

    /**
     * Receives one SNMP v1 request and sends it back as a GetResponse without error. Layout (short
     * lengths): 30 L 02 01 ver 04 cl community, pdu tag ...
     */
    private static byte[] answer(DatagramSocket agent) throws Exception {
        DatagramPacket in = new DatagramPacket(new byte[1500], 1500);
        agent.receive(in);
        byte[] request = Arrays.copyOf(in.getData(), in.getLength());
        byte[] response = request.clone();
        // Changing only the PDU tag to 0xA2 turns the request into a GetResponse with the same
        // request id and the request's zero error-status.
        response[7 + request[6]] = (byte) 0xA2;
        agent.send(new DatagramPacket(response, response.length, in.getSocketAddress()));
        return request;
    }
}
