package se.dravavia.dm80.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.dravavia.dm80.rest.RestServer.sql;
import static se.dravavia.dm80.rest.RestServer.value;

import com.codahale.metrics.MetricRegistry;

import io.dropwizard.db.DataSourceFactory;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.CryptoHelper;
import se.dravavia.dm80.rest.jobs.OldPresenceCleaner;
import se.dravavia.dm80.rest.repositories.AuthenticationRepository;

/** Rules of the start-up cleanup and the presence cleaner. */
class RestRulesTest {

    @Test
    void startUpCleanupDropsTesActionsOfLocalUsers() throws Exception {
        String user = "kim-" + UUID.randomUUID();
        sql("INSERT INTO Actions (ActionTypeID, TriggerUsername) VALUES (11, ?)", user);
        sql("INSERT INTO Actions (ActionTypeID, TriggerUsername) VALUES (28, ?)", user);
        sql("INSERT INTO GprsClients (ActionID, UserName, LoggedOnTime) SELECT ActionID, ?, NOW() FROM Actions WHERE ActionTypeID = 28 AND TriggerUsername = ?", user, user);
        DataSourceFactory factory = new DataSourceFactory();
        factory.setDriverClass("org.mariadb.jdbc.Driver");
        factory.setUrl(RestServer.DB_URL);
        factory.setUser(System.getenv().getOrDefault("DM80_DB_USER", "sttdbuser"));
        factory.setPassword(System.getenv().getOrDefault("DM80_DB_PASSWORD", "sttdbpass"));

        new AuthenticationRepository(factory.build(new MetricRegistry(), "test")).cleanLoginDuplicate();

        assertEquals("0", value("SELECT COUNT(*) FROM Actions WHERE ActionTypeID = 28 AND TriggerUsername = ?", user));
        assertEquals("1", value("SELECT COUNT(*) FROM Actions WHERE ActionTypeID = 11 AND TriggerUsername = ?", user));
    }

    @Test
    void presenceCleanerFreesTheAllocationsOfEveryExpiredPresence() throws Exception {
        RestServer.settings();
        CryptoHelper crypto = new CryptoHelper();
        String[] codes = {"7101", "7102"};
        for (String code : codes) {
            String patient = "p-" + code;
            sql("REPLACE INTO PatientsInfo (patientsId, alarmCode, personInfo) VALUES (?, ?, ?)", patient, code,
                    crypto.encrypt("{\"id\":\"" + patient + "\",\"alarmCodes\":[\"" + code + "\"]}"));
            sql("INSERT INTO Presence (PatientId, AlarmCode, PresenceTime) VALUES (?, ?, NOW() - INTERVAL 10 DAY)", patient, code);
            sql("INSERT INTO wlrAlocation (AlarmCode, ManualBlock) VALUES (?, 1)", code);
        }

        new OldPresenceCleaner().doRun();

        assertEquals("0", value("SELECT COUNT(*) FROM wlrAlocation WHERE AlarmCode IN ('7101', '7102')"));
        assertEquals("0", value("SELECT COUNT(*) FROM Presence WHERE PatientId IN ('p-7101', 'p-7102')"));
    }
}
