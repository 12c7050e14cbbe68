package se.dravavia.dm80.common.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.PNCAlarmSuppressionData;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.rest.tes.models.DaySchedule;
import se.dravavia.dm80.rest.tes.models.ScheduleTime;
import se.dravavia.dm80.rest.tes.models.TesAlarmSequence;
import se.dravavia.dm80.rest.tes.models.TesAlarmSequenceStep;
import se.dravavia.dm80.TestDb;

class DbApiTest {

    private DbApi db;

    @BeforeEach
    void open() throws SQLException {
        db = new DbApi();
    }

    @AfterEach
    void close() {
        db.shutdown();
    }

    private void sql(String statement, Object... values) throws SQLException {
        TestDb.update(db.con, statement, values);
    }

    @Test
    void outgoingLineIsAllocatedOnceThenNoneIsFree() throws SQLException {
        sql("DELETE FROM PhoneLineAllocations");
        sql("DELETE FROM PhoneLines");
        sql("INSERT INTO PhoneLines (PhoneLineID, IsIncoming, Enabled) VALUES (7, 0, 1), (8, 1, 1)");
        try {
            assertEquals("7", db.allocateOutgoingPhoneLine("1001", "A1", 60));
            assertEquals("", db.allocateOutgoingPhoneLine("1002", "A2", 60));

            db.deAllocatePhoneLine("7");
            assertEquals("7", db.allocateOutgoingPhoneLine("1002", "A2", 60));
        } finally {
            sql("DELETE FROM PhoneLineAllocations WHERE PhoneLineID IN (7, 8)");
            sql("DELETE FROM PhoneLines WHERE PhoneLineID IN (7, 8)");
        }
    }

    @Test
    void aSipAccountIsHandedOutOnlyWhenFreeAndNoneIsMadeUpWhileAllAreHeld() throws SQLException {
        sql("DELETE FROM SipAccounts");
        sql("INSERT INTO SipAccounts (UserName, Password) VALUES ('ipacs1', 'pw1')");
        try {
            DbApi.SipInfo free = db.getSIPinfo("UserName");
            db.insertSIP(free.UserName, "SIP/ipacs1-1", 0);
            DbApi.SipInfo none = db.getSIPinfo("UserName");
            assertEquals("", none.UserName);
            db.insertSIP(none.UserName, "SIP/-2", 0);

            sql("UPDATE SipAccounts SET ChannelName = NULL");
            DbApi.SipInfo again = db.getSIPinfo("UserName");
            assertEquals("ipacs1", again.UserName);
            assertEquals("pw1", again.Password);
        } finally {
            sql("DELETE FROM SipAccounts");
        }
    }

    @Test
    void anAlarmCodesOwnSuppressionWinsOverTheWildcard() throws SQLException {
        sql("DELETE FROM PNCAlarmSuppressions");
        sql("INSERT INTO PNCAlarmSuppressions (alarmCode, incomingAlarmType, outgoingAlarmType, minutesToSuppress) VALUES ('*', '30', '50', 5), ('2001', '30', '40', 15)");
        try {
            PNCAlarmSuppressionData data = new MCUDBHelper(db).getPNCSuppressedAlarmType("2001", "30");
            assertEquals("40", data.outgoingAlarmType);
            assertEquals(15, data.minutesToSuppress);
        } finally {
            sql("DELETE FROM PNCAlarmSuppressions");
        }
    }

    @Test
    void savedSettingsComeBack() throws SQLException {
        Properties saved = new Properties();
        saved.setProperty("IP_REMOTE_PORT", "8899");
        db.saveSettings("WlrConf", saved);
        saved.setProperty("IP_REMOTE_PORT", "8898");
        db.saveSettings("WlrConf", saved);

        Properties loaded = new Properties();
        db.loadSettings("WlrConf", loaded);
        assertEquals("8898", loaded.getProperty("IP_REMOTE_PORT"));
    }

    @Test
    void queuedMessageIsReceivedOnce() throws SQLException {
        String queue = "STT.Test.inqueue";
        while (db.receiveQueueMsg(queue, null) != null) {
            // empties what an earlier run left
        }
        db.postMsgInQueue(queue, "first");
        db.postMsgInQueue(queue, "second");

        assertTrue(db.queueHasMessages(queue));
        assertEquals("first", db.receiveQueueMsg(queue, null));
        assertEquals("second", db.receiveQueueMsg(queue, null));
        assertNull(db.receiveQueueMsg(queue, null));
        assertFalse(db.queueHasMessages(queue));
    }

    @Test
    void theAlarmTypesTheProgramsRaiseAreMappedBothWays() throws Exception {
        // ESPA 0x50 and 0x2E, DMI 100, IPACS without voice, WLR Tx4, Tx75 and protocol 12 with a hazard zone type
        for (int[] type : new int[][] {{1, 80}, {1, 46}, {1, 100}, {6, 10}, {7, 10}, {8, 10}, {12, 10}, {12, 201}}) {
            db.getGeneralAlarmTypeID(type[0], type[1]);
        }
        assertEquals("10", db.getProtocolAlarmType(8, 1));
    }

    @Test
    void typedSystemParametersFallBackToTheirDefaults() throws SQLException {
        SystemParameter.Bool flag = SystemParameter.Bool.AlarmRejectButton;
        SystemParameter.Int number = SystemParameter.Int.PatientInfoRequestTimeout;
        String flagValue = db.SystemParameter(String.valueOf(flag.getParamId()));
        String numberValue = db.SystemParameter(String.valueOf(number.getParamId()));
        try {
            sql("REPLACE INTO SystemParameter (Id, value) VALUES (?, 'false'), (?, '2500')", flag.getParamId(), number.getParamId());
            assertFalse(db.SystemParameter(flag));
            assertEquals(2500, db.SystemParameter(number));

            sql("UPDATE SystemParameter SET value = 'yes' WHERE Id = ?", flag.getParamId());
            sql("UPDATE SystemParameter SET value = 'many' WHERE Id = ?", number.getParamId());
            assertEquals(flag.def(), db.SystemParameter(flag));
            assertEquals(number.def(), db.SystemParameter(number));

            sql("UPDATE SystemParameter SET value = '1' WHERE Id = ?", flag.getParamId());
            assertTrue(db.SystemParameter(flag));
        } finally {
            sql("UPDATE SystemParameter SET value = ? WHERE Id = ?", flagValue, flag.getParamId());
            sql("UPDATE SystemParameter SET value = ? WHERE Id = ?", numberValue, number.getParamId());
        }
    }

    @Test
    void tesImportsRunningAtOnceLeaveOneCopy() throws Exception {
        TesAlarmSequenceStep step = new TesAlarmSequenceStep();
        step.sortOrder = 1;
        step.phoneNumbers = List.of("0702002002");
        TesAlarmSequence sequence = new TesAlarmSequence();
        sequence.id = "seq-at-once";
        sequence.steps = List.of(step);
        ScheduleTime time = new ScheduleTime();
        time.sequenceId = sequence.id;
        DaySchedule schedule = new DaySchedule();
        schedule.id = "ds-at-once";
        schedule.times = List.of(time);
        CyclicBarrier start = new CyclicBarrier(2);
        Callable<Void> save = () -> {
            try (DbApi other = new DbApi()) {
                start.await();
                other.saveTesAlarmSequence(sequence);
                other.saveTesDaySchedules(List.of(schedule));
            }
            return null;
        };
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            for (int round = 0; round < 20; round++) {
                for (Future<Void> run : pool.invokeAll(List.of(save, save))) {
                    run.get();
                }
                assertEquals("1", TestDb.value(db.con, "SELECT COUNT(*) FROM TesAlarmSequenceStepPhoneNumbers WHERE SequenceId = ?", sequence.id));
                assertEquals("1", TestDb.value(db.con, "SELECT COUNT(*) FROM TesDayScheduleTime WHERE DayScheduleId = ?", schedule.id));
            }
        } finally {
            pool.shutdown();
            for (String table : new String[] {"TesAlarmSequenceStepPhoneNumbers", "TesAlarmSequenceStep", "TesAlarmSequence", "TesDayScheduleTime"}) {
                sql("DELETE FROM " + table + " WHERE SequenceId = ?", sequence.id);
            }
        }
    }
}
