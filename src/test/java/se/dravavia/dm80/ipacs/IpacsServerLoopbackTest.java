package se.dravavia.dm80.ipacs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.ipacsclient.IpacsClient;
import se.dravavia.dm80.ipacsclient.IpacsClientParameters;
import se.dravavia.dm80.stubs.IpacsDeviceStub;
import se.dravavia.dm80.stubs.SmpStub;
import se.dravavia.dm80.TestDb;

/**
 * The IPACS server's jobs over loopback UDP, driven by the device stand-in and the IPACS client.
 * One server runs for the class, in system mode Alarm+SMP with the auto updater on.
 */
class IpacsServerLoopbackTest {

    private static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();
    private static DbApi db;
    private static SmpStub smp;
    private static String systemMode;

    @BeforeAll
    static void startServer() throws Exception {
        db = new DbApi();
        systemMode = db.SystemParameter("106");
        smp = new SmpStub(0, 60);
        smp.start();
        Path aclDir = Files.createTempDirectory("acl");
        // A whitespace-only line must not end the auto updater session.
        Files.writeString(aclDir.resolve("acl.txt"), "; no rules\n   \n");
        sql("UPDATE SystemParameter SET Value = '2' WHERE Id = 106");
        setting("SmpConf", "URLProduction", "http://127.0.0.1:" + smp.getPort());
        setting("SmpConf", "URLStage", "");
        setting("IpacsConf", "useIpacsAutoUpdater", "true");
        setting("IpacsConf", "aclFilesParentDir", aclDir.toString());
        setting("IpacsConf", "audFilesParentDir", Files.createTempDirectory("aud").toString());
        // IPACS event type 1 as an alarm type without voice.
        sql("DELETE FROM AlarmType2Protocol WHERE ProtocolID = 6 AND AlarmTypeInProtocol = '1'");
        sql("INSERT INTO AlarmType2Protocol (ProtocolID, AlarmTypeInProtocol, AlarmTypeID) VALUES (6, '1', 9101)");
        sql("INSERT IGNORE INTO AlarmTypes (AlarmTypeID, AlarmPriority, DisplayText, VoiceMode) VALUES (9101, 2, 'IPACS test', 0)");
        new IpacsServer().start();
        Thread.sleep(1000);
    }

    @AfterAll
    static void restore() throws SQLException {
        sql("UPDATE SystemParameter SET Value = ? WHERE Id = 106", systemMode);
        sql("DELETE FROM IpacsConf WHERE Name IN ('useIpacsAutoUpdater', 'aclFilesParentDir', 'audFilesParentDir')");
        sql("DELETE FROM SmpConf WHERE Name IN ('URLProduction', 'URLStage')");
        sql("DELETE FROM AlarmType2Protocol WHERE ProtocolID = 6 AND AlarmTypeInProtocol = '1'");
        sql("DELETE FROM AlarmTypes WHERE AlarmTypeID = 9101");
        smp.stop();
        db.shutdown();
    }

    @Test
    void pingIsAnsweredWithPongAndHeartbeatGoesToSmp() throws Exception {
        try (IpacsDeviceStub device = new IpacsDeviceStub(LOCALHOST, 59294)) {
            assertTrue(device.ping(1, null, 5000));
            assertTrue(waitFor(() -> smp.getReceived().stream().anyMatch(r -> r.contains("AddHeartbeat") && r.contains(device.getSerialNo())), 5000));
        }
    }

    @Test
    void wlrRecordsOfOneTriggerRaiseTheStrongestReceiver() throws Exception {
        int[] rp = {9, 8, 7, 6};
        sql("DELETE FROM PositionHistory WHERE AlarmCode = '9876'");
        try (IpacsDeviceStub device = new IpacsDeviceStub(LOCALHOST, 60425)) {
            assertTrue(device.ping(3, IpacsDeviceStub.concat(IpacsDeviceStub.alarmCodeRecord("7001"),
                    IpacsDeviceStub.wlrRecord(1, 100, 9, 1, 1, 0, 40, rp)), 5000));
            assertTrue(device.ping(3, IpacsDeviceStub.concat(IpacsDeviceStub.alarmCodeRecord("7002"),
                    IpacsDeviceStub.wlrRecord(1, 100, 9, 1, 1, 0, 70, rp)), 5000));
        }
        // The alarm is raised once, for the receiver with the strongest RSSI.
        assertTrue(waitFor(() -> count("SELECT COUNT(*) FROM PositionHistory WHERE AlarmCode = '9876'") > 0, 15000));
        assertEquals(1, count("SELECT COUNT(*) FROM PositionHistory WHERE AlarmCode = '9876' AND Position = 7002"));
        assertEquals(1, count("SELECT COUNT(*) FROM PositionHistory WHERE AlarmCode = '9876'"));
    }

    @Test
    void alarmSessionSetsClockThenReadsStoresAndAcksTheAlarm() throws Exception {
        sql("DELETE FROM IpacsInfo WHERE AlarmCode = '97531'");
        TimeZone local = TimeZone.getDefault();
        // A zone whose date differs from the UTC date now: the weekday sent must still be UTC's.
        TimeZone.setDefault(TimeZone.getTimeZone(java.time.LocalTime.now(ZoneOffset.UTC).getHour() < 12 ? "Etc/GMT+12" : "Etc/GMT-14"));
        try (IpacsDeviceStub device = new IpacsDeviceStub(LOCALHOST, 60425)) {
            assertTrue(device.alarmSession("97531", 1, 60000));
            assertEquals(1, device.alarmsAcked);
            assertTrue(device.commands.indexOf(11) < device.commands.indexOf(23));
            byte[] clock = device.clockSet;
            assertNotNull(clock);
            LocalDate date = LocalDate.of(((clock[3] & 0xFF) << 8) | (clock[4] & 0xFF), clock[5], clock[6]);
            assertEquals(LocalDate.now(ZoneOffset.UTC), date);
            assertEquals(date.getDayOfWeek().getValue(), clock[7]);
        } finally {
            TimeZone.setDefault(local);
        }
        assertEquals(1, count("SELECT COUNT(*) FROM IpacsInfo WHERE AlarmCode = '97531' AND AlarmType = '1' AND Info LIKE 'Alarm code: 97531%'"));
    }

    @Test
    void anAlarmOfAnUnmappedTypeIsReadAgainWithoutLeavingConnectionsOpen() throws Exception {
        String connected = "SELECT VARIABLE_VALUE FROM information_schema.GLOBAL_STATUS WHERE VARIABLE_NAME = 'THREADS_CONNECTED'";
        int before = count(connected);
        try (IpacsDeviceStub device = new IpacsDeviceStub(LOCALHOST, 60425)) {
            // Type 0x55 has no AlarmType2Protocol row: the server reads the alarm until it gives up.
            assertTrue(device.alarmSession("97533", 0x55, 60000));
            assertEquals(0, device.alarmsAcked);
        }
        assertTrue(count(connected) < before + 20, before + " connections before, " + count(connected) + " after");
    }

    @Test
    void autoUpdaterRunsItsStepsThenPollsSmpAndWritesTheHeartbeat() throws Exception {
        try (IpacsDeviceStub device = new IpacsDeviceStub(LOCALHOST, 59065)) {
            assertTrue(device.alarmSession(null, 0, 60000));
            // Session control, logon, then general info; the SMP answer's heartbeat interval is
            // written to the device's config memory.
            assertTrue(device.commands.indexOf(14) < device.commands.indexOf(13));
            assertTrue(device.commands.contains(22));
            assertTrue(device.memoryWrites > 0);
            assertTrue(smp.getReceived().stream().anyMatch(r -> r.contains("AddUnitAlarm") && r.contains(device.getSerialNo())));
        }
    }

    @Test
    void clientForwardsAlarmsOneAfterAnother() throws Exception {
        sql("DELETE FROM IpacsInfo WHERE AlarmCode IN ('86421', '86422')");
        IpacsClient client = new IpacsClient(SttLogger.getLogger(getClass()));
        client.start(forward("86421"));
        assertTrue(waitFor(() -> count("SELECT COUNT(*) FROM IpacsInfo WHERE AlarmCode = '86421'") == 1, 30000));
        // Once its session has ended the client takes the next forward.
        Thread.sleep(6000);
        client.start(forward("86422"));
        assertTrue(waitFor(() -> count("SELECT COUNT(*) FROM IpacsInfo WHERE AlarmCode = '86422'") == 1, 30000));
        assertFalse(waitFor(() -> count("SELECT COUNT(*) FROM IpacsInfo WHERE AlarmCode = '86421'") > 1, 100));
    }

    /** The parameters CommonAlarmHandling passes when it forwards an alarm to a PNC. */
    private static IpacsClientParameters forward(String alarmCode) {
        IpacsClientParameters params = new IpacsClientParameters();
        params.clientCount = 1;
        params.clientDelay = 5;
        params.serverAdress = "127.0.0.1";
        params.alarmCode = alarmCode;
        params.alarmType = Integer.decode("0x" + "1");
        params.randomizeAlarmType = false;
        return params;
    }

    private static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    private static void setting(String table, String name, String value) throws SQLException {
        sql("DELETE FROM " + table + " WHERE Name = ?", name);
        sql("INSERT INTO " + table + " (Name, Value) VALUES (?, ?)", name, value);
    }

    private static void sql(String statement, Object... values) throws SQLException {
        TestDb.update(db.con, statement, values);
    }

    private static int count(String query) {
        try (PreparedStatement stmt = db.testConAndPrepareStatement(query); ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
