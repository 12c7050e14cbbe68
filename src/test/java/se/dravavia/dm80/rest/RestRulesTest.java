package se.dravavia.dm80.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.dravavia.dm80.rest.RestServer.sql;
import static se.dravavia.dm80.rest.RestServer.value;

import com.codahale.metrics.MetricRegistry;

import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.db.ManagedDataSource;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.CryptoHelper;
import se.dravavia.dm80.rest.jobs.OldPresenceCleaner;
import se.dravavia.dm80.rest.repositories.AuthenticationRepository;
import se.dravavia.dm80.rest.repositories.DiverseRepository;
import se.dravavia.dm80.rest.tes.responses.AlarmDepartment;

/** Rules of the start-up cleanup, the TES department import and the presence cleaner. */
class RestRulesTest {

    @Test
    void startUpCleanupDropsTesActionsOfLocalUsers() throws Exception {
        String user = "kim-" + UUID.randomUUID();
        sql("INSERT INTO Actions (ActionTypeID, TriggerUsername) VALUES (11, ?)", user);
        sql("INSERT INTO Actions (ActionTypeID, TriggerUsername) VALUES (28, ?)", user);
        sql("INSERT INTO GprsClients (ActionID, UserName, LoggedOnTime) SELECT ActionID, ?, NOW() FROM Actions WHERE ActionTypeID = 28 AND TriggerUsername = ?", user, user);

        new AuthenticationRepository(dataSource()).cleanLoginDuplicate();

        assertEquals("0", value("SELECT COUNT(*) FROM Actions WHERE ActionTypeID = 28 AND TriggerUsername = ?", user));
        assertEquals("1", value("SELECT COUNT(*) FROM Actions WHERE ActionTypeID = 11 AND TriggerUsername = ?", user));
    }

    @Test
    void startUpCleanupKeepsTheNewestLoginOfAUser() throws Exception {
        String user = "kim-" + UUID.randomUUID();
        sql("INSERT INTO GprsClients (UserName, LoggedOnTime, DeviceId) VALUES (?, NOW() - INTERVAL 1 HOUR, 'old'), (?, NOW(), 'new')", user, user);

        new AuthenticationRepository(dataSource()).cleanLoginDuplicate();

        assertEquals("new", value("SELECT GROUP_CONCAT(DeviceId) FROM GprsClients WHERE UserName = ?", user));
    }

    @Test
    void aDepartmentThatTesNoLongerListsIsDeletedAfterALogin() throws Exception {
        ManagedDataSource dataSource = dataSource();
        String admin = "admin-" + UUID.randomUUID();
        new AuthenticationRepository(dataSource).getActionIdForAdmin(admin, "pw");
        AlarmDepartment listed = new AlarmDepartment();
        listed.guid = UUID.randomUUID();
        listed.name = "Listed";
        String dropped = UUID.randomUUID().toString();
        sql("INSERT INTO Department (DepartmentGUID, DepartmentName, DepartmentHasAlarmModule) VALUES (?, 'Dropped', 1)", dropped);
        try {
            new DiverseRepository(dataSource).updateDepartments(List.of(listed));

            assertEquals("0", value("SELECT COUNT(*) FROM Department WHERE DepartmentGUID = ?", dropped));
            assertEquals("1", value("SELECT DepartmentHasAlarmModule FROM Department WHERE DepartmentGUID = ?", listed.guid.toString()));
        } finally {
            sql("DELETE FROM Department WHERE DepartmentGUID IN (?, ?)", dropped, listed.guid.toString());
            sql("DELETE FROM Actions WHERE TriggerUsername = ?", admin);
        }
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

    private static ManagedDataSource dataSource() {
        DataSourceFactory factory = new DataSourceFactory();
        factory.setDriverClass("org.mariadb.jdbc.Driver");
        factory.setUrl(RestServer.DB_URL);
        factory.setUser(System.getenv().getOrDefault("DM80_DB_USER", "sttdbuser"));
        factory.setPassword(System.getenv().getOrDefault("DM80_DB_PASSWORD", "sttdbpass"));
        return factory.build(new MetricRegistry(), "test");
    }
}
