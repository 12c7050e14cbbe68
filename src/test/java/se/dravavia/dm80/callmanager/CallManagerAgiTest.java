package se.dravavia.dm80.callmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.asteriskjava.fastagi.DefaultAgiServer;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.manager.action.HangupAction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import se.dravavia.dm80.common.AntennaProtocol;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.stubs.AsteriskStub;
import se.dravavia.dm80.stubs.PncServerStub;
import se.dravavia.dm80.TestDb;

/**
 * The call manager's FastAGI jobs, each placed as a call by the Asterisk stand-in against the AGI
 * server started here with the scripts of fastagi-mapping.properties. The scripts reach the
 * stand-in's manager interface on localhost:5038, as they reach Asterisk.
 */
class CallManagerAgiTest {

    /**
     * The stub gets a line entry for this number, and the telephone action in the analog alarm
     * test dials it, so its Originate can be found by this number.
     */
    private static final String FAILING_PHONE = "0709999999";

    private static AsteriskStub asterisk;
    private static DefaultAgiServer agiServer;
    private static int agiPort;

    private final Random random = new Random();
    private final List<String> cleanup = new ArrayList<>();
    private DbApi db;

    @BeforeAll
    static void startServers() throws Exception {
        // The stub's user "stt" with an empty password is the login that the bridge test later
        // uses for its own manager connection.
        asterisk = new AsteriskStub(Map.of("user.stt", "", "line." + FAILING_PHONE, "channel=DAHDI/9;fail")).start();
        // Binding port 0 lets the OS choose a free port; the socket is closed so the AGI server
        // can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            agiPort = free.getLocalPort();
        }
        agiServer = new DefaultAgiServer();
        agiServer.setPort(agiPort);
        // startup() blocks while the server runs, so it gets its own daemon thread, which does not
        // keep the JVM alive after the tests.
        Thread server = new Thread(() -> {
            try {
                agiServer.startup();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        server.setDaemon(true);
        server.start();
        // Polls up to 50 times at 100 ms, about 5 s in all. If the port never opens, setup still
        // goes on and the first call fails instead.
        for (int i = 0; i < 50 && !listening(agiPort); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopServers() {
        agiServer.shutdown();
        asterisk.stop();
    }

    @AfterEach
    void tearDown() throws Exception {
        // db stays null in tests that never open a connection, so they skip cleanup. JUnit creates
        // a new instance for each test, so the cleanup list starts empty every time.
        if (db != null) {
            for (String sql : cleanup) {
                update(sql);
            }
            db.shutdown();
        }
    }

    @Test
    void lineTestCallCollectsTheDigitsAndHangsUp() throws Exception {
        // "123#" is keyed into the call; the test fixes the script's answer at exactly five WAIT
        // FOR DIGIT commands and a HANGUP somewhere after them.
        List<String> commands = call("errorcheckingcall.agi", "DAHDI/3-1", "123#").commands;

        assertEquals("ANSWER", commands.get(0));
        assertEquals(5, commands.stream().filter(c -> c.startsWith("WAIT FOR DIGIT")).count());
        assertTrue(commands.contains("HANGUP"), commands.toString());
    }

    @Test
    void scaipAlarmPingAndResetEachGetTheirResponse() throws Exception {
        db = new DbApi();
        // The caller ID is "46" followed by a nine-digit number from 700000000 to 799999998; a
        // random value of 1234 gives "46700001234". The cleanup is registered before any row
        // exists, so it runs even if an assertion fails.
        String cid = "46" + (700000000 + random.nextInt(99999999));
        cleanup.add("DELETE FROM ScaipAlarms WHERE FromUsername = '" + cid + "'");

        // A ping (mty PI) is answered with snu 0 and a reset (RE) with snu 5, each echoing its
        // ref. An alarm with an stc field gets a new ScaipAlarms row, whose id comes back in
        // newalarmrowid and whose Reference is stored as "13".
        assertEquals("<mrs><ref>11</ref><snu>0</snu></mrs>", scaip(cid, "<ref>11</ref><cid>" + cid + "</cid><dty>2</dty><mty>PI</mty>").get("messageResponse"));
        assertEquals("<mrs><ref>12</ref><snu>5</snu></mrs>", scaip(cid, "<ref>12</ref><cid>" + cid + "</cid><dty>2</dty><mty>RE</mty>").get("messageResponse"));
        Map<String, String> alarm = scaip(cid, "<ref>13</ref><cid>" + cid + "</cid><dty>2</dty><stc>123</stc>");
        assertTrue(alarm.get("messageResponse").startsWith("<mrs><ref>13</ref><snu>"), alarm.toString());
        assertEquals("13", firstValue("SELECT Reference FROM ScaipAlarms WHERE Id = ?", alarm.get("newalarmrowid")));
    }

    @Test
    void conferenceLookupGivesTheRoomOfTheCallersAlarm() throws Exception {
        db = new DbApi();
        String user = "46" + (700000000 + random.nextInt(99999999));
        cleanup.add("DELETE FROM ScaipAlarms WHERE FromUsername = '" + user + "'");
        // The caller's alarm row carries room 9007. The lookup finds it from the caller in the
        // from URI, and an unknown caller "0" gets CONF-NOT-FOUND.
        update("INSERT INTO ScaipAlarms (FromUsername, Reference, MessageType, Meetme, Created) VALUES (?, '1', 'ME', '9007', NOW())", user);

        assertEquals("9007", call("conferencelookup.agi?from=sip:" + user + "@127.0.0.1", "SIP/" + user + "-1", "").variables.get("confname"));
        assertEquals("CONF-NOT-FOUND", call("conferencelookup.agi?from=sip:0@127.0.0.1", "SIP/0-1", "").variables.get("confname"));
    }

    @Test
    void scaipAlarmIsForwardedToTheMcuOfItsSequence() throws Exception {
        db = new DbApi();
        String cid = "46" + (700000000 + random.nextInt(99999999));
        sequence(cid, "INSERT INTO Actions (ActionName, ActionTypeID, IPNumber) VALUES ('MCU', 24, '127.0.0.1')");
        cleanup.add("DELETE FROM ScaipAlarms WHERE FromUsername = '" + cid + "'");
        PncServerStub mcu = new PncServerStub(true, 6589);
        mcu.start();
        try {
            String row = scaip(cid, "<ref>21</ref><cid>" + cid + "</cid><dty>2</dty><stc>123</stc>").get("newalarmrowid");
            call("messageprocessor.agi?newalarmrowid=" + row, "SIP/" + cid + "-1", "");
        } finally {
            // Stopping in finally frees the port even when the AGI call throws.
            mcu.stop();
        }

        // The MCU must get exactly one message, it must name the caller ID, and the alarm row's
        // StatusNumber must end at "0".
        assertEquals(1, mcu.getReceived().size());
        assertTrue(mcu.getReceived().get(0).contains(cid), mcu.getReceived().toString());
        assertEquals("0", firstValue("SELECT StatusNumber FROM ScaipAlarms WHERE FromUsername = ?", cid));
    }

    @ParameterizedTest
    @ValueSource(ints = {2, 3})
    void analogAlarmIsAcknowledgedAndRoutedToItsTelephone(int protocol) throws Exception {
        db = new DbApi();
        String code;
        do { // a run of three equal digits has no Antenna form: its second repeat is read back as 'B'
            // Protocol 3 uses an eight-digit code from 20000000 to 29999998; otherwise the code
            // has four digits, from 2000 to 9998.
            code = String.valueOf(protocol == 3 ? 20000000 + random.nextInt(9999999) : 2000 + random.nextInt(7999));
        } while (AntennaProtocol.addChecksum("C0410" + code).contains("BB"));
        // The incoming channel is DAHDI/200-1 through DAHDI/298-1. Line IDs run from 8000 to 8998,
        // and line+1 is added as an outgoing line on DAHDI/9-1.
        String incoming = "DAHDI/" + (200 + random.nextInt(99)) + "-1";
        int line = 8000 + random.nextInt(999);
        update("INSERT INTO PhoneLines (PhoneLineID, IsIncoming, Enabled, ChannelName) VALUES (?, 1, 1, ?), (?, 0, 1, 'DAHDI/9-1')", line, incoming, line + 1);
        cleanup.add("DELETE FROM PhoneLines WHERE PhoneLineID IN (" + line + ", " + (line + 1) + ")");
        cleanup.add("DELETE FROM PhoneLineAllocations WHERE PhoneLineID IN (" + line + ", " + (line + 1) + ")");
        cleanup.add("DELETE FROM LineUsage WHERE PhoneLineID = " + line);
        cleanup.add("DELETE FROM PersistedActions WHERE Json LIKE '%" + code + "%'");
        sequence(code, "INSERT INTO Actions (ActionName, ActionTypeID, TelephoneNumber) VALUES ('Tel', 15, '" + FAILING_PHONE + "')");
        // The unit keys its alarm after the message request of its protocol, so only that one is asked.
        for (String id : List.of("1", "2", "3")) {
            // Each protocol's current priority is read before the next update overwrites it.
            // Inserting at index 0 makes tearDown restore these priorities before it runs the
            // other cleanup SQL.
            cleanup.add(0, "UPDATE Protocols SET Priority = " + firstValue("SELECT Priority FROM Protocols WHERE ProtocolId = ?", id) + " WHERE ProtocolId = " + id);
        }
        // Only the protocol under test keeps priority 1: for protocol 2, protocols 1 and 3 both
        // get 0.
        update("UPDATE Protocols SET Priority = IF(ProtocolId = ?, 1, 0)", protocol);
        // Actions recorded before this point are skipped, so only this call's actions are
        // inspected.
        int before = asterisk.actions().size();

        // Antenna: the unit's type, then its alarm (type 10) and the ACK of the closing frame; P100: its alarm.
        call("answer.agi", incoming, protocol == 3 ? "18" + code : "C028D," + AntennaProtocol.addChecksum("C0410" + code) + "," + AntennaProtocol.ACK);

        List<Map<String, String>> actions = asterisk.actions().subList(before, asterisk.actions().size());
        StringBuilder played = new StringBuilder();
        // Joins the Digit values of every PlayDTMF on the incoming channel. P100 must have played
        // 'A', and Antenna must have played the checksummed ACKNOWLEDGE.
        actions.stream().filter(a -> "PlayDTMF".equalsIgnoreCase(a.get("Action")) && incoming.equals(a.get("Channel"))).forEach(a -> played.append(a.get("Digit")));
        assertTrue(played.toString().contains(protocol == 3 ? "A" : AntennaProtocol.addChecksum(AntennaProtocol.ACKNOWLEDGE)), played.toString());
        // The telephone step of the sequence must originate a call whose channel ends with
        // FAILING_PHONE.
        assertTrue(actions.stream().anyMatch(a -> "Originate".equalsIgnoreCase(a.get("Action")) && a.get("Channel").endsWith(FAILING_PHONE)), actions.toString());
    }

    @Test
    void anAnalogCallIsHungUpWhenNoProtocolIsEnabled() throws Exception {
        db = new DbApi();
        String incoming = "DAHDI/" + (200 + random.nextInt(99)) + "-1";
        int line = 8000 + random.nextInt(999);
        update("INSERT INTO PhoneLines (PhoneLineID, IsIncoming, Enabled, ChannelName) VALUES (?, 1, 1, ?)", line, incoming);
        cleanup.add("DELETE FROM PhoneLines WHERE PhoneLineID = " + line);
        cleanup.add("DELETE FROM LineUsage WHERE PhoneLineID = " + line);
        cleanup.add("DELETE FROM ChannelUsage WHERE PhoneLineID = " + line);
        for (String id : List.of("1", "2", "3")) {
            cleanup.add(0, "UPDATE Protocols SET Priority = " + firstValue("SELECT Priority FROM Protocols WHERE ProtocolId = ?", id) + " WHERE ProtocolId = " + id);
        }
        // With every priority at 0, no protocol is enabled.
        update("UPDATE Protocols SET Priority = 0");

        // The call runs on a separate thread with a 30 s limit, so a script that never hangs up
        // fails the test instead of blocking it.
        List<String> commands = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> call("answer.agi", incoming, "").commands);

        assertTrue(commands.contains("HANGUP"), commands.toString());
        // After the hangup, no ChannelUsage row may be left for the line.
        assertEquals(null, firstValue("SELECT PhoneLineID FROM ChannelUsage WHERE PhoneLineID = ?", line));
    }

    @Test
    void tesDirektCallStartsAVisit() throws Exception {
        db = new DbApi();
        // The alarm code runs from 600000 to 699998. The person's phone number is "08" plus that
        // code, which is also the caller ID set below, so the script can match the caller to the
        // person.
        String code = String.valueOf(600000 + random.nextInt(99999));
        update("INSERT INTO PersonInfoList (AlarmCode, PhoneNumber) VALUES (?, ?)", code, "08" + code);
        cleanup.add("DELETE FROM PersonInfoList WHERE AlarmCode = '" + code + "'");
        String personalCode = String.valueOf(1000 + random.nextInt(8999));
        cleanup.add("DELETE FROM TesDirektPresenceIndication WHERE PersonalCode = '" + personalCode + "'");
        // The AgiCall is built directly because the call helper cannot set a caller ID; run() then
        // places the call on the test thread.
        AsteriskStub.AgiCall call = new AsteriskStub.AgiCall("agi://127.0.0.1:" + agiPort + "/tesdirect.agi", "DAHDI/4-1", personalCode + "#", new HashMap<>());
        call.callerId = "08" + code;

        call.run();

        assertEquals(personalCode, firstValue("SELECT PersonalCode FROM TesDirektPresenceIndication WHERE AlarmCode = ?", code), call.commands.toString());
    }

    @Test
    void tesDirektMessageThatIsDiscardedAtTheEndOfAVisitIsNotKept() throws Exception {
        db = new DbApi();
        String code = String.valueOf(600000 + random.nextInt(99999));
        String personalCode = String.valueOf(1000 + random.nextInt(8999));
        update("INSERT INTO PersonInfoList (AlarmCode, PhoneNumber) VALUES (?, ?)", code, "08" + code);
        // An existing presence row for the personal code puts the call inside a visit that is
        // already going on.
        update("INSERT INTO TesDirektPresenceIndication (PersonalCode, AlarmCode, AlarmSerialNumber, PresenceDateTime) VALUES (?, ?, '1', NOW())", personalCode, code);
        cleanup.add("DELETE FROM PersonInfoList WHERE AlarmCode = '" + code + "'");
        cleanup.add("DELETE FROM TesDirektPresenceIndication WHERE AlarmCode = '" + code + "'");
        cleanup.add("DELETE FROM TesDirektPatientMessages WHERE AlarmCode = '" + code + "'");
        // Personal code, action 12 saved, then a message recorded, discarded and the call ended.
        AsteriskStub.AgiCall call = new AsteriskStub.AgiCall("agi://127.0.0.1:" + agiPort + "/tesdirect.agi", "DAHDI/4-1", personalCode + "#*12#1122", new HashMap<>());
        call.callerId = "08" + code;

        assertTimeoutPreemptively(Duration.ofSeconds(30), call::run);

        // COUNT(*) comes back as a string, so "0" means no message was kept.
        assertEquals("0", firstValue("SELECT COUNT(*) FROM TesDirektPatientMessages WHERE AlarmCode = ?", code), call.commands.toString());
    }

    @ParameterizedTest
    @ValueSource(strings = {"mcusipcallhandler.agi", "pncipsipcallhandler.agi"})
    void operatorCallbackIsBridgedToTheWaitingCarephoneCall(String script) throws Exception {
        String suffix = Integer.toHexString(0x1000 + random.nextInt(0xefff));
        String carephone = "SIP/care-" + suffix;
        String operator = "SIP/op-" + suffix;
        String carephoneIp = "127.0.0." + (10 + random.nextInt(200));
        // This manager connection logs in as the stub's user "stt" and is used to set the variable
        // and to hang up.
        DefaultAsteriskServer ami = new DefaultAsteriskServer("localhost", "stt", "");
        int before = asterisk.actions().size();
        try {
            Thread carephoneCall = background(() -> call(script + "?from=" + carephoneIp + ":5060", carephone, ""));
            // The 1.5 s pause lets the carephone call reach the script and wait before the
            // operator's variable is set and the operator calls in.
            Thread.sleep(1500);
            // What the MCU step leaves for the operator's callback: the carephone it calls back.
            ami.setGlobalVariable(operator, "IP:" + carephoneIp);
            Thread operatorCall = background(() -> call(script, operator, ""));
            // Polls up to 100 times at 100 ms for the first Bridge action, then hangs up the
            // carephone so that both script threads can end. Each thread is joined for up to 10 s.
            for (int i = 0; i < 100 && bridges(before).isEmpty(); i++) {
                Thread.sleep(100);
            }
            ami.getManagerConnection().sendAction(new HangupAction(carephone));
            carephoneCall.join(10000);
            operatorCall.join(10000);
        } finally {
            ami.shutdown();
        }

        // Exactly one Bridge must have been made, with the operator as Channel1 and the carephone
        // as Channel2.
        assertEquals(List.of(operator + "+" + carephone), bridges(before));
    }

    // ---------------------------------------------------------------- helpers

    private static List<String> bridges(int from) {
        // Collects "Channel1+Channel2" for each Bridge action recorded from index from onward.
        List<String> bridges = new ArrayList<>();
        for (Map<String, String> a : asterisk.actions().subList(from, asterisk.actions().size())) {
            if ("Bridge".equalsIgnoreCase(a.get("Action"))) {
                bridges.add(a.get("Channel1") + "+" + a.get("Channel2"));
            }
        }
        return bridges;
    }

    /**
     * An exception ends only this worker thread and is not seen by the test, so a failed call
     * shows up only as a missing or wrong bridge.
     */
    private static Thread background(Step step) {
        Thread thread = new Thread(() -> {
            try {
                step.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Works like Runnable, but run() may throw checked exceptions such as IOException.
     */
    private interface Step {
        void run() throws Exception;
    }

    private AsteriskStub.AgiCall call(String script, String channel, String digits) throws IOException {
        // Each call gets a new empty variable map, so variables never carry over between calls.
        return asterisk.call("agi://127.0.0.1:" + agiPort + "/" + script, channel, digits, new HashMap<>());
    }

    /** A SIP MESSAGE with the SCAIP request mrq through messagechecker.agi; returns the dialplan variables it set. */
    private Map<String, String> scaip(String cid, String fields) throws IOException {
        // The request is wrapped in mrq, encoded with the platform's default charset,
        // Base64-encoded and sent as the body query parameter, along with fixed to and
        // receivedFromIpPort values.
        String body = Base64.getEncoder().encodeToString(("<mrq>" + fields + "</mrq>").getBytes());
        return call("messagechecker.agi?from=sip:" + cid + "@127.0.0.1&to=sip:arc@127.0.0.1&receivedFromIpPort=127.0.0.9:5060&body=" + body,
                "SIP/" + cid + "-1", "").variables;
    }

    /** A distribution list for the alarm code with a one-step sequence of the action. */
    private void sequence(String code, String actionSql) throws Exception {
        // Needs at least one InterConnection row; with none, MIN gives null and parseInt throws.
        int interConnection = Integer.parseInt(firstValue("SELECT MIN(InterConnectionID) FROM InterConnection"));
        // The sequence ID is a random number from 800000 to 899998.
        int sequence = 800000 + random.nextInt(99999);
        int action = insert(actionSql);
        int list = insert("INSERT INTO DistributionLists (Name, CodePattern) VALUES ('Test', ?)", code);
        insert("INSERT INTO DistListSequence (InterConnectionID, DistListID, SequenceID) VALUES (?, ?, ?)", interConnection, list, sequence);
        insert("INSERT INTO SequenceSteps (SequenceID, Step, ActionID, Timeout) VALUES (?, 1, ?, 20)", sequence, action);
        // The deletes are in order: steps, list link, list, action, then the RestLog rows for the
        // code.
        cleanup.add("DELETE FROM SequenceSteps WHERE SequenceID = " + sequence);
        cleanup.add("DELETE FROM DistListSequence WHERE DistListID = " + list);
        cleanup.add("DELETE FROM DistributionLists WHERE DistListID = " + list);
        cleanup.add("DELETE FROM Actions WHERE ActionID = " + action);
        cleanup.add("DELETE FROM RestLog WHERE alarmCode = '" + code + "'");
    }

    private static boolean listening(int port) {
        // A successful connect means something is listening on the port; the socket is closed
        // right away.
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private int insert(String sql, Object... params) throws Exception {
        // All three helpers use db.con, so a test must open db before calling any of them.
        return TestDb.insert(db.con, sql, params);
    }

    private void update(String sql, Object... params) throws Exception {
        TestDb.update(db.con, sql, params);
    }

    private String firstValue(String sql, Object... params) throws Exception {
        return TestDb.value(db.con, sql, params);
    }
}
