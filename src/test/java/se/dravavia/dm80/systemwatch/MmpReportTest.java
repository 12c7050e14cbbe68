package se.dravavia.dm80.systemwatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.cipher.SttCipher;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.stubs.MmpListenerStub;
import se.dravavia.dm80.TestDb;

/** The status report goes encrypted to the MMP stand-in; a report over 65000 chars goes in frames of at most 65000. */
class MmpReportTest {

    private static final int CLIENTS = 400;

    private DbApi db;

    @BeforeEach
    void setUp() throws SQLException {
        System.setProperty(SttCipher.KEY_SETTING, Base64.getEncoder().encodeToString(new byte[16]));
        db = new DbApi();
        sql("DELETE FROM ClientWatchdog WHERE ClientName LIKE 'MmpTest-%'");
        StringBuilder insert = new StringBuilder("INSERT INTO ClientWatchdog (ClientName, LastReport, LastFailure) VALUES ");
        for (int i = 0; i < CLIENTS; i++) {
            insert.append(i == 0 ? "" : ",").append("(?, NOW(), ?)");
        }
        Object[] values = new Object[CLIENTS * 2];
        for (int i = 0; i < CLIENTS; i++) {
            values[2 * i] = "MmpTest-" + i;
            values[2 * i + 1] = "line " + i + " failed to answer the test call from the neighbouring line";
        }
        sql(insert.toString(), values);
    }

    @AfterEach
    void tearDown() throws SQLException {
        sql("DELETE FROM ClientWatchdog WHERE ClientName LIKE 'MmpTest-%'");
        db.shutdown();
    }

    private void sql(String statement, Object... values) throws SQLException {
        TestDb.update(db.con, statement, values);
    }

    @Test
    void largeReportArrivesDecryptedInFewFrames() throws Exception {
        try (MmpListenerStub mmp = new MmpListenerStub(MmpListenerStub.DEFAULT_PORT)) {
            Mmp.INSTANCE.sendStatusToMMP(new DbApi(), "127.0.0.1", "DM80-test", 60000, 1);

            long until = System.currentTimeMillis() + 5000;
            while (mmp.getReports().isEmpty() && System.currentTimeMillis() < until) {
                Thread.sleep(50);
            }
            assertEquals(1, mmp.getReports().size());
            String xml = mmp.getReports().get(0);
            assertTrue(xml.contains("<ServerName>DM80-test</ServerName>"));
            assertTrue(xml.contains("<Name>MmpTest-399</Name><IsAlive>true</IsAlive>"));
            int frames = mmp.getFramesPerConnection().get(0);
            assertTrue(frames >= 2 && frames <= 5, "frames: " + frames);
        }
    }
}
