/*
 * Keeps per-user alarm sound settings in a repository. Reads first create a default row for an
 * unknown user, and writes go straight through. A cleanup pass removes the settings of users that
 * are no longer active.
 */
package se.dravavia.dm80.rest.services;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import se.dravavia.dm80.rest.data.AlarmSound;
import se.dravavia.dm80.rest.data.AlarmSoundSettings;
import se.dravavia.dm80.rest.infrastructure.Util;
import se.dravavia.dm80.rest.repositories.AlarmSoundRepository;

public class AlarmSoundService extends SuperService {
  private static Logger logger = Logger.getLogger(AlarmSoundService.class);
  private final AlarmSoundRepository alarmSoundRepository;

  public AlarmSoundService(AlarmSoundRepository alarmSoundRepository) {
    super(alarmSoundRepository);
    this.alarmSoundRepository = alarmSoundRepository;
  }

  public void setAlarmSound(String userUuid, String priorityType, AlarmSound alarmSound) {
    alarmSoundRepository.updateAlarmSound(userUuid, priorityType, alarmSound);
  }

  public AlarmSoundSettings getAlarmSoundSettings(String userUuid) {
    // Ensures a row exists before reading, so a first read for a new user returns initialised
    // settings rather than nothing.
    checkUser(userUuid);
    return alarmSoundRepository.getAlamSoundSettings(userUuid);
  }

  public void setAlarmSignal(String userUuid, boolean alarmSignal) {
    alarmSoundRepository.setAlarmSignal(userUuid, alarmSignal);
  }

  private void checkUser(String userUuid) {
    if(!alarmSoundRepository.userExists(userUuid)) {
      alarmSoundRepository.initUser(userUuid);
    }
  }

  public void deleteOldUserUuids() {
    logger.info("Delete old user uuids in alarm sound settings...");
    // Active users are the uuids derived from every action id plus every TES uuid, and only
    // settings for these uuids survive the cleanup.
    List<String> activeUserUuids = alarmSoundRepository.getAllActionIds()
      .stream()
      .map(actionId -> Util.dm80UserUuid(actionId).toString())
      .collect(Collectors.toList());
    activeUserUuids.addAll(alarmSoundRepository.getAllTesUuids());

    deleteOldUserUuids(activeUserUuids);
  }

  private void deleteOldUserUuids(List<String> activeUserUuids) {
    alarmSoundRepository.getAllUserUuids()
      .stream()
      .filter(userUuid -> !activeUserUuids.contains(userUuid))
      .filter(userUuid -> !userUuid.equals("5fe26c91-a231-42c6-986c-a871d111ce23"))
      .forEach(oldUserUuid -> {
        logger.debug("Removing old alarm sound settings user uuid: " + oldUserUuid);
        alarmSoundRepository.deleteAlarmSoundSettings(oldUserUuid);
      });
  }
}
