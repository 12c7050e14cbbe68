/*
 * Builds an AlarmMessage from an incoming protocol alarm. It opens a database connection and takes
 * a corrected timestamp and a fresh alarm serial number. It maps the raw alarm type to a general
 * alarm type ID and looks up that type's name in the requested language. The name becomes the
 * description, and non-empty alarm text replaces it in the pager, description and display text.
 * The connection is shut down in the finally block, so it also closes when a lookup throws.
 */
package se.dravavia.dm80.generalserver.espa;

import java.sql.SQLException;
import java.util.Date;

import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.utility.StringUtils;

public class EspaDecoder {

  /**
   * Priority is set to 0, the sound file name to "0" and voice mode to off. The raw alarm type is
   * stored as its decimal string next to the caller ID.
   */
  public static AlarmMessage decodeAlarmMessage(SttLogger sttLogger, String callerId, int languageID, String alarmText, int rawAlarmMessageAlarmtype) throws SQLException, SttException {
    DbApi dbApi = null;
    AlarmMessage alarmMessage;
    try {
      sttLogger.debug("decodeAlarmMessage");
      AlarmTypeInfo alarmTypeInfo;
      int generalAlarmTypeId = 0;

      String msgText;

      dbApi = new DbApi();

      final Date timeOfAlarmCall = dbApi.getCorrectedCurrentDate();
      String alarmSerialNumber = dbApi.getNewAlarmNr();

      // Map the protocol alarm type to the internal alarm type
      generalAlarmTypeId = dbApi.getGeneralAlarmTypeID(1, rawAlarmMessageAlarmtype);

      alarmMessage = new AlarmMessage(1, 1, new char[1]);

      sttLogger.debug("generalAlarmTypeId " + generalAlarmTypeId);

      alarmMessage.setAlarmPrio(0);
      alarmMessage.setAlarmInfo(timeOfAlarmCall, generalAlarmTypeId, Integer.toString(rawAlarmMessageAlarmtype), callerId);
      alarmMessage.setAlarmSerialNumber(alarmSerialNumber);
      sttLogger.debug("message.alarmserialnumber = " + alarmMessage.getAlarmSerialNumber());
      alarmTypeInfo = dbApi.getAlarmTypeInfo(1, generalAlarmTypeId, languageID);
      alarmMessage.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());
      // For raw type 46 a null type name is passed, so the "Alarm" prefix applies: text "Door 3"
      // gives "Alarm\nDoor 3". Other types give "<type name>\nDoor 3". Empty text keeps the plain
      // type name as the description.
      if (!alarmText.isEmpty()) {
        if (rawAlarmMessageAlarmtype == 46) {
          msgText = EspaDecoder.getAlarmText(null, alarmText);
          alarmMessage.setPagerText(msgText);
          alarmMessage.setAlarmTypeDescription(msgText);
          alarmMessage.setDisplaytext(msgText);
        } else {
          msgText = EspaDecoder.getAlarmText(alarmTypeInfo.getAlarmTypeName(), alarmText);
          alarmMessage.setPagerText(msgText);
          alarmMessage.setAlarmTypeDescription(msgText);
          alarmMessage.setDisplaytext(msgText);
        }
      }

      alarmMessage.setSoundfilename("0");
      alarmMessage.setVoiceMode(false);

    } catch (SQLException se1) {
      throw se1;
    } finally {
      if (dbApi != null) dbApi.shutdown();
    }
    return alarmMessage;
  }

  /**
   * Puts a header line before the text. The header is the given type name, or "Alarm" when
   * StringUtils.isNullOrEmpty reports the name as null or empty.
   */
  private static String getAlarmText(String alarmTypeName, String text) {
    final String alarmType = !StringUtils.isNullOrEmpty(alarmTypeName) ? alarmTypeName : "Alarm";
    return alarmType + "\n" + text;
  }

}
