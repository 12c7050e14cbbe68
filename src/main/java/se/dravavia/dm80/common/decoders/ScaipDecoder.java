/*
 * Builds an AlarmMessage from a parsed SCAIP message, using a DbApi owned by the caller, which
 * this class never shuts down. The general alarm type comes from a database translation of the
 * SCAIP fields, with 1 as the fallback. Protocol id, text, priority and voice flags then come from
 * system parameters and alarm-type rows. Controller id, coordinates and the Navigil flag are
 * copied from the incoming message.
 */
package se.dravavia.dm80.common.decoders;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.decoders.scaip.ScaipMessage;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.MessageException;

public class ScaipDecoder {

    public static AlarmMessage decodeAlarmMessage(SttLogger logger, ScaipMessage msg, int languageID, DbApi dbApi, int mode) throws SQLException, SttException, MessageException {
        logger.debug("ScaipDecoder.decodeAlarmMessage: ref=" + msg.reference + ", dty=" + msg.deviceType + ", cid=" + msg.controllerID);
        return ScaipDecoder.makeAlarmMessage(msg, logger, languageID, dbApi, mode);
    }

    private static AlarmMessage makeAlarmMessage(ScaipMessage msg, SttLogger logger, int languageID, DbApi dbApi, int mode) throws SQLException, SttException {
        // The controller id doubles as the alarm code.
        String alarmCode = msg.controllerID;
        AlarmMessage message = null;
        logger.debug("ScaipDecoder.makeAlarmMessage: ref=" + msg.reference + ", dty=" + msg.deviceType + ", stc = " + msg.statusCode + ", cid=" + msg.controllerID + " " + msg.callerIds);
        logger.debug("Alarmcode = " + alarmCode);
        Date dateTime = dbApi.getCorrectedCurrentDate();
        String alarmSerialNumber = dbApi.getNewAlarmNr();

        int intGeneralAlarmType = decideAlarmTypeOnScaipMessage(logger, msg, dbApi);

        // With system parameter "59" set to true (case ignored), caller ids that mention "gsm"
        // give protocol id 5 and all others 9. With the parameter off, the id is always 5.
        if (dbApi.SystemParameter("59").equalsIgnoreCase("true")) {
            String sCallerIDs = msg.callerIds.toString();
            if (sCallerIDs.contains("gsm")) {
                message = new AlarmMessage(5, 0, new char[1]);
            } else {
                message = new AlarmMessage(9, 0, new char[1]);
            }
        } else {
            message = new AlarmMessage(5, 0, new char[1]);
        }
        Map<String, String> details = dbApi.getAlarmtypeDetails(intGeneralAlarmType);

        // Priority 2 stays when details are missing or AlarmPriority is absent or not an integer.
        int alarmPrio = 2;
        if (details != null) {
            try {
                alarmPrio = Integer.parseInt(details.get("AlarmPriority"));
            } catch (NumberFormatException e) {
            }

            message.setDisplaytext(details.get("DisplayText"));
            message.setPagerText(details.get("PagerText"));
            message.setSoundfilename(details.get("SoundFile"));
        }

        message.setAlarmPrio(alarmPrio);

        // Info is looked up under protocol 5 even when the message was built with id 9.
        AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(5, intGeneralAlarmType, languageID);
        message.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());
        logger.debug("voicemode=" + (alarmTypeInfo.getVoiceMode() ? "yes" : "no"));
        // GSM voice is set only when the alarm type has voice mode and the caller passed mode 1;
        // every other combination clears it.
        if (alarmTypeInfo.getVoiceMode() && mode == 1) {
            message.setipacsGSMvoice(true);
        } else {
            message.setipacsGSMvoice(false);
        }

        message.setVoiceMode(alarmTypeInfo.getVoiceMode());
        String alarmTypeInProtocol = new String();
        // The general type doubles as the protocol type string, so type 7 gives "7".
        alarmTypeInProtocol = String.valueOf(intGeneralAlarmType);

        message.setAlarmInfo(dateTime, intGeneralAlarmType, alarmTypeInProtocol, alarmCode);
        message.setAlarmSerialNumber(alarmSerialNumber);

        message.setGeoCoordinates(msg.geoCoordinates);
        message.setIsNavigilAlarm(msg.isNavigilMessage());

        return message;
    }

    /**
     * Any exception from the translation, including runtime ones, is swallowed, and the result
     * falls back to 1.
     */
    private static int decideAlarmTypeOnScaipMessage(SttLogger logger, ScaipMessage msg, DbApi dbApi) {
        logger.debug("ScaipDecoder.decideAlarmTypeOnScaipMessage: ref=" + msg.reference + ", dty=" + msg.deviceType + ", stc = " + msg.statusCode + ", cid=" + msg.controllerID);

        int intGeneralAlarmType = 1;

        try {
            intGeneralAlarmType = dbApi.scaipTranslateAlarmToGeneralAlarmType(msg);
            logger.debug("Alarm converted to generalAlarmType = " + intGeneralAlarmType);
        } catch (Exception e) {
            intGeneralAlarmType = 1;
        }

        logger.debug("Resulting general alarmtype = " + intGeneralAlarmType);

        return intGeneralAlarmType;
    }
}
