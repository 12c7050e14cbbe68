package se.dravavia.dm80.systemwatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.database.Client;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.TestDb;

/** A client silent for more than 840 s raises a connection lost alarm; one heard from within 840 s does not. */
class DeadClientTest {

    private static final int TEST_ALARM_TYPE = 90901;

    /** Keeps the alarms instead of handing them to the alarm handling. */
    private static class RecordingSystemWatch extends SystemWatch {
        final Map<String, AlarmMessage> alarms = new ConcurrentHashMap<>();

        @Override
        protected void sendAlarm(AlarmMessage alarmMessage, String clientName) {
            alarms.put(clientName, alarmMessage);
        }
    }

    private DbApi db;

    @BeforeEach
    void setUp() throws SQLException {
        db = new DbApi();
        cleanUp();
        sql("INSERT INTO AlarmType2Protocol (ProtocolID, AlarmTypeInProtocol, AlarmTypeID) VALUES (?, ?, ?)",
                Client.CONNECTION_LOST_PROTOCOL_ID, String.valueOf(Client.CONNECTION_LOST_ALARM_TYPE_IN_PROTOCOL), TEST_ALARM_TYPE);
        sql("INSERT INTO ClientWatchdog (ClientName, IpAddress, LastReport) VALUES "
                + "('DeadTest-silent', '127.0.0.41', NOW() - INTERVAL 860 SECOND), "
                + "('DeadTest-recent', '127.0.0.42', NOW() - INTERVAL 820 SECOND), "
                + "('DeadTest-noip', NULL, NOW() - INTERVAL 860 SECOND)");
    }

    @AfterEach
    void tearDown() throws SQLException {
        cleanUp();
        db.shutdown();
    }

    private void cleanUp() throws SQLException {
        sql("DELETE FROM ClientWatchdog WHERE ClientName LIKE 'DeadTest-%'");
        sql("DELETE FROM AlarmType2Protocol WHERE AlarmTypeID = ?", TEST_ALARM_TYPE);
    }

    private void sql(String statement, Object... values) throws SQLException {
        TestDb.update(db.con, statement, values);
    }

    @Test
    void onlyTheClientSilentPast840SecondsWithAnAddressAlarms() throws Exception {
        RecordingSystemWatch watch = new RecordingSystemWatch();
        Method check = SystemWatch.class.getDeclaredMethod("handleClientNotConnected");
        check.setAccessible(true);
        check.invoke(watch);

        AlarmMessage alarm = watch.alarms.get("DeadTest-silent");
        assertEquals("127000000041", alarm.getAlarmCode());
        assertEquals("DeadTest-silent", alarm.getPagerText());
        assertFalse(watch.alarms.containsKey("DeadTest-recent"));
        assertFalse(watch.alarms.containsKey("DeadTest-noip"));
        assertTrue(watch.alarms.keySet().stream().filter(name -> name.startsWith("DeadTest-")).count() == 1);
    }
}
