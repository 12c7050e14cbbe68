/*
 * Builds an alarm message from an alarm code and alarm type with the help of one database
 * connection. The connection supplies the corrected current time, a new alarm serial number, any
 * translation of the protocol alarm type, and the general alarm type ID. MessageUtility then
 * builds the message, and the connection is shut down in the finally block whether or not that
 * succeeds.
 */
package se.dravavia.dm80.common.decoders;

import java.sql.SQLException;
import java.util.Date;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.TranslatedAlarmType;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;

public class WlrDecoder {

  
  public static AlarmMessage decodeAlarmMessage(SttLogger logger, String alarmCode, int languageID, int alarmType, int pos, int protocol) throws SQLException, SttException {
    AlarmMessage message = null;
    DbApi dbApi = null;
    
    try{
      int generalAlarmTypeId = 0;
      String dbPassword ="<db-password>";
      String dbUrl = "jdbc:mariadb://localhost:3306/stt";
      String dbUser = "sttdbuser";
      dbApi = new DbApi(dbUrl, dbUser, dbPassword);
      
      Date timeOfAlarmCall = dbApi.getCorrectedCurrentDateTimeTESDate();
      logger.debug("timeOfAlarmCall: " + timeOfAlarmCall);

      String alarmSerialNumber = dbApi.getNewAlarmNr();

      // Translate alarmType if necessary
      TranslatedAlarmType translatedAlarmType = dbApi.translateAlarmType(alarmType, protocol);
      // The translated type, or the original when no translation applies, drives both the general
      // type lookup and the protocol type string passed on.
      int alarmTypeToUse = translatedAlarmType.alarmType;
      boolean translationPerformed = translatedAlarmType.isTranslated;

      generalAlarmTypeId = dbApi.getGeneralAlarmTypeID(protocol, alarmTypeToUse);
      logger.debug("generalAlarmTypeId = " + generalAlarmTypeId);
      
      // Line number 0 and a one-character raw data array are passed as fixed values.
      message = MessageUtility.getAlarmMessage(protocol, 0, new char[1], dbApi, generalAlarmTypeId, Integer.toString(alarmTypeToUse),
          timeOfAlarmCall, alarmSerialNumber, alarmCode, languageID, pos, translationPerformed);
    }
    catch (SQLException se){
      throw se;
    }
    finally{
      // dbApi stays null if the DbApi constructor threw, so shutdown is skipped then.
      if (dbApi != null){
        dbApi.shutdown();
      }
    }
    
    return message;
  }
}
