/*
 * Turns a P100 DTMF digit string into an AlarmMessage. decodeFromDtmfMessage asks P100Protocol to
 * classify the characters and decodes only the alarm-message kind. decodeAlarmMessage reads the
 * first character as the protocol alarm type and maps it to a general alarm type through the
 * database. It then copies eight characters as the alarm code and fills in text, priority and
 * voice settings from alarm-type rows. convertToGeneralAlarmType opens its own DbApi while
 * decodeAlarmMessage still holds one, so a decode has two connections open at once.
 */
package se.dravavia.dm80.common.decoders;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import se.dravavia.dm80.common.AlarmSwitch;
import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.P100Protocol;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.messages.MessageException;

public class P100Decoder {

    /**
     * Converts a protocol specific alarmType to a general alarmtype
     *
     * @param mylogger         log facility
     * @param protocolID       Protocol id
     * @param alarmTypeInFEAlg Alarm type
     * @return int General Alarm type
     */
    private static int convertToGeneralAlarmType(SttLogger mylogger, int protocolID, int alarmTypeInFEAlg) {
        // Stays -1 when the lookup throws SQLException or SttException, so callers get -1 as the
        // general type instead of an exception.
        int returnType = -1;
        String dbPassword = "<db-password>";
        String dbUrl = "jdbc:mariadb://localhost:3306/stt";
        String dbUser = "sttdbuser";
        DbApi dbApi = null;
        try {
            dbApi = new DbApi(dbUrl, dbUser, dbPassword);

            returnType = dbApi.getGeneralAlarmTypeID(protocolID, alarmTypeInFEAlg);
        } catch (SQLException e) {
            mylogger.error("Kunde inte hämta alarmtype pga: " + e.getMessage());
        } catch (SttException e) {
            mylogger.error("Kunde inte hämta alarmtype pga: " + e.getMessage());
        }
        // Runs on success and on a caught failure alike; dbApi is still null only when the DbApi
        // constructor itself threw.
        if (dbApi != null) {
            dbApi.shutdown();
        }
        dbApi = null;

        return returnType;
    }

    /**
     * Main decoder method
     *
     * @throws MessageException General exception for a Message
     */
    public static GenericMessage decodeFromDtmfMessage(SttLogger mylogger, String dtmfMessageString, int lineNumber, Date timeOfIncomingAlarmCall, int languageID) throws MessageException, SQLException {
        char[] dtmfMessage = dtmfMessageString.toCharArray();

        GenericMessage message = null;
        // The classification picks the decode path; only ALARM_MESSAGE reaches a decoder.
        AlarmSwitch.AlarmSwitchMessageType messageType = P100Protocol.checkMessageType(dtmfMessage);
        switch (messageType) {
            case ALARM_MESSAGE:
                mylogger.debug("ALARM_MESSAGE");
                message = decodeAlarmMessage(mylogger, dtmfMessage, lineNumber, timeOfIncomingAlarmCall, languageID);
                break;

            // Every other message type ends here with a MessageException, so the method never
            // returns null.
            default:
                throw new MessageException("decodeFromDtmfMessage(): Unhandled messagetype");
        }

        return message;
    }

    /**
     * Protocol specific alarmmessage decoder
     *
     * @throws MessageException General exception for a Message
     */
    private static AlarmMessage decodeAlarmMessage(SttLogger mylogger, char[] rawData, int lineNumber, Date timeOfIncomingAlarmCall, int languageID) throws MessageException, SQLException {
        int generalAlarmType = 0;
        int i = 0;
        String dbUrl = "jdbc:mariadb://localhost:3306/stt";
        String dbUser = "sttdbuser";
        String alarmCode = "";
        String dbPasswd = "<db-password>";
        DbApi dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
        String alarmSerialNumber = "unknown";
        // The serial number is fetched before any parsing, so it is requested even when a later
        // step throws.
        alarmSerialNumber = dbApi.getNewAlarmNr();
        int alarmCodeLength = 8;
        char[] charAlarmCode = new char[alarmCodeLength];
        // Reads indices 0 to 2, so input shorter than three characters throws
        // ArrayIndexOutOfBoundsException here.
        mylogger.debug("RAWDATA " + rawData[0] + " " + rawData[1] + " " + rawData[2]);
        // Parses one character as a decimal digit: '4' gives 4, and a non-digit such as '*' throws
        // NumberFormatException.
        generalAlarmType = Integer.parseInt(String.valueOf(rawData[0]), 10);
        String alarmTypeInProtocol = String.valueOf(generalAlarmType);
        mylogger.debug("alarmTypeInProtocol " + alarmTypeInProtocol + " " + generalAlarmType);
        // Maps the digit under protocol id 3; a failed lookup yields -1, and that -1 is then used
        // for the details and info lookups below.
        generalAlarmType = convertToGeneralAlarmType(mylogger, 3, generalAlarmType);
        mylogger.debug("Alarmtype " + generalAlarmType);
        // Copies rawData[2] through rawData[9] and skips index 1: for "4#12345678" the code is
        // "12345678". Input must hold at least ten characters.
        for (i = 0; i < alarmCodeLength; i++) {
            charAlarmCode[i] = rawData[i + 2];
            mylogger.debug("while " + String.valueOf(charAlarmCode) + "RawData " + rawData[(i + 2)]);
        }
        mylogger.debug("AlarmcodeLenght " + String.valueOf(charAlarmCode));
        if (charAlarmCode != null) {
            alarmCode = String.valueOf(charAlarmCode);
            mylogger.debug("alarmcode " + alarmCode);
            // The message carries protocol id 3 and the caller's line number.
            AlarmMessage message = new AlarmMessage(3, lineNumber, new char[1]);
            Map<String, String> details = dbApi.getAlarmtypeDetails(generalAlarmType);
            // Priority 2 stays when there are no details or AlarmPriority is missing or not an
            // integer, because Integer.parseInt(null) also throws NumberFormatException.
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

            // The protocol alarm type is stored as the one-digit string read earlier, not the
            // mapped general type.
            message.setAlarmInfo(timeOfIncomingAlarmCall, generalAlarmType, alarmTypeInProtocol, alarmCode);
            AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(3, generalAlarmType, languageID);

            mylogger.debug("Slog upp voicemode=" + (alarmTypeInfo.getVoiceMode() ? "yes" : "no"));
            message.setVoiceMode(alarmTypeInfo.getVoiceMode());
            message.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());
            message.setAlarmSerialNumber(alarmSerialNumber);
            dbApi.shutdown();
            dbApi = null;
            return message;
        }
        else {
            throw new MessageException("Missing Alarmcode!");
        }
    }

}
