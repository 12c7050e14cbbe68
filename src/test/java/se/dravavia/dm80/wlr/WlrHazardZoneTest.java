package se.dravavia.dm80.wlr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.dravavia.dm80.common.CryptoHelper;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.rest.tes.models.AlarmCodeDTO;
import se.dravavia.dm80.rest.tes.models.HazardousPositionDto;
import se.dravavia.dm80.rest.tes.models.PersonInfo;
import se.dravavia.dm80.wlr.hazardzones.HazardousZone;
import se.dravavia.dm80.wlr.hazardzones.WlrHazardousZoneUtil;

/** A hazard zone is found only for the alarm code and the position that the person's alarm info names. */
class WlrHazardZoneTest {

    private final String code = Integer.toString(60000 + ThreadLocalRandom.current().nextInt(1000));
    private final String personId = "wlr-hazard-" + code;
    private boolean keySetHere;
    private final List<Object[]> tesHealth = new java.util.ArrayList<>();

    @BeforeEach
    void storePerson() throws Exception {
        if (System.getProperty(CryptoHelper.KEY_SETTING, System.getenv(CryptoHelper.KEY_SETTING)) == null) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            System.setProperty(CryptoHelper.KEY_SETTING, Base64.getEncoder().encodeToString(key));
            keySetHere = true;
        }
        HazardousPositionDto position = new HazardousPositionDto();
        position.position = 7;
        position.minutesBeforeNotification = 3;
        position.notifyOnDetection = true;
        AlarmCodeDTO alarmInfo = new AlarmCodeDTO();
        alarmInfo.alarmCode = code;
        alarmInfo.hazardousPositions.add(position);
        PersonInfo person = new PersonInfo();
        person.setId(personId);
        person.setAlarmCode(code);
        person.setAlarmCodes(List.of(code));
        person.setAlarmInfos(List.of(alarmInfo));
        DbApi db = new DbApi();
        try {
            // Without a TES connection the person is read from the local copy stored here.
            try (java.sql.ResultSet rs = db.con.createStatement().executeQuery("SELECT ID, healthy FROM HealthCheckTes")) {
                while (rs.next()) {
                    tesHealth.add(new Object[] {rs.getObject(1), rs.getObject(2)});
                }
            }
            db.con.createStatement().executeUpdate("UPDATE HealthCheckTes SET healthy = 0");
            db.updatePersonInfoAndAlarmCode(person, code);
        } finally {
            db.shutdown();
        }
    }

    @AfterEach
    void removePerson() throws Exception {
        DbApi db = new DbApi();
        try (PreparedStatement stmt = db.con.prepareStatement("DELETE FROM PatientsInfo WHERE patientsId = ?");
             PreparedStatement health = db.con.prepareStatement("UPDATE HealthCheckTes SET healthy = ? WHERE ID = ?")) {
            stmt.setString(1, personId);
            stmt.executeUpdate();
            for (Object[] row : tesHealth) {
                health.setObject(1, row[1]);
                health.setObject(2, row[0]);
                health.executeUpdate();
            }
        } finally {
            db.shutdown();
        }
        if (keySetHere) {
            System.clearProperty(CryptoHelper.KEY_SETTING);
        }
    }

    @Test
    void zoneMatchesCodeAndPosition() {
        Optional<HazardousZone> zone = WlrHazardousZoneUtil.getHazardousZone(7, code);
        assertTrue(zone.isPresent());
        assertEquals(code, zone.get().getAlarmCode());
        assertEquals(3, zone.get().getMinutesBeforeNotification());
        assertTrue(zone.get().notifyOnDetection());

        assertFalse(WlrHazardousZoneUtil.getHazardousZone(8, code).isPresent());
        assertFalse(WlrHazardousZoneUtil.getHazardousZone(7, code + "1").isPresent());
    }
}
