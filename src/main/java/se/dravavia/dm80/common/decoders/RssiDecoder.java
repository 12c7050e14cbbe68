/*
 * Turns an RSSI alarm, identified by device type and reason, into an AlarmMessage under protocol
 * id 10. Opens its own DbApi, takes the corrected current time and a new serial number, and looks
 * up the general alarm type. It records the peripheral connection, then builds the message through
 * MessageUtility. When no alarm type is defined it returns null, and the connection is shut down
 * on every path.
 */
package se.dravavia.dm80.common.decoders;

import java.sql.SQLException;
import java.util.Date;

import se.dravavia.dm80.common.LogPeripheralHelper;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;

public class RssiDecoder {

    public static AlarmMessage decodeAlarmMessage(SttLogger logger, String alarmCode, int languageID, int alarmDeviceType, int alarmReason, int pos) throws SQLException, SttException {
        AlarmMessage message = null;
        DbApi dbApi = null;
        try {
            int generalAlarmTypeId = 0;

            String dbPassword = "<db-password>";
            String dbUrl = "jdbc:mariadb://localhost:3306/stt";
            String dbUser = "sttdbuser";
            dbApi = new DbApi(dbUrl, dbUser, dbPassword);

            Date timeOfAlarmCall = dbApi.getCorrectedCurrentDateTimeTESDate();
            logger.debug("timeOfAlarmCall: " + timeOfAlarmCall);

            String alarmSerialNumber = dbApi.getNewAlarmNr();
            // A result of 0 means no alarm type is defined for this device type and reason pair,
            // and no message is built.
            generalAlarmTypeId = dbApi.getRssiAlarmTypeID(alarmDeviceType, alarmReason);
            logger.debug("generalAlarmTypeId = " + generalAlarmTypeId);

            logger.debug("Log peripheral connection " + alarmCode);
            // Runs before the alarm-type check, so the connection is logged even when the method
            // returns null.
            LogPeripheralHelper.INSTANCE.logPeripheralConnection(10,
                    alarmCode, dbApi);

            if (generalAlarmTypeId != 0) {
                // The reason number becomes the protocol type string, for example reason 3 gives
                // "3"; the caller's pos is passed through.
                message = MessageUtility.getAlarmMessage(10, 0, new char[1], dbApi, generalAlarmTypeId, Integer.toString(alarmReason), timeOfAlarmCall, alarmSerialNumber, alarmCode, languageID, pos, false);
            } else {
                logger.debug("No alarm type defined");
            }
        } catch (SQLException se1) {
            // Rethrown unchanged; SttException is not caught and propagates too, and in both cases
            // finally still releases dbApi.
            throw se1;
        } finally {
            if (dbApi != null) {
                dbApi.shutdown();
            }
        }
        return message;
    }
}
