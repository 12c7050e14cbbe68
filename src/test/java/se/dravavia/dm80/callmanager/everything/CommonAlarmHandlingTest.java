/*
 * Integration tests that drive CommonAlarmHandling against a live database. setUp inserts a
 * distribution list keyed by a random line number and alarm code and links it to a random sequence
 * id under the current interconnection. Each test adds sequence steps through step(), then either
 * calls route(), which runs setup() and handleAlarm() without channels, or builds an engine()
 * wired to an AsteriskStub and hands it proxy channels. Helper threads act as the outside parties,
 * such as a phone app accepting a push or a COBS client answering through MsgQueue. Assertions
 * read back RestLog and related tables and the AMI actions the stub recorded, and tearDown replays
 * the queued DELETE statements in order.
 */
package se.dravavia.dm80.callmanager.everything;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.ChannelState;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.EmptyMessage;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocolencoders.antenna.AntennaCommon;
import se.dravavia.dm80.common.protocolencoders.antenna.TTNewCommon;
import se.dravavia.dm80.common.push.Pusher;
import se.dravavia.dm80.stubs.AsteriskStub;
import se.dravavia.dm80.stubs.PushStub;
import se.dravavia.dm80.stubs.TesStub;
import se.dravavia.dm80.TestDb;

/**
 * Alarms routed through CommonAlarmHandling the way WlrAlarmHandler and the IPACS handlers join it:
 * setup() and then handleAlarm(), on a distribution list, sequence and actions made here.
 */
class CommonAlarmHandlingTest {

    /**
     * Department GUID shared by the Department row, every GprsClients row and the department
     * action. setUp inserts it with INSERT IGNORE, so an existing row is reused, and tearDown
     * deletes it either way.
     */
    private static final String DEPARTMENT = "6f1c1d2e-0000-4000-8000-0000000000d1";

    private final Random random = new Random();
    private final List<String> cleanup = new ArrayList<>();
    private DbApi db;
    private PushStub push;
    private AsteriskStub asterisk;
    /**
     * Set only by engine(); tearDown checks asterisk for null and then shuts this client down.
     */
    private DefaultAsteriskServer asteriskServer;
    /**
     * Started only by the SMS test; tearDown destroys it when set.
     */
    private Process sms;
    private String alarmCode;
    private int line;
    private int sequenceId;

    @BeforeEach
    void setUp() throws Exception {
        db = new DbApi();
        push = new PushStub(0);
        push.start();
        System.setProperty(Pusher.URL_SETTING, "http://127.0.0.1:" + push.getPort() + "/fcm/send");
        // nextInt(9999) yields 0 to 9998, so codes fall in 970000 to 979998, lines in 7000 to 7998
        // and sequence ids in 700000 to 799998. This keeps one run's rows from matching another's.
        alarmCode = String.valueOf(970000 + random.nextInt(9999));
        line = 7000 + random.nextInt(999);
        sequenceId = 700000 + random.nextInt(99999);
        int interConnectionId;
        try {
            // An interconnection that is current is reused. If the lookup throws SttException, a
            // row with the times shown is inserted, and only that inserted row is queued for
            // deletion.
            interConnectionId = db.getCurrentInterConnection(false, null);
        } catch (SttException e) {
            interConnectionId = insert("INSERT INTO InterConnection (Name, StartTime, EndTime, Enabled) VALUES ('Test', '00:00:01', '00:00:00', 1)");
            cleanup.add("DELETE FROM InterConnection WHERE InterConnectionID = " + interConnectionId);
        }
        // ProtocolID 8, the line and the code pattern match the AlarmMessage that alarm() builds.
        // This is how handling finds this list and, through DistListSequence, this test's
        // sequence.
        int distListId = insert("INSERT INTO DistributionLists (Name, LineNumber, ProtocolID, GeneralAlarmType, CodePattern) VALUES ('Test', ?, 8, 0, ?)", line, alarmCode);
        cleanup.add("DELETE FROM DistributionLists WHERE DistListID = " + distListId);
        insert("INSERT INTO DistListSequence (InterConnectionID, DistListID, SequenceID) VALUES (?, ?, ?)", interConnectionId, distListId, sequenceId);
        cleanup.add("DELETE FROM DistListSequence WHERE DistListID = " + distListId);
        // Queued before any step exists, so every SequenceSteps row that step() adds later under
        // this sequence id is covered.
        cleanup.add("DELETE FROM SequenceSteps WHERE SequenceID = " + sequenceId);
        cleanup.add("DELETE FROM Department WHERE DepartmentGUID = '" + DEPARTMENT + "'");
        update("INSERT IGNORE INTO Department (DepartmentGUID, DepartmentName, DepartmentHasAlarmModule) VALUES (?, 'Test', 1)", DEPARTMENT);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Cleared so later tests do not push to this test's stopped PushStub.
        System.clearProperty(Pusher.URL_SETTING);
        push.stop();
        if (sms != null) {
            sms.destroy();
        }
        if (asterisk != null) {
            // The AMI client is shut down before its stub stops, so it is not left connected to a
            // closed port.
            asteriskServer.shutdown();
            asterisk.stop();
        }
        for (String sql : cleanup) {
            update(sql);
        }
        // Runs last because every cleanup statement goes through db's connection.
        db.shutdown();
    }

    @Test
    void pocketTriggerIsPushedAndTheAcceptingClientTakesTheAlarm() throws Exception {
        // One step with a 20 second timeout. The acceptor must accept within that window for route
        // to return true.
        int actionId = step(1, 20, "INSERT INTO Actions (ActionName, ActionTypeID, TriggerTelephoneNumber) VALUES ('PT', 11, '0700000001')");
        String client = pocketTrigger(actionId, true);
        AlarmMessage message = alarm(1);
        // Started before route because route blocks in handleAlarm until a client accepts or the
        // step times out.
        Thread acceptor = new Thread(() -> acceptWhenPushed(message.getAlarmSerialNumber(), client));
        acceptor.start();

        assertTrue(route(message));

        acceptor.join();
        // These rows are written during handling, so they are queued once route has returned. The
        // alarm serial number is fixed from alarm() onward.
        cleanup.add("DELETE FROM RestLog2Department WHERE AlarmId = '" + message.getAlarmSerialNumber() + "'");
        cleanup.add("DELETE FROM RestLog2PhoneNumber WHERE AlarmId = '" + message.getAlarmSerialNumber() + "'");
        assertTrue(push.getReceived().get(0).contains(message.getAlarmSerialNumber()));
        // alarmHandled of 1 shows the acceptance written by acceptWhenPushed reached RestLog.
        assertEquals("1", firstValue("SELECT alarmHandled FROM RestLog WHERE alarmId = ?", message.getAlarmSerialNumber()));
        assertEquals(DEPARTMENT, firstValue("SELECT DepartmentId FROM RestLog2Department WHERE AlarmId = ?", message.getAlarmSerialNumber()));
    }

    @Test
    void aVoiceAlarmIsRedirectedToThePhoneOfThePocketTriggerThatTookIt() throws Exception {
        int actionId = step(1, 20, "INSERT INTO Actions (ActionName, ActionTypeID) VALUES ('PT', 11)");
        String client = pocketTrigger(actionId, true);
        int lineId = 9000 + random.nextInt(999);
        // An enabled outgoing line, so the engine has a PhoneLines row to allocate for the
        // redirected call.
        update("INSERT INTO PhoneLines (PhoneLineID, IsIncoming, Enabled, ChannelName) VALUES (?, 0, 1, 'DAHDI/9-1')", lineId);
        cleanup.add("DELETE FROM PhoneLineAllocations WHERE AlarmCode = '" + alarmCode + "'");
        cleanup.add("DELETE FROM PhoneLines WHERE PhoneLineID = " + lineId);
        AlarmMessage message = alarm(1);
        message.setVoiceMode(true);
        Thread acceptor = new Thread(() -> acceptWhenPushed(message.getAlarmSerialNumber(), client));
        acceptor.start();
        // The stub's key is "line." plus the dialled number. "07" plus the code is the PhoneNumber
        // that pocketTrigger stores, so the stub answers the call placed to the accepting client's
        // phone.
        CommonAlarmHandling cah = engine("line.07" + alarmCode + "=channel=SIP/phone;hangup=2000");
        cleanup.add("DELETE FROM RestLog WHERE alarmId = '" + message.getAlarmSerialNumber() + "'");
        // Unit channel "DAHDI/201-3" with proxy channels standing for the incoming call. With
        // voice mode set, setup needs these so a voice step can act on the call.
        assertTrue(cah.setup(message, incomingChannel(new ArrayList<>()), agiChannel(new LinkedList<>()), "DAHDI/201-3", true));

        // Preemptive timeout, so a hang in handleAlarm fails after 30 seconds instead of blocking
        // the suite.
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> cah.handleAlarm()));

        acceptor.join();
        // The first Originate goes to the PT's phone number, which shows the voice call was sent
        // to the client that accepted.
        assertTrue(sent("Originate", "Channel").get(0).endsWith("07" + alarmCode), sent("Originate", "Channel").toString());
    }

    @Test
    void aTelephoneCallEndsWhenTheCalledPartyHangsUp() throws Exception {
        step(1, 20, "INSERT INTO Actions (ActionName, ActionTypeID, TelephoneNumber) VALUES ('Tel', 15, '07" + alarmCode + "')");
        int lineId = outgoingLine();
        AlarmMessage message = alarm(1);
        message.setVoiceMode(true);
        CommonAlarmHandling cah = engine("line.07" + alarmCode + "=channel=SIP/phone;hangup=2000");
        cleanup.add("DELETE FROM RestLog WHERE alarmId = '" + message.getAlarmSerialNumber() + "'");
        // The room of a unit channel DAHDI/201-3 is DAHDI/201-3-1.
        assertTrue(cah.setup(message, incomingChannel(new ArrayList<>()), agiChannel(new LinkedList<>()), "DAHDI/201-3", true));

        // Handling runs on its own thread so this thread can watch PhoneLineAllocations while the
        // call is up.
        FutureTask<Boolean> handling = new FutureTask<>(cah::handleAlarm);
        new Thread(handling).start();
        // While the call is up the line is held for the maximum speech time (30 minutes) at most.
        long heldUntil = 0;
        // A separate connection, so the watcher's queries do not share db's connection with the
        // handling thread.
        try (DbApi watcher = new DbApi()) {
            // At most 300 polls 100 ms apart, about 30 seconds, ending early once handling is
            // done.
            for (int i = 0; i < 300 && !handling.isDone(); i++) {
                String timeout = TestDb.value(watcher.con, "SELECT AllocationTimeout FROM PhoneLineAllocations WHERE PhoneLineID = ?", lineId);
                // The largest timeout seen is kept, because the row is gone or cleared after the
                // call ends, and a null read counts as 0.
                heldUntil = Math.max(heldUntil, timeout == null ? 0 : Long.parseLong(timeout));
                Thread.sleep(100);
            }
            // now is read after the call ended, so it is later than when the timeout was written.
            // The 20 minute lower bound leaves room for that. With now = 1000, heldUntil must lie
            // in 2201 to 2800.
            long now = watcher.getCorrectedCurrentDateTimeLong();
            assertTrue(heldUntil > now + 20 * 60 && heldUntil <= now + 30 * 60, heldUntil + " at " + now);
        }
        assertTrue(handling.get(30, TimeUnit.SECONDS));

        // No AlarmNo remains for the line, so the allocation was released when the called party
        // hung up.
        assertEquals(null, firstValue("SELECT AlarmNo FROM PhoneLineAllocations WHERE PhoneLineID = ?", lineId));
    }

    @Test
    void aTelephoneStepStopsDiallingOnceANumberHasTakenTheCall() throws Exception {
        step(1, 20, "INSERT INTO Actions (ActionName, ActionTypeID, TelephoneNumber) VALUES ('Tel', 15, '07" + alarmCode + "')");
        // Both actions share step 1. The 08 number is set to fail at the stub, so a second
        // Originate would show dialling went on after the 07 number answered.
        step(1, 20, "INSERT INTO Actions (ActionName, ActionTypeID, TelephoneNumber) VALUES ('Tel', 15, '08" + alarmCode + "')");
        outgoingLine();
        AlarmMessage message = alarm(1);
        message.setVoiceMode(true);
        CommonAlarmHandling cah = engine("line.07" + alarmCode + "=channel=SIP/phone;hangup=2000", "line.08" + alarmCode + "=fail");
        cleanup.add("DELETE FROM RestLog WHERE alarmId = '" + message.getAlarmSerialNumber() + "'");
        assertTrue(cah.setup(message, incomingChannel(new ArrayList<>()), agiChannel(new LinkedList<>()), "DAHDI/201-3", true));

        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(60), () -> cah.handleAlarm()));

        // Exactly one Originate: once the 07 call was taken, no further number in the step was
        // dialled.
        assertEquals(1, sent("Originate", "Channel").size(), sent("Originate", "Channel").toString());
    }

    @Test
    void aVoiceAlarmWithoutItsCallIsNotHandledByATelephoneStep() throws Exception {
        // route passes null channels, so this voice alarm has no call for the telephone step.
        // handleAlarm is expected to report false after the 5 second step.
        step(1, 5, "INSERT INTO Actions (ActionName, ActionTypeID, TelephoneNumber) VALUES ('Tel', 15, '07" + alarmCode + "')");
        outgoingLine();
        AlarmMessage message = alarm(1);
        message.setVoiceMode(true);

        assertFalse(route(message));
    }

    @Test
    void aStepThatTimesOutHandsTheAlarmToTheNextStepsCobsPagerText() throws Exception {
        // Step 1 has a 2 second timeout and a logged-on client, but no thread accepts, so the step
        // has to time out.
        int ptAction = step(1, 2, "INSERT INTO Actions (ActionName, ActionTypeID, TriggerTelephoneNumber) VALUES ('PT', 11, '0700000001')");
        pocketTrigger(ptAction, true);
        step(2, 30, "INSERT INTO Actions (ActionName, ActionTypeID, TelephoneNumber) VALUES ('Pager', 19, '3001')");
        // The pager text is attached to this test's distribution list, found by its line number,
        // which is how step 2's text is chosen.
        update("INSERT INTO PagerTexts (DistributionListID, PagerText) SELECT DistListID, ? FROM DistributionLists WHERE LineNumber = ?", "Pager " + alarmCode, line);
        cleanup.add("DELETE FROM PagerTexts WHERE PagerText = 'Pager " + alarmCode + "'");
        AlarmMessage message = alarm(1);

        long start = System.currentTimeMillis();
        assertTrue(route(message));

        // At least 2000 ms elapsed, matching step 1's timeout before step 2 ran.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertEquals(1, push.getReceived().size());
        // currentStep 2 in RestLog records that the alarm moved on to the second step.
        assertEquals("2", firstValue("SELECT currentStep FROM RestLog WHERE alarmId = ?", message.getAlarmSerialNumber()));
        String queued = firstValue("SELECT Message FROM MsgQueue WHERE QueueName = 'STT.GeneralQueueHandler.inqueue' AND AlarmNr = ?", message.getAlarmSerialNumber());
        cleanup.add("DELETE FROM MsgQueue WHERE AlarmNr = '" + message.getAlarmSerialNumber() + "'");
        // The queued Cobs message must name the pager number 3001 from step 2's action and carry
        // that list's pager text.
        assertTrue(queued.contains("TO_TYPE=Cobs") && queued.contains("<DestinationPhoneNumber>3001</DestinationPhoneNumber>") && queued.contains("Pager " + alarmCode), queued);
    }

    @Test
    void aPocketTriggerThatDoesNotAcknowledgeIsTextedAfterTheAcknowledgeTimeout() throws Exception {
        String lekab = System.getenv("DM80_LEKAB_URL");
        // Skipped unless the environment names the SMS service URL.
        assumeTrue(lekab != null, "the SMS service is reached only through DM80_LEKAB_URL");
        int port = Integer.parseInt(lekab.replaceAll(".*:(\\d+)/.*", "$1"));
        sms = new ProcessBuilder("python3", "stubs/lekab_sms_stub.py", String.valueOf(port)).inheritIO().start();
        // Waits up to 50 × 100 ms = 5 s until the stub process has bound the port, that is, until
        // binding it here fails.
        for (int i = 0; i < 50 && portIsFree(port); i++) {
            Thread.sleep(100);
        }
        // Both parameters are read before being overwritten and restored by cleanup, so the
        // database keeps its values after the test.
        String user = db.SystemParameter("102");
        String password = db.SystemParameter("103");
        cleanup.add("UPDATE SystemParameter SET Value = '" + user + "' WHERE Id = 102");
        cleanup.add("UPDATE SystemParameter SET Value = '" + password + "' WHERE Id = 103");
        update("UPDATE SystemParameter SET Value = 'test' WHERE Id IN (102, 103)");
        // A 14 second step with a logged-on client that never accepts, so the acknowledge timeout
        // can pass within the step.
        int actionId = step(1, 14, "INSERT INTO Actions (ActionName, ActionTypeID) VALUES ('PT', 11)");
        pocketTrigger(actionId, true);
        AlarmMessage message = alarm(1);
        // One-element array, so the lambda can write the time it first saw the text. -1 means not
        // yet seen.
        long[] textedAfter = {-1};
        long start = System.currentTimeMillis();
        Thread watcher = new Thread(() -> {
            while (textedAfter[0] < 0 && System.currentTimeMillis() - start < 16000) {
                try (java.io.InputStream in = new java.net.URL(lekab.replaceAll("(https?://[^/]+)/.*", "$1") + "/stub/sent").openStream()) {
                    if (new String(in.readAllBytes()).contains(message.getAlarmSerialNumber())) {
                        textedAfter[0] = System.currentTimeMillis() - start;
                    }
                    Thread.sleep(200);
                } catch (Exception e) {
                    // Any failure ends the watcher with textedAfter still -1, which is below any
                    // non-negative bound checked later.
                    return;
                }
            }
        });
        watcher.start();

        assertFalse(route(message));

        watcher.join();
        // The text must come no earlier than the configured acknowledge timeout. For example, 10
        // seconds requires at least 10000 ms.
        assertTrue(textedAfter[0] >= CallManagerSettings.getInstance().get(CallManagerSettings.CallManagerInt.TIMEOUT_ACKNOWLEDGE_ALARM_SECS) * 1000L,
                "texted after " + textedAfter[0] + " ms");
        assertEquals(1, push.getReceived().size());
    }

    @ParameterizedTest
    @ValueSource(ints = {2, 3, 8})
    void aGatewayStepCallsTheOtherAlarmReceiverAndSendsItTheAlarm(int protocol) throws Exception {
        // The same gateway action runs under each protocol id from the ValueSource. Only 8 takes
        // the TT-new branches below.
        step(1, 30, "INSERT INTO Actions (ActionName, ActionTypeID, TelephoneNumber, GatewayProtocolID) VALUES ('Gateway', 22, '0812345', " + protocol + ")");
        int lineId = 9000 + random.nextInt(999);
        update("INSERT INTO PhoneLines (PhoneLineID, IsIncoming, Enabled, ChannelName) VALUES (?, 0, 1, 'DAHDI/9-1')", lineId);
        cleanup.add("DELETE FROM PhoneLineAllocations WHERE AlarmCode = '" + alarmCode + "'");
        cleanup.add("DELETE FROM PhoneLines WHERE PhoneLineID = " + lineId);
        cleanup.add("DELETE FROM AlarmType2Protocol WHERE AlarmTypeID = 77 AND AlarmTypeInProtocol = '10'");
        // Maps protocol type '10' to alarm type 77 for protocols 2 and 8. alarm(77) then has a
        // type the gateway can express as '10' in the frame checked at the end.
        update("INSERT INTO AlarmType2Protocol (ProtocolID, AlarmTypeInProtocol, AlarmTypeID) VALUES (2, '10', 77), (8, '10', 77)");
        // The other receiver asks for the alarm, and acknowledges it once it has been played.
        String request = protocol == 8 ? "DB" : AntennaCommon.constructCompleteMessage("3", "", null);
        String acknowledge = protocol == 8 ? "D5" : AntennaCommon.constructCompleteMessage("5", "2", null);
        // The digits value lists the request and the acknowledgement with empty entries between
        // them, separated by commas. These are what the stub's channel for 0812345 returns.
        CommonAlarmHandling cah = engine("line.0812345=channel=DAHDI/20;digits=" + request + ",,,," + acknowledge);
        AlarmMessage message = alarm(77);
        cleanup.add("DELETE FROM RestLog WHERE alarmId = '" + message.getAlarmSerialNumber() + "'");
        // The unit's channel names the room; a TT-new receiver stays in it until the unit hangs up.
        assertTrue(cah.setup(message, null, null, protocol == 8 ? "" : "DAHDI/208-42", true));

        // Called without a preemptive timeout, unlike the voice tests.
        assertTrue(cah.handleAlarm());

        assertTrue(sent("Originate", "Channel").get(0).endsWith("0812345"), sent("Originate", "Channel").toString());
        if (protocol != 8) {
            // The Originate data joins into the room named by the unit channel plus "-1", with the
            // option letters the engine sends.
            assertEquals("DAHDI/208-42-1,qdF", sent("Originate", "Data").get(0));
            // The last AMI Command clears that room, so the unit's conference ends after the alarm
            // is delivered.
            assertEquals("MeetMe kick DAHDI/208-42-1 all", sent("Command", "Command").get(sent("Command", "Command").size() - 1));
        }
        String alarmFrame = protocol == 8 ? TTNewCommon.constructCompleteMessage("4", "10", alarmCode, SttLogger.getLogger(getClass()))
                : AntennaCommon.constructCompleteMessage("4", "10" + alarmCode, null);
        // Checks only the TT-new frame's prefix. The full frame from either encoder must equal the
        // first DTMF string played.
        assertTrue(protocol != 8 || alarmFrame.startsWith("D#5010" + alarmCode), alarmFrame);
        assertEquals(alarmFrame, sent("PlayDTMFString", "DigitString").get(0));
    }

    @Test
    void aCobsSearchWhoseOutgoingCallFailsEndsItsStepWithoutWaitingForAnAnswer() throws Exception {
        step(1, 20, "INSERT INTO Actions (ActionName, ActionTypeID, TelephoneNumber, PhoneNumberPmid) VALUES ('COBS', 17, '2001', 'pm2001')");
        AlarmMessage message = alarm(1);
        // Removes the per-code Callmanager queues and anything queued under this alarm number,
        // because the COBS exchange goes through MsgQueue.
        cleanup.add("DELETE FROM MsgQueue WHERE QueueName LIKE 'STT.Callmanager." + alarmCode + ".%' OR AlarmNr = '" + message.getAlarmSerialNumber() + "'");
        cleanup.add("DELETE FROM MsgQueue WHERE QueueName = 'STT.GeneralQueueHandler.inqueue' AND Message LIKE '%FROM_DATA=" + alarmCode + ";%'");
        // Acts as the COBS server, answering the subscription with the pm2001 allocation that
        // matches the action's PhoneNumberPmid.
        Thread cobsClient = new Thread(() -> allocateWhenSubscribed(message.getAlarmSerialNumber()));
        cobsClient.start();
        // The stub fails any call to 2001, so the allocated number is never reached.
        CommonAlarmHandling cah = engine("line.2001=fail");
        assertTrue(cah.setup(message, incomingChannel(new ArrayList<>()), agiChannel(new LinkedList<>()), "DAHDI/1-1", true));
        cleanup.add("DELETE FROM RestLog WHERE alarmId = '" + message.getAlarmSerialNumber() + "'");

        long start = System.currentTimeMillis();
        // handleAlarm returns false because the only step could not deliver the alarm.
        assertFalse(cah.handleAlarm());

        cobsClient.join();
        assertEquals(1, sent("Originate", "Channel").size());
        // Well under the step's 20 second timeout, which shows the failed call ended the step
        // without waiting out the answer.
        assertTrue(System.currentTimeMillis() - start < 15000, "waited " + (System.currentTimeMillis() - start) + " ms");
    }

    @Test
    void nightTransferAsksTheAlarmUnitForNightModeAndTheNextNumber() throws Exception {
        step(1, 30, "INSERT INTO Actions (ActionName, ActionTypeID) VALUES ('Natt', 20)");
        // Switches this list to protocol 1, and the message below is built with protocol 1 to
        // match. alarm() always uses 8.
        update("UPDATE DistributionLists SET ProtocolID = 1 WHERE LineNumber = ?", line);
        AlarmMessage message = new AlarmMessage(1, line, alarmCode.toCharArray());
        message.setAlarmInfo(new Date(), 1, "01", alarmCode);
        message.setAlarmSerialNumber(UUID.randomUUID().toString());
        List<String> played = new ArrayList<>();
        // Two answers, each digits followed by '\0', which agiChannel returns one per waitForDigit
        // call.
        LinkedList<Character> answers = new LinkedList<>(List.of('C', '*', '\0', 'C', '*', '\0'));

        // No AMI server: this step talks only to the incoming call through the proxy channels.
        CommonAlarmHandling cah = new CommonAlarmHandling(db, null, false);
        assertTrue(cah.setup(message, incomingChannel(played), agiChannel(answers), "DAHDI/1-1", true));
        assertTrue(cah.handleAlarm());

        // Every DTMF string played on the incoming channel, joined in order, must equal this exact
        // sequence.
        assertEquals("D56BDCA3", String.join("", played));
    }

    @Test
    void aLogOnlySequenceRegistersTheAlarmWithTesOrKeepsItForResend() throws Exception {
        step(1, 30, "INSERT INTO Actions (ActionName, ActionTypeID, IpChannelNumber) VALUES ('Logg', 16, 1)");
        AlarmMessage message = alarm(1);

        assertTrue(route(message));

        assertEquals("01", firstValue("SELECT alarmType FROM RestLog WHERE alarmId = ?", message.getAlarmSerialNumber()));
        // With no TES connection, the registration is expected to be kept in PersistedActions for
        // a later resend, under the class checked below.
        if (!db.hasTesConnection()) {
            String persisted = firstValue("SELECT ClassName FROM PersistedActions WHERE Json LIKE ?", "%" + message.getAlarmSerialNumber() + "%");
            cleanup.add("DELETE FROM PersistedActions WHERE Json LIKE '%" + message.getAlarmSerialNumber() + "%'");
            assertEquals("se.dravavia.dm80.rest.tes.persistence.RegisterAlarmAction", persisted);
        }
    }

    @Test
    void anAlarmNobodyCouldTakeIsShownInInsightWithItsDepartments() throws Exception {
        // A department action with a 2 second step. No client accepts, so route is expected to
        // return false.
        step(1, 2, "INSERT INTO Actions (ActionName, ActionTypeID, Department) VALUES ('Avdelning', 25, '" + DEPARTMENT + "')");
        AlarmMessage message = alarm(1);
        cleanup.add("DELETE FROM RestLog2Department WHERE AlarmId = '" + message.getAlarmSerialNumber() + "'");

        assertFalse(route(message));

        assertEquals(DEPARTMENT, firstValue("SELECT DepartmentId FROM RestLog2Department WHERE AlarmId = ?", message.getAlarmSerialNumber()));
        // The description ending checks how an alarm nobody took is labelled in RestLog.
        assertTrue(firstValue("SELECT alarmTypeDescription FROM RestLog WHERE alarmId = ?", message.getAlarmSerialNumber()).endsWith("(-)"));
    }

    @Test
    void theUnifiedInterfacePicksTheSequenceFromTheTesDaySchedule(@TempDir Path dir) throws Exception {
        String url = db.SystemParameter("75");
        int port = Integer.parseInt(url.replaceAll(".*:(\\d+)/?$", "$1"));
        assumeTrue(db.SystemParameter(se.dravavia.dm80.common.database.systemparameter.SystemParameter.Bool.UseAlarmSequencesFromUnifiedInterface));
        // Skipped when the port is busy, since TesStub must bind it.
        assumeTrue(portIsFree(port), "the TES stand-in needs port " + port);
        String tesSequence = "seq-" + alarmCode;
        // One person with this alarm code whose day schedule covers 00:00 to 23:59 and points to a
        // one-step sequence for DEPARTMENT. The token comes from parameter 77.
        Files.writeString(dir.resolve("tes.json"), "{\"dm80Token\":\"" + db.SystemParameter("77") + "\",\"departments\":[],\"accounts\":[],\"alarmZones\":[],\"alarmReasons\":[],"
                + "\"persons\":[{\"id\":\"p-" + alarmCode + "\",\"alarmCode\":\"" + alarmCode + "\",\"firstName\":\"Test\",\"lastName\":\"Person\","
                + "\"alarmCodes\":[\"" + alarmCode + "\"],\"alarmInfos\":[{\"alarmCode\":\"" + alarmCode + "\",\"dayScheduleId\":\"ds-" + alarmCode + "\","
                + "\"wanderingAlarm\":false}]}],"
                + "\"sequences\":[{\"id\":\"" + tesSequence + "\",\"name\":\"Test\",\"duration\":60,\"steps\":[{\"sortOrder\":1,"
                + "\"departments\":[\"" + DEPARTMENT + "\"],\"personnel\":[],\"phoneNumbers\":[],\"duration\":20}]}],"
                + "\"daySchedules\":[{\"id\":\"ds-" + alarmCode + "\",\"times\":[{\"startTime\":\"00:00\",\"endTime\":\"23:59\",\"sequenceId\":\"" + tesSequence + "\"}]}]}");
        TesStub tes = new TesStub(port, dir.resolve("tes.json"));
        // The current healthy value is restored by cleanup, or the table is emptied if no row
        // existed.
        String healthy = firstValue("SELECT healthy FROM HealthCheckTes LIMIT 1");
        cleanup.add(healthy == null ? "DELETE FROM HealthCheckTes" : "UPDATE HealthCheckTes SET healthy = " + healthy);
        // Marks TES healthy before routing, alongside the UseAlarmSequencesFromUnifiedInterface
        // setting assumed above.
        db.saveTesHealthCheck(true);
        cleanup.add("DELETE FROM TesAlarmSequenceStepDepartments WHERE SequenceId = '" + tesSequence + "'");
        cleanup.add("DELETE FROM TesAlarmSequenceStep WHERE SequenceId = '" + tesSequence + "'");
        cleanup.add("DELETE FROM TesAlarmSequence WHERE SequenceId = '" + tesSequence + "'");
        cleanup.add("DELETE FROM TesDayScheduleTime WHERE DayScheduleId = 'ds-" + alarmCode + "'");
        // Inserted without a SequenceSteps row. The client is reachable only through DEPARTMENT in
        // the TES sequence's step.
        int actionId = insert("INSERT INTO Actions (ActionName, ActionTypeID) VALUES ('PT', 11)");
        cleanup.add("DELETE FROM Actions WHERE ActionID = " + actionId);
        String client = pocketTrigger(actionId, true);
        AlarmMessage message = alarm(1);
        Thread acceptor = new Thread(() -> acceptWhenPushed(message.getAlarmSerialNumber(), client));
        acceptor.start();
        // The finally block joins the acceptor and stops TesStub even if route throws or the
        // assertion fails, freeing the port.
        try {
            assertTrue(route(message));
        } finally {
            acceptor.join();
            tes.stop();
        }
        // The TES sequence was stored in the local TesAlarmSequence table during routing.
        assertEquals(tesSequence, firstValue("SELECT SequenceId FROM TesAlarmSequence WHERE SequenceId = ?", tesSequence));
        assertTrue(push.getReceived().get(0).contains(message.getAlarmSerialNumber()));
    }

    @Test
    void aSequenceWithoutAnOnlinePocketTriggerStillHasResourcesForTheAlarm() throws Exception {
        int actionId = step(1, 20, "INSERT INTO Actions (ActionName, ActionTypeID) VALUES ('PT', 11)");
        // The only pocket-trigger client is logged off. Step 2 adds a telephone action.
        pocketTrigger(actionId, false);
        step(2, 20, "INSERT INTO Actions (ActionName, ActionTypeID, TelephoneNumber) VALUES ('Tel', 15, '0812345')");
        CommonAlarmHandling cah = new CommonAlarmHandling(db, null, false);
        // Two-argument setup with no channels. The check that follows inspects the steps without
        // running handling.
        assertTrue(cah.setup(alarm(1), false));
        assertTrue(cah.checkForPTOnlineInSteps());
    }

    @Test
    void handlingClearsThePocketTriggerAllocationsOfTheAlarmCode() throws Exception {
        step(1, 30, "INSERT INTO Actions (ActionName, ActionTypeID, IpChannelNumber) VALUES ('Logg', 16, 1)");
        // A leftover allocation for this code under ActionID 1, marked 'old'.
        update("INSERT INTO PTAllocations (ActionID, AlarmCode, AlarmNr) VALUES (1, ?, 'old')", alarmCode);
        cleanup.add("DELETE FROM PTAllocations WHERE AlarmCode = '" + alarmCode + "'");

        assertTrue(route(alarm(1)));

        // No AlarmNr remains for the code after handling.
        assertEquals(null, firstValue("SELECT AlarmNr FROM PTAllocations WHERE AlarmCode = ?", alarmCode));
    }

    @Test
    void anEmptyMessageIsLoggedWithItsOwnAlarmTypeNotItsDescription() throws Exception {
        String id = UUID.randomUUID().toString();
        // Anonymous subclass whose initializer sets the message's alarmCode and
        // alarmTypeInProtocol fields. The qualified name reads the test's own alarmCode, not the
        // inherited field.
        GenericMessage empty = new EmptyMessage(8, line) {
            {
                alarmCode = CommonAlarmHandlingTest.this.alarmCode;
                alarmTypeInProtocol = "00";
            }
        };
        empty.setAlarmSerialNumber(id);
        empty.setAlarmTypeDescription("Tomt meddelande");
        cleanup.add("DELETE FROM RestLog WHERE alarmId = '" + id + "'");

        new RestAlarmRepository().logGenericMessage(empty, db, UUID.fromString(id));

        // RestLog's alarmType must come from the message's own type, not from the description text
        // set above.
        assertNotEquals("Tomt meddelande", firstValue("SELECT alarmType FROM RestLog WHERE alarmId = ?", id));
    }

    /**
     * Routes with no AMI server, no channels and an empty unit channel. The RestLog and
     * PersistedActions rows it may create are queued for deletion first.
     */
    private boolean route(AlarmMessage message) throws Exception {
        cleanup.add("DELETE FROM RestLog WHERE alarmId = '" + message.getAlarmSerialNumber() + "'");
        cleanup.add("DELETE FROM PersistedActions WHERE Json LIKE '%" + message.getAlarmSerialNumber() + "%'");
        CommonAlarmHandling cah = new CommonAlarmHandling(db, null, false);
        // setup must succeed, so a failed setup fails the test instead of showing up as a false
        // return.
        assertTrue(cah.setup(message, null, null, "", true));
        return cah.handleAlarm();
    }

    /** The engine on the manager interface of an Asterisk stand-in with these settings (lines). */
    private CommonAlarmHandling engine(String... settings) throws Exception {
        // The user.stt entry with an empty value pairs with the stt user and empty password the
        // client logs in with. The client connects to asterisk.port(), read after start.
        Map<String, String> map = new HashMap<>(Map.of("port", "0", "user.stt", ""));
        for (String setting : settings) {
            // Splits at the first '=', so values may contain more.
            // "line.07970123=channel=SIP/phone;hangup=2000" gives key "line.07970123" and value
            // "channel=SIP/phone;hangup=2000". A setting without '=' makes substring throw.
            map.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        asterisk = new AsteriskStub(map).start();
        DefaultAsteriskServer server = new DefaultAsteriskServer("127.0.0.1", asterisk.port(), "stt", "");
        server.initialize();
        // Kept so tearDown can shut the client down before stopping the stub.
        asteriskServer = server;
        return new CommonAlarmHandling(db, server, false);
    }

    /** The given field of each AMI action of that name that the stand-in received. */
    private List<String> sent(String action, String field) {
        List<String> values = new ArrayList<>();
        // Action names match case-insensitively. An action missing the field adds null, so list
        // positions follow the order the stub received them.
        asterisk.actions().stream().filter(a -> action.equalsIgnoreCase(a.get("Action"))).forEach(a -> values.add(a.get(field)));
        return values;
    }

    private AlarmMessage alarm(int generalType) {
        // Protocol 8, this test's line and code, so the message matches the distribution list made
        // in setUp.
        AlarmMessage message = new AlarmMessage(8, line, alarmCode.toCharArray());
        message.setAlarmInfo(new Date(), generalType, "01", alarmCode);
        message.setAlarmSerialNumber(UUID.randomUUID().toString());
        // A new random serial per call, so each alarm's RestLog and push rows can be told apart
        // and cleaned by that id.
        message.setShouldLogToTes(true);
        return message;
    }

    /** An outgoing line for the telephone steps; returns its id. */
    private int outgoingLine() throws Exception {
        // Line ids 9000 to 9998. The allocation cleanup is keyed by line id, unlike the per-test
        // cleanups keyed by alarm code.
        int lineId = 9000 + random.nextInt(999);
        update("INSERT INTO PhoneLines (PhoneLineID, IsIncoming, Enabled, ChannelName) VALUES (?, 0, 1, 'DAHDI/9-1')", lineId);
        cleanup.add("DELETE FROM PhoneLineAllocations WHERE PhoneLineID = " + lineId);
        cleanup.add("DELETE FROM PhoneLines WHERE PhoneLineID = " + lineId);
        return lineId;
    }

    /** Adds an action as a step of this test's sequence; returns the action id. */
    private int step(int step, int timeoutSecs, String actionSql) throws Exception {
        // Several actions may share one step number. Timeout is stored in seconds as given.
        int actionId = insert(actionSql);
        cleanup.add("DELETE FROM Actions WHERE ActionID = " + actionId);
        update("INSERT INTO SequenceSteps (SequenceID, Step, ActionID, Timeout) VALUES (?, ?, ?, ?)", sequenceId, step, actionId, timeoutSecs);
        return actionId;
    }

    private String pocketTrigger(int actionId, boolean loggedOn) throws Exception {
        // The client's PhoneNumber is "07" plus the alarm code, the number that engine settings
        // key on. Its token is valid, and loggedOn sets LoggedOn to 1 or 0.
        int id = insert("INSERT INTO GprsClients (ActionID, LoggedOn, UserName, Department, PhoneNumber, GcmToken, GcmTokenValid, PersonnelId, PersonnelName) "
                + "VALUES (?, ?, ?, ?, ?, 'token', 1, ?, 'Test')", actionId, loggedOn ? 1 : 0, "pt" + alarmCode, DEPARTMENT, "07" + alarmCode, UUID.randomUUID().toString());
        cleanup.add("DELETE FROM GprsClients WHERE ID = " + id);
        // Returned as text because acceptWhenPushed binds it as a string gprsClientId.
        return String.valueOf(id);
    }

    /** Plays the app: accepts the alarm once it has been pushed to the client. */
    private void acceptWhenPushed(String alarmId, String client) {
        try (DbApi app = new DbApi()) {
            // Up to 100 tries 100 ms apart, about 10 s. It waits until some push body contains the
            // alarm id, then tries to accept.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(100);
                if (push.getReceived().stream().noneMatch(body -> body.contains(alarmId))) {
                    continue;
                }
                try (PreparedStatement stmt = app.con.prepareStatement("UPDATE RestAlarmIdPushedToGprsClientIds SET accepted = 1 WHERE alarmId = ? AND gprsClientId = ?")) {
                    stmt.setString(1, alarmId);
                    stmt.setString(2, client);
                    // A zero-row update means the pushed-to row does not exist yet, so the loop
                    // tries again on the next pass.
                    if (stmt.executeUpdate() > 0) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Wrapped as IllegalStateException, which ends this helper thread and does not stop
            // the test thread.
            throw new IllegalStateException(e);
        }
    }

    /** Plays the general server's COBS client: allocates the subscribed number. */
    private void allocateWhenSubscribed(String alarmNr) {
        try (DbApi server = new DbApi()) {
            // Polls about 10 s for a CobsSubscription message from this alarm code, then posts the
            // allocation once to the code's fromCobs queue.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(100);
                try (PreparedStatement stmt = server.con.prepareStatement("SELECT 1 FROM MsgQueue WHERE QueueName = 'STT.GeneralQueueHandler.inqueue' "
                        + "AND Message LIKE '%<CobsSubscription>%' AND Message LIKE ?")) {
                    stmt.setString(1, "%FROM_DATA=" + alarmCode + ";%");
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            server.postMsgInQueue("STT.Callmanager." + alarmCode + ".fromCobs",
                                    "<CobsSubscribtionResult><NumbersAllocated>pm2001</NumbersAllocated></CobsSubscribtionResult>");
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The incoming call's channel: records the DTMF tones played on it. */
    private static AsteriskChannel incomingChannel(List<String> played) {
        // JDK dynamic proxy. Only the listed methods have behaviour, and every other call returns
        // null.
        return (AsteriskChannel) Proxy.newProxyInstance(AsteriskChannel.class.getClassLoader(), new Class<?>[]{AsteriskChannel.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "playDtmf" -> {
                        // Each played DTMF string is recorded in order for the test to compare.
                        played.add((String) args[0]);
                        yield null;
                    }
                    case "getState" -> ChannelState.UP;
                    case "getName", "toString" -> "DAHDI/1-1";
                    case "hashCode" -> 1;
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
    }

    /** The AGI side of the incoming call: the alarm unit's answers, digit by digit, 0 ending one answer. */
    private static AgiChannel agiChannel(LinkedList<Character> answers) {
        return (AgiChannel) Proxy.newProxyInstance(AgiChannel.class.getClassLoader(), new Class<?>[]{AgiChannel.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getChannelStatus" -> 6;
                    // Returns the queued digits in order and '\0' once they run out, so a long
                    // wait still ends an answer.
                    case "waitForDigit" -> answers.isEmpty() ? '\0' : answers.poll();
                    case "toString" -> "agi";
                    case "hashCode" -> 2;
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
    }

    private static boolean portIsFree(int port) {
        // Binding succeeds only if nothing else holds the port. The socket is closed at once by
        // try-with-resources.
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Callers use the returned int as the new row's id.
     */
    private int insert(String sql, Object... params) throws Exception {
        return TestDb.insert(db.con, sql, params);
    }

    private void update(String sql, Object... params) throws Exception {
        TestDb.update(db.con, sql, params);
    }

    /**
     * Callers test the result against null when no row or value is expected.
     */
    private String firstValue(String sql, Object... params) throws Exception {
        return TestDb.value(db.con, sql, params);
    }
}
