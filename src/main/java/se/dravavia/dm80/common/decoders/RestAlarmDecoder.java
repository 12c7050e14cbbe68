/*
 * Builds an AlarmMessage from an alarm received over REST, under protocol id 14 and language 0x09.
 * Both public overloads funnel into one private method that opens a DbApi, takes the current
 * corrected time and a serial number, and translates the alarm type. MessageUtility then assembles
 * the message from these values. SQL and Stt failures are logged and come back as an empty
 * Optional, and the connection is shut down in every case.
 */
package se.dravavia.dm80.common.decoders;

import java.sql.SQLException;
import java.util.Date;
import java.util.Optional;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.TranslatedAlarmType;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.restalarm.RestAlarmDto;

public class RestAlarmDecoder {

    private static final SttLogger logger = SttLogger.getLogger(RestAlarmDecoder.class);

    /**
     * With no sender id, a new serial number is always taken from the database.
     */
    public static Optional<AlarmMessage> decodeAlarmMessage(RestAlarmDto restAlarmDto) {
        return decodeAlarmMessage(restAlarmDto, null);
    }

    /**
     * For alarms that come with the sender's own id: the first id becomes the alarm serial number,
     * so later calls about the alarm can name it. Without an id a new serial number is taken.
     */
    public static Optional<AlarmMessage> decodeAlarmMessage(int alarmType, String alarmCode, String[] alarmIds) {
        RestAlarmDto restAlarmDto = new RestAlarmDto();
        restAlarmDto.alarmType = alarmType;
        restAlarmDto.alarmCode = alarmCode;
        // Only the first id is used; a null or empty array gives null, which falls back to a new
        // serial number.
        String alarmId = (alarmIds != null && alarmIds.length > 0) ? alarmIds[0] : null;
        return decodeAlarmMessage(restAlarmDto, alarmId);
    }

    private static Optional<AlarmMessage> decodeAlarmMessage(RestAlarmDto restAlarmDto, String alarmId) {
        DbApi dbApi = null;
        try {
            dbApi = new DbApi();
            Date timeOfAlarm = dbApi.getCorrectedCurrentDateTimeTESDate();
            // An empty id counts as no id: "" leads to getNewAlarmNr, while "A17" becomes the
            // serial number as is.
            String alarmSerialNumber = (alarmId == null || alarmId.isEmpty()) ? dbApi.getNewAlarmNr() : alarmId;

            // The same protocol type is both translated and mapped to a general type; the
            // translated value becomes the protocol type string, and its isTranslated flag is
            // passed on.
            TranslatedAlarmType translatedAlarmType = dbApi.translateAlarmType(restAlarmDto.alarmType, 14);
            int generalAlarmTypeId = dbApi.getGeneralAlarmTypeID(14, restAlarmDto.alarmType);

            int languageId = 0x09;

            AlarmMessage alarmMessage = MessageUtility.getAlarmMessage(14,
                    0,
                    new char[] { 0 }, dbApi,
                    generalAlarmTypeId,
                    Integer.toString(translatedAlarmType.alarmType),
                    timeOfAlarm,
                    alarmSerialNumber,
                    restAlarmDto.alarmCode,
                    languageId,
                    0,
                    translatedAlarmType.isTranslated);

            // Coordinates are set only when the request carried a position; otherwise the message
            // keeps whatever MessageUtility gave it.
            if (restAlarmDto.geoPosition != null) {
                alarmMessage.setGeoCoordinates(restAlarmDto.geoPosition.getLatLonString());
            }

            return Optional.of(alarmMessage);
        } catch (SQLException | SttException e) {
            logger.error(e.getMessage());
        } finally {
            if (dbApi != null) {
                dbApi.shutdown();
            }
        }
        return Optional.empty();
    }

}
