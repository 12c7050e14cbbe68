/*
 * Assembles AlarmMessage objects from already-decoded values and adds database settings and a WLR
 * position name. getAlarmMessage calls getMessage for the common fields, then decides whether a
 * position name is shown. If so, it resolves the name from the TES REST service first, then
 * through TesAlarmZoneHelper, then from the local WLR position table. A zone found through TES is
 * also saved locally. The caller supplies the open DbApi, and none of these methods closes it.
 */
package se.dravavia.dm80.common.decoders;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import retrofit2.Response;

import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.TesAlarmZoneHelper;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.rest.tes.REST;
import se.dravavia.dm80.rest.tes.models.PersonInfo;
import se.dravavia.dm80.rest.tes.models.TesAlarmZoneDTO;

class MessageUtility {

    private static final SttLogger logger = SttLogger.getLogger(MessageUtility.class);

    private static final String ALARMTYPES_ALARM_PRIORITY = "AlarmPriority";
    private static final String ALARMTYPES_ALARM_DISPLAY_TEXT = "DisplayText";
    private static final String ALARMTYPES_ALARM_PAGER_TEXT = "PagerText";
    private static final String ALARMTYPES_ALARM_SOUND_FILE = "SoundFile";
    private static final String ALARMTYPES_ALARM_VOICE_MODE = "VoiceMode";

    private static final String EMPTY = "";

    /**
     * Takes priority, texts and voice mode from the alarm type details. Missing texts become empty
     * strings, and a missing or non-numeric priority becomes 2; a null details map skips all of
     * these.
     */
    @NotNull
    private static AlarmMessage getMessage(int protocolID, int lineNumber, char[] comparisonData, DbApi dbApi,
                                           int generalAlarmType, String strAlarmTypeInProtocol, Date timeOfIncomingAlarm,
                                           String alarmSerialNumber, String alarmCode, int languageID, boolean translationPerformed) throws SQLException {
        AlarmMessage message = new AlarmMessage(protocolID, lineNumber, comparisonData);
        Map<String, String> alarmtypeDetails = dbApi.getAlarmtypeDetails(generalAlarmType);
        int alarmPrio = 2;
        if (alarmtypeDetails != null) {
            try {
                alarmPrio = Integer.parseInt(alarmtypeDetails.get(ALARMTYPES_ALARM_PRIORITY));
            } catch (NumberFormatException nfe) {
                logger.error("Unable to fetch prio from database. Using default alarm prio value: 2");
            }
            message.setDisplaytext(alarmtypeDetails.getOrDefault(ALARMTYPES_ALARM_DISPLAY_TEXT, EMPTY));
            message.setPagerText(alarmtypeDetails.getOrDefault(ALARMTYPES_ALARM_PAGER_TEXT, EMPTY));
            message.setSoundfilename(alarmtypeDetails.getOrDefault(ALARMTYPES_ALARM_SOUND_FILE, EMPTY));
            message.setVoiceMode(Boolean.parseBoolean(alarmtypeDetails.getOrDefault(ALARMTYPES_ALARM_VOICE_MODE, "false")));
        }

        message.setAlarmPrio(alarmPrio);

        // Uses the caller's protocolID and languageID, so the description follows the protocol
        // actually decoded.
        AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(protocolID, generalAlarmType, languageID);
        message.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());
        // Replaces the voice mode taken from the details map, so the alarm type info value is the
        // one kept.
        message.setVoiceMode(alarmTypeInfo.getVoiceMode());

        message.setAlarmInfo(timeOfIncomingAlarm,
                generalAlarmType,
                strAlarmTypeInProtocol,
                alarmCode);

        message.setAlarmSerialNumber(alarmSerialNumber);

        message.setTranslationPerformed(translationPerformed);
        return message;
    }

    /**
     * pos is always stored as the WLR position, and GSM voice is always set true. A position name
     * is shown by default; only protocols the database marks for checking ask it per alarm type.
     */
    static AlarmMessage getAlarmMessage(int protocolID, int lineNumber, char[] comparisonData, DbApi dbApi,
                                        int generalAlarmType, String strAlarmTypeInProtocol, Date timeOfIncomingAlarm,
                                        String alarmSerialNumber, String alarmCode, int languageID, int pos, boolean translationPerformed) throws SQLException {
        AlarmMessage message = getMessage(protocolID, lineNumber, comparisonData, dbApi,
                generalAlarmType, strAlarmTypeInProtocol, timeOfIncomingAlarm,
                alarmSerialNumber, alarmCode, languageID, translationPerformed);

        TesAlarmZoneHelper tesAlarmZoneHelper = new TesAlarmZoneHelper();
        message.setWlrPos(pos);

        boolean displayPositionName = true;
        if (dbApi.isProtocolToCheck(protocolID)) {
            displayPositionName = dbApi.isDisplayPositionName(generalAlarmType, protocolID);
        }

        if (displayPositionName) {
            // Each later lookup runs only when the earlier one returned null.
            String posName = getWlrPosNameFromTes(alarmCode, pos, dbApi, tesAlarmZoneHelper);

            if (posName == null) {
                posName = tesAlarmZoneHelper.getTesWlrPosName(alarmCode, Integer.toString(pos), dbApi);
                if (posName == null) {
                    posName = dbApi.getWlrPosName(pos);
                }
            }

            message.setWlrPosName(posName);
        }

        message.setipacsGSMvoice(true);
        return message;
    }

    /**
     * Makes a blocking Retrofit call. A failed response, missing body, missing matching zone or
     * any exception yields null, logged at info or error level, so the caller falls through to the
     * local lookups.
     */
    private static String getWlrPosNameFromTes(String alarmCode, int pos, DbApi dbApi,
                                               TesAlarmZoneHelper tesAlarmZoneHelper) {
        try {
            Response<PersonInfo> response = REST.getInstance(dbApi.con)
                    .personInfoByAlarmCode(null, alarmCode)
                    .execute();
            if (response != null && response.isSuccessful()) {
                PersonInfo personInfo = response.body();
                if (personInfo != null) {
                    Optional<TesAlarmZoneDTO> tesAlarmZone = TesAlarmZoneHelper.getTesAlarmZoneFromPersonInfo(personInfo, alarmCode, pos);
                    if (tesAlarmZone.isPresent()) {
                        // Stores the found zone under pos as a string before its name is returned.
                        saveOrUpdateAlarmZoneInLocalTable(tesAlarmZone.get(), pos, dbApi, tesAlarmZoneHelper);
                        return tesAlarmZone.get().name;
                    }
                }
            }
            logger.info("Failed getting wlr pos name from Tes");
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        return null;
    }

    private static void saveOrUpdateAlarmZoneInLocalTable(TesAlarmZoneDTO tesAlarmZone, int pos, DbApi dbApi, TesAlarmZoneHelper tesAlarmZoneHelper) {
        tesAlarmZoneHelper.saveOrUpdateTesAlarmZone(Integer.toString(pos), tesAlarmZone, dbApi);

    }
}
