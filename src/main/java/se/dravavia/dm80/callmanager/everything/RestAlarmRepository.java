/*
 * Stores incoming alarm messages as rows in the RestLog table and serves the lookups those rows
 * need. logGenericMessage sends each message to one of three builders that fill an AlarmViewModel,
 * taking person data from beacon data or the local patient table. insertIntoTable then settles the
 * final type, priority and description, may reverse-geocode coordinates, encrypts the person info
 * and upserts the row. Later calls keyed by the same alarmId change the step, timeout and handled
 * flag on that row, so the insert has to come first. Other methods fetch alarm info, sequences and
 * day schedules over REST, with alarm info gated by a health-check table and falling back to an
 * older person-info endpoint.
 */
package se.dravavia.dm80.callmanager.everything;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import se.dravavia.dm80.common.CryptoHelper;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.InsightHelper;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.AlarmMessageWithData;
import se.dravavia.dm80.common.messages.EmptyMessage;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.rest.tes.REST;
import se.dravavia.dm80.rest.tes.RestUtil;
import se.dravavia.dm80.rest.tes.models.AlarmCodeDTO;
import se.dravavia.dm80.rest.tes.models.AlarmInfo;
import se.dravavia.dm80.rest.tes.models.DaySchedule;
import se.dravavia.dm80.rest.tes.models.PersonInfo;
import se.dravavia.dm80.rest.tes.models.TesAlarmSequence;
import se.dravavia.dm80.rest.tes.responses.AlarmViewModel;

/**
 * Keeps no per-alarm state: every method is given the DbApi to use, and the only instance state is
 * the crypto helper and the language id fixed at construction.
 */
public class RestAlarmRepository {

    private final SttLogger logger = SttLogger.getLogger(RestAlarmRepository.class.getSimpleName());
    private CryptoHelper cryptoHelper;

    private final int languageId;

    /**
     * Together with ASSAULT_ALARM_TYPE, Utils.isTypeOfMessage matches this code in logAlarmMessage
     * to force priority 0 on filtered beacon alarms.
     */
    public static final String EMERGENCY_ALARM_CODE = "98765";
    public static final int ASSAULT_ALARM_TYPE = 20;
    /**
     * Alarm type written to RestLog when presence-list assistance overrides the incoming type; its
     * localized name also becomes the description.
     */
    private static final int ASSISTANCE_ALARM_TYPE = 8;
    /**
     * Compared as a string with getAlarmTypeInProtocol; when beacon data is present, a match picks
     * the beacon person path and sets the WLR position name.
     */
    public static final int ASSISTANCE_ALARM_TYPE_IN_PROTOCOL = 34;
    /**
     * When the protocol is 8, this protocol-level type makes getAlarmTypeDescription ignore the
     * unified text and type name.
     */
    public static final int WANDERING_ALARM_TYPE_IN_PROTOCOL = 10;
    public static final int WANDERING_ALARM_TYPE_IN_PROTOCOL_IPACS_RSSI = 0;

    {
        // The instance initializer runs before the constructor body, so languageId is read once
        // per repository, and later changes to the setting are not seen by this instance.
        cryptoHelper = new CryptoHelper();
        languageId = CallManagerSettings.getInstance().get(CallManagerSettings.CallManagerInt.LANGUAGE_ID);
    }

    public RestAlarmRepository() {
    }


    /**
     * Message types other than the three below fall through and write nothing.
     */
    public void logGenericMessage(GenericMessage alarmMessage, DbApi dbApi, UUID alarmId) {

        if (alarmMessage instanceof AlarmMessage) {
            logAlarmMessage((AlarmMessage) alarmMessage, dbApi, alarmId);
        } else if (alarmMessage instanceof AlarmMessageWithData) {
            logAlarmMessageWithData((AlarmMessageWithData) alarmMessage, dbApi, alarmId);
        } else if (alarmMessage instanceof EmptyMessage) {
            logEmptyMessage((EmptyMessage) alarmMessage, dbApi, alarmId);
        }
    }

    public void updateSequenceTimeOut(int timeOut, UUID alarmId, DbApi dbApi) {

        // Sets the revoke timeout on the row for this alarm; if no row exists yet the update
        // matches nothing and no error is raised.
        String sql = "Update RestLog set revokeTimeout = ? where alarmId = ?";

        try {

            dbApi.testConnection();
            try (PreparedStatement preparedStatement = dbApi.con.prepareStatement(sql)) {
                preparedStatement.setInt(1, timeOut);
                preparedStatement.setString(2, alarmId.toString());
                preparedStatement.execute();
            }

        } catch (SQLException e) {
            // SQL failures are only logged, so callers cannot tell a failed update from a
            // successful one.
            logger.error(e.getMessage());
        }
    }

    public boolean isAlarmHandled(UUID alarmId, DbApi dbApi) {
        // A row counts as handled only when alarmHandled is exactly 1.
        String sql = "select * from RestLog where alarmHandled = 1 and alarmId = ?";

        try {
            dbApi.testConnection();

            try (PreparedStatement preparedStatement = dbApi.con.prepareStatement(sql)) {

                preparedStatement.setString(1, alarmId.toString());

                try (ResultSet resultSet = preparedStatement.executeQuery()) {

                    if (resultSet.next())
                        return true;

                }

            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
        // Returns false both when no handled row exists and when the query fails.
        return false;
    }

    public void setAlarmHandled(int alarmHandled, UUID alarmId, DbApi dbApi) {
        // Writes the given value as is; addAlarmForInsightUsage passes 0 to clear the flag on a
        // row that was just inserted.
        String sql = "Update RestLog set alarmHandled = ? where alarmId = ?";

        try {
            dbApi.testConnection();
            try (PreparedStatement preparedStatement = dbApi.con.prepareStatement(sql)) {
                preparedStatement.setInt(1, alarmHandled);
                preparedStatement.setString(2, alarmId.toString());
                preparedStatement.execute();
            }

        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
    }

    public void updateCurrectStepInRestLog(DbApi dbApi, UUID alarmId, int step) {
        // Records the current step on the alarm's row; like the other updates it has no effect
        // until insertIntoTable has created that row.
        String sql = "Update RestLog set currentStep = ? where alarmId = ?";

        try {
            dbApi.testConnection();
            try (PreparedStatement preparedStatement = dbApi.con.prepareStatement(sql)) {
                preparedStatement.setInt(1, step);
                preparedStatement.setString(2, alarmId.toString());
                preparedStatement.execute();
            }

        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Picks where person data comes from, adjusts the message, then stores it together with its
     * full JSON form.
     */
    private void logAlarmMessage(AlarmMessage alarmMessage, DbApi dbApi, UUID alarmId) {
        PersonInfo personInfo;
        // The filtered path builds the person from beacon data and reads getBeaconAlarmData()
        // without a null check.
        if (Utils.shouldApplyFilter(alarmMessage)) {
            personInfo = getPersonInfoBeacon(alarmMessage);

            if (Utils.isTypeOfMessage(alarmMessage, EMERGENCY_ALARM_CODE, ASSAULT_ALARM_TYPE)) {
                // Emergency or assault beacon alarms always end up with priority 0, whatever
                // priority they arrived with.
                if (0 != alarmMessage.getAlarmPrio())
                    alarmMessage.setAlarmPrio(0);
            }

            // Adds the beacon location on its own line, for example "Assault" and "Ward 3" give
            // "Assault\nWard 3".
            alarmMessage.setAlarmTypeDescription(alarmMessage.getAlarmTypeDescription() + "\n" + alarmMessage.getBeaconAlarmData().locationName);
        } else if (String.valueOf(ASSISTANCE_ALARM_TYPE_IN_PROTOCOL).equals(alarmMessage.getAlarmTypeInProtocol()) && (alarmMessage.getBeaconAlarmData() != null)) {
            // Assistance alarms from protocol type 34 that carry beacon data also take the
            // location name as their WLR position name.
            personInfo = getPersonInfoBeacon(alarmMessage);
            alarmMessage.setAlarmTypeDescription(alarmMessage.getAlarmTypeDescription() + "\n" + alarmMessage.getBeaconAlarmData().locationName);
            alarmMessage.setWlrPosName(alarmMessage.getBeaconAlarmData().locationName);
        } else {
            // Any other message is matched to a patient by alarm code in the local table; the
            // result may be null.
            personInfo = getLocalPersonInfo(alarmMessage.getAlarmCode(), dbApi);
        }

        Gson gson = new Gson();
        // Serialized after the changes above, so the stored JSON holds the adjusted priority and
        // description.
        String alarmMessageJson = gson.toJson(alarmMessage);

        // The message's own time is used as the timestamp; the unused slots get null and the
        // revoke timeout starts at 0 until updateSequenceTimeOut sets it.
        AlarmViewModel alarmViewModel = new AlarmViewModel(
                alarmId,
                alarmMessage.getAlarmCode(),
                alarmMessage.getAlarmTypeDescription(),
                alarmMessage.getVoiceMode(),
                personInfo,
                null,
                alarmMessage.ipacsGSMvoice(),
                alarmMessage.getAlarmPrio(),
                null,
                null,
                null,
                null,
                null,
                null,
                alarmMessage.getTimeOfAlarm(),
                null,
                alarmMessage.getAlarmTypeInProtocol(),
                alarmMessage.getProtocolID(),
                alarmMessage.getPagerText(),
                alarmMessage.getWlrPosName(),
                0,
                alarmMessage.getGeoCoordinates(),
                null
        );

        insertIntoTable(alarmViewModel, alarmMessageJson, dbApi, alarmMessage.isTranslationPerformed(), alarmMessage.getAlarmTypeInProtocol());
    }

    /**
     * Uses the beacon name as the first name with an empty last name, and the beacon personnel id
     * as the person id.
     */
    private PersonInfo getPersonInfoBeacon(AlarmMessage alarmMessage) {
        PersonInfo personInfo = new PersonInfo();
        personInfo.setPhoneNo(alarmMessage.getBeaconAlarmData().phoneNumber);
        personInfo.setFirstName(alarmMessage.getBeaconAlarmData().name);
        personInfo.setLastName("");
        personInfo.setId(alarmMessage.getBeaconAlarmData().personnelId);
        return personInfo;
    }

    private void logAlarmMessageWithData(AlarmMessageWithData alarmMessage, DbApi dbApi, UUID alarmId) {
        // Built like logAlarmMessage, but the person always comes from the local table, the
        // timestamp is the current time, and no message JSON is stored.
        AlarmViewModel alarmViewModel = new AlarmViewModel(
                alarmId,
                alarmMessage.getAlarmCode(),
                alarmMessage.getAlarmTypeDescription(),
                alarmMessage.getVoiceMode(),
                getLocalPersonInfo(alarmMessage.getAlarmCode(), dbApi),
                null,
                alarmMessage.ipacsGSMvoice(),
                alarmMessage.getAlarmPrio(),
                null,
                null,
                null,
                null,
                null,
                null,
                Calendar.getInstance().getTime(),
                null,
                alarmMessage.getAlarmTypeInProtocol(),
                alarmMessage.getProtocolID(),
                alarmMessage.getPagerText(),
                alarmMessage.getWlrPosName(),
                0,
                alarmMessage.getGeoCoordinates(),
                null
        );


        insertIntoTable(alarmViewModel, null, dbApi, alarmMessage.isTranslationPerformed(), alarmMessage.getAlarmTypeInProtocol());
    }

    private void logEmptyMessage(EmptyMessage alarmMessage, DbApi dbApi, UUID alarmId) {
        // The row key comes from the message's serial number rather than the alarmId argument; a
        // serial not in UUID form makes UUID.fromString throw IllegalArgumentException.
        AlarmViewModel alarmViewModel = new AlarmViewModel(
                UUID.fromString(alarmMessage.getAlarmSerialNumber()),
                alarmMessage.getAlarmCode(),
                alarmMessage.getAlarmTypeDescription(),
                alarmMessage.getVoiceMode(),
                getLocalPersonInfo(alarmMessage.getAlarmCode(), dbApi),
                null,
                alarmMessage.ipacsGSMvoice(),
                alarmMessage.getAlarmPrio(),
                null,
                null,
                null,
                null,
                null,
                null,
                Calendar.getInstance().getTime(),
                null,
                alarmMessage.getAlarmTypeInProtocol(),
                alarmMessage.getProtocolID(),
                alarmMessage.getPagerText(),
                alarmMessage.getWlrPosName(),
                0,
                alarmMessage.getGeoCoordinates(),
                null
        );

        insertIntoTable(alarmViewModel, null, dbApi, alarmMessage.isTranslationPerformed(), alarmMessage.getAlarmTypeInProtocol());
    }

    @Nullable
    public PersonInfo getLocalPersonInfo(String alarmCode, DbApi dbApi) {
        try {
            dbApi.testConnection();
            return dbApi.getPatientInfoByAlarmCode(alarmCode);

        } catch (SQLException e) {
            logger.error(e.getMessage());
            return null;
        }
    }

    /**
     * Wraps old-endpoint person data in an AlarmInfo so that both lookup paths return the same
     * type; the other AlarmInfo fields keep their defaults.
     */
    private AlarmInfo constructAlarmInfoFromPersonInfo(PersonInfo personInfo) {
        AlarmInfo constructedAlarmInfo = new AlarmInfo();
        constructedAlarmInfo.personInfo = personInfo;
        return constructedAlarmInfo;
    }

    @Nullable
    public AlarmInfo getAlarmInfo(String alarmCode, String time, DbApi dbApi) {

        try {
            // Checks the health-check table before any network call; no reachable TES means null
            // at once.
            if (!hasTesConnection(dbApi)) {
                logger.info("No TES connection when trying to get alarm info!");
                return null;
            }

            // The request runs synchronously on the calling thread.
            Response<AlarmInfo> response = REST.getInstance(dbApi.con).getAlarmInfo(alarmCode, time).execute();
            if (response.isSuccessful()) {
                AlarmInfo returnedAlarmInfo = response.body();

                PersonInfo personInfo = returnedAlarmInfo.personInfo;

                if (personInfo != null) {
                    // Caches the fetched person against the alarm code and refreshes that person's
                    // alarm zones, so later local lookups see current data.
                    dbApi.updatePersonInfoAndAlarmCode(personInfo, alarmCode);
                    AlarmZonesRepository.INSTANCE.updateAlarmZones(dbApi, personInfo.getAlarmCodeDTOs(), personInfo.getId());
                }

                return response.body();
            } else {
                logger.info("Failed fetching alarm info from server for alarmCode: " + alarmCode + ", trying old person info endpoint");
                // The fallback asks the older person-info endpoint by alarm code alone, passing
                // null for the first argument.
                Response<PersonInfo> personInfoResponse = REST.getInstance(dbApi.con).personInfoByAlarmCode(null, alarmCode).execute();
                if (personInfoResponse.isSuccessful()){
                    PersonInfo personInfo = personInfoResponse.body();
                    if (personInfo != null) {
                        dbApi.updatePersonInfoAndAlarmCode(personInfo, alarmCode);
                        return constructAlarmInfoFromPersonInfo(personInfo);
                    } else {
                        return null;
                    }

                } else {
                    // A 404 from the fallback removes the alarm code from the local patient data,
                    // so getLocalPersonInfo stops matching it; other failure codes leave it in
                    // place.
                    if (personInfoResponse.code() == 404) {
                        logger.info("Received 404 NOT FOUND on person info endpoint with alarmCode: " + alarmCode + " removing alarmcode from PatientsInfo table");
                        dbApi.removeAlarmCodeFromPatients(alarmCode);
                    }
                    return null;
                }
            }
        } catch (Exception e) {
            // Any exception on either path is logged and yields null.
            logger.error(e.getMessage());
            logger.info("Failed executing getAlarmInfo");
            return null;
        }
    }

    @Nullable
    public TesAlarmSequence getAlarmSequence(String sequenceId, DbApi dbApi) {
        try {
            // Any exception from building or running the request is logged and returns null.
            return RestUtil.INSTANCE.execute(REST.getInstance(dbApi.con).getTesAlarmSequence(sequenceId));
        } catch (Exception e) {
            logger.error(e.getMessage());
            logger.info("Failed fetching alarm sequence " + sequenceId + " from server");
            return null;
        }
    }

    @Nullable
    public List<DaySchedule> getTesDaySchedules(DbApi dbApi) {
        try {
            // Same pattern as getAlarmSequence: a failure is logged and turns into null.
            return RestUtil.INSTANCE.execute(REST.getInstance(dbApi.con).getDaySchedules());
        } catch (Exception e) {
            logger.error(e.getMessage());
            logger.info("Failed fetching day schedules from server");
            return null;
        }
    }

    /**
     * Settles the final type, priority and description, then upserts one RestLog row; messageJson
     * may be null.
     */
    private void insertIntoTable(AlarmViewModel alarm, String alarmMessageJson, DbApi dbApi, boolean isTranslationPerformed, String alarmTypeInProtocol) {
        String alarmTypeDescription = alarm.getAlarmTypeDescription();
        String alarmType = alarm.getAlarmType();
        String alarmText = alarm.getAlarmText();
        int alarmPriority = alarm.getPriority();

        // When the alarm code is on the presence list with assistance enabled, the type becomes 8
        // with its localized name, and unified data and description composition are skipped.
        if (dbApi.isAlarmInPresenceList(alarm.getAlarmCode()) && dbApi.isAssistanceOnPresence(alarm.getAlarmCode())) {
            alarmType = String.valueOf(ASSISTANCE_ALARM_TYPE);
            alarmTypeDescription = dbApi.getAlarmTypeName(ASSISTANCE_ALARM_TYPE, languageId);
        } else {
            PersonInfo personInfo = alarm.getPersonInfo();
            String unifiedAlarmTypeDescription = null;
            String unifiedAlarmText = null;

            // Unified-interface data is used only when DbApi allows it for this protocol and type,
            // and only when person info exists.
            boolean useUnifiedData = dbApi.useDataFromUnifiedInterface(alarm.getProtocol(), alarm.getAlarmType());

            if (personInfo != null && useUnifiedData) {
                AlarmCodeDTO alarmCodeDTO = personInfo.getAlarmCodeDTO(alarm.getAlarmCode());
                if (alarmCodeDTO != null) {
                    // Type and priority are replaced together and only when the DTO carries a type
                    // code; text and type name are taken even when it does not.
                    if (null != alarmCodeDTO.alarmTypeCode) {
                        alarmType = alarmCodeDTO.alarmTypeCode;
                        alarmPriority = alarmCodeDTO.alarmTypePriority;
                    }

                    unifiedAlarmText = alarmCodeDTO.alarmText;
                    unifiedAlarmTypeDescription = alarmCodeDTO.alarmTypeName;
                }
            }

            boolean appendWlrNameToDescription = dbApi.SystemParameter(SystemParameter.Bool.AppendWlrNameToAlarmTypeDescription);

            // With the parameter off, an empty WLR name reaches getAlarmTypeDescription, so no
            // position line is added to the description.
            String wlrPositionName = appendWlrNameToDescription ? alarm.getWlrPositionName() : "";

            alarmTypeDescription = getAlarmTypeDescription(unifiedAlarmTypeDescription, unifiedAlarmText, alarmText, alarmTypeDescription, isTranslationPerformed, wlrPositionName, alarm.getProtocol(), alarmTypeInProtocol);
        }

        String geoAddress = null;
        // Reverse geocoding makes a network call of up to 5 seconds to connect and 5 to read
        // before the database write starts.
        if (alarm.getGeoCoordinates() != null) {
            logger.info("Have geo coordinates, fetching address...");
            geoAddress = getAddressFromGeoCoordinates(alarm.getGeoCoordinates());
        }

        try {

            dbApi.testConnection();

            // MySQL upsert: a repeated alarmId keeps the existing row and only clears takenBy and
            // acceptedTime and sets alarmHandled back to 0.
            String sql = "INSERT INTO RestLog (" +
                    "alarmId, " +
                    "alarmCode, " +
                    "alarmTypeDescription, " +
                    "voiceAlarm, " +
                    "personInfo," +
                    "ipacs, " +
                    "priority, " +
                    "requiresPresence, " +
                    "requiresAction, " +
                    "requiresReason," +
                    "revokeTimeout, " +
                    "videoURL, " +
                    "color, " +
                    "timestamp, " +
                    "alarmType, " +
                    "protocol," +
                    "alarmMessage, " +
                    "alarmText, " +
                    "wlrPositionName, " +
                    "geoCoordinates, " +
                    "geoAddress) " +
                    "VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" +
                    "ON DUPLICATE KEY UPDATE takenBy=NULL, acceptedTime=NULL, alarmHandled=0";

            // Person info is turned into JSON with Gson and stored only in encrypted form.
            String secretPersonInfo = cryptoHelper.encrypt(new Gson().toJson(alarm.getPersonInfo()));

            try (PreparedStatement preparedStatement = dbApi.con.prepareStatement(sql)) {
                preparedStatement.setString(1, alarm.getAlarmId().toString());
                preparedStatement.setString(2, alarm.getAlarmCode());
                preparedStatement.setString(3, alarmTypeDescription);
                preparedStatement.setBoolean(4, alarm.getVoiceAlarm());
                preparedStatement.setString(5, secretPersonInfo);
                preparedStatement.setBoolean(6, alarm.getIpacs());
                preparedStatement.setInt(7, alarmPriority);
                // These three flags are system parameters read as strings; Boolean.parseBoolean
                // turns anything other than "true" in any case into false.
                preparedStatement.setBoolean(8, Boolean.parseBoolean(dbApi.SystemParameter("62")));
                preparedStatement.setBoolean(9, Boolean.parseBoolean(dbApi.SystemParameter("71")));
                preparedStatement.setBoolean(10, Boolean.parseBoolean(dbApi.SystemParameter("72")));
                preparedStatement.setInt(11, alarm.getRevokeTimeout());
                preparedStatement.setString(12, dbApi.getCameraIPAdress(alarm.getAlarmCode()));
                // The colour is taken from the first feature entry for the final priority, so a
                // priority override from unified data also changes the colour.
                preparedStatement.setString(13, dbApi.getAlarmFeatureInternal(alarmPriority)[0]);
                // The stored timestamp is the view model's time: message time for AlarmMessage,
                // the logging time for the other two kinds.
                preparedStatement.setTimestamp(14, new Timestamp(alarm.getTimestamp().getTime()));
                preparedStatement.setString(15, alarmType);
                preparedStatement.setInt(16, alarm.getProtocol());
                preparedStatement.setString(17, alarmMessageJson);
                preparedStatement.setString(18, alarmText);
                preparedStatement.setString(19, alarm.getWlrPositionName());
                preparedStatement.setString(20, alarm.getGeoCoordinates());
                preparedStatement.setString(21, geoAddress);
                preparedStatement.execute();
            }
        } catch (Exception e) {
            // Every failure, including encryption or lookup errors, is only logged, and then no
            // row is written.
            logger.error(e.getMessage());
        }
    }

    private boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Chooses the first non-empty base text in this order: unified text, unified type name, pager
     * text, then the DM80 type, and appends the suffixes to it.
     */
    private String getAlarmTypeDescription(String unifiedAlarmType, String unifiedAlarmText, String dm80PagerText, String dm80AlarmType, boolean isTranslationPerformed, String wlrPositionName, int protocol, String alarmTypeInProtocol) {
        String translationExtra = "";
        String wlrExtra = "";
        // With a translation, the original DM80 type is appended in parentheses, for example "Fall
        // (Larm)".
        if (isTranslationPerformed)
            translationExtra = " (" + dm80AlarmType + ")";

        // The literal string "null" is treated like an empty name, so no line such as "\nnull" is
        // appended.
        if (!isEmpty(wlrPositionName) && !wlrPositionName.equals("null"))
            wlrExtra = "\n" + wlrPositionName;

        // unified data is skipped for wandering alarms on protocol 8
        if (!isEmpty(unifiedAlarmText) && (!String.valueOf(WANDERING_ALARM_TYPE_IN_PROTOCOL).equals(alarmTypeInProtocol) || protocol != 8)) {
            // Example: unified text "Fall", translation performed, DM80 type "Larm", WLR "Room 4"
            // gives "Fall (Larm)\nRoom 4".
            return unifiedAlarmText + translationExtra + wlrExtra;
        } else if (!isEmpty(unifiedAlarmType) && (!String.valueOf(WANDERING_ALARM_TYPE_IN_PROTOCOL).equals(alarmTypeInProtocol) || protocol != 8)) {
            return unifiedAlarmType + translationExtra + wlrExtra;
        } else if (!isEmpty(dm80PagerText)) {
            // Reached for wandering alarms on protocol 8 even when unified text exists, since the
            // two checks above reject that case.
            return dm80PagerText + translationExtra + wlrExtra;
        } else if (isTranslationPerformed) {
            // When only the DM80 type is left, the translation suffix is dropped so the type does
            // not appear twice, as in "Larm (Larm)".
            return dm80AlarmType + wlrExtra;
        } else {
            return dm80AlarmType + translationExtra + wlrExtra;
        }
    }

    boolean hasTesConnection(DbApi dbApi) {
        // Only the first row of the health-check table is read.
        String sqlQuery = "Select * from HealthCheckTes";

        try {

            dbApi.testConnection();

            try (Statement statement = dbApi.con.createStatement();
                 ResultSet resultSet = statement.executeQuery(sqlQuery)) {

                if (resultSet.next()) {
                    int isTesReachable = resultSet.getByte("healthy");
                    logger.debug("HEALTHY: " + isTesReachable);
                    // The TES counts as reachable only when healthy equals 1; an empty table or an
                    // SQL error gives false.
                    return isTesReachable == 1;
                }
            }

        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
        return false;
    }

    /**
     * Writes an alarm row for Insight, links it to departments, gives it a 5-minute timeout and
     * schedules it to become handled after that time.
     */
    public void addAlarmForInsightUsage(@NotNull List<String> departments,
                                        boolean isChainCompleted,
                                        @NotNull GenericMessage message,
                                        DbApi dbApi, UUID uuid) {

        // With no departments nothing is logged and no row is created.
        if (departments.isEmpty()) {
            logger.debug("Nothing to do. Empty departments list");
            return;
        }

        // The row must exist before the updates below, because each of them matches on alarmId and
        // would otherwise change nothing.
        logGenericMessage(message, dbApi, uuid);

        // The list is always non-empty here; the handled reset matters because the upsert may have
        // reused an existing row.
        if (departments != null && departments.size() > 0) {
            InsightHelper.INSTANCE.addAlarmAndDepartment(uuid.toString(), departments, dbApi, logger);
            // make sure the new row is not set to handled true
            setAlarmHandled(0, uuid, dbApi);
        }

        // 5 * 60 gives 300 seconds, used both as the revoke timeout and as the delay before the
        // row is marked handled.
        int timeOut = 5 * 60; // 5 minutes
        updateSequenceTimeOut(timeOut, uuid, dbApi);

        InsightHelper.INSTANCE.addExtraInfoToDescription(uuid, isChainCompleted, dbApi, logger);

        long scheduleDelayInSeconds = timeOut;
        // The delay equals the timeout, so the row stays open for exactly as long as its revoke
        // timeout.
        InsightHelper.INSTANCE.setAlarmHandledFlagWithDelay(uuid, scheduleDelayInSeconds, dbApi, logger);
    }

    public void addAlarmForInsightUsage(@NotNull String tesSequenceId,
                                        @NotNull GenericMessage message,
                                        DbApi dbApi, UUID uuid) {

        // Resolves departments and chain state from the TES sequence, then hands off to the
        // list-based overload.
        List<String> departments = InsightHelper.INSTANCE.getDepartmentsFromTesSequence(tesSequenceId, dbApi, logger);
        boolean isChainCompleted = InsightHelper.INSTANCE.isTesChainCompleted(tesSequenceId, uuid, dbApi, logger);

        addAlarmForInsightUsage(departments, isChainCompleted, message, dbApi, uuid);
    }

    /**
     * Reverse-geocodes "lat,lon" through the OpenStreetMap Nominatim service and joins the
     * returned parts into one line, or returns null.
     */
    String getAddressFromGeoCoordinates(String geoCoordinates) {
        String latitude = parseLatitudeFromGeoCoordinates(geoCoordinates);
        String longitude = parseLongitudeFromGeoCoordinates(geoCoordinates);
        // Both parts have to parse as floats; otherwise no request is made.
        if (latitude == null || longitude == null) {
            return null;
        }

        String address = null;
        // Example: "59.3,18.0" gives lat=59.3 and lon=18.0; zoom 18 with addressdetails asks for a
        // street-level address object.
        String url = "https://nominatim.openstreetmap.org/reverse?format=json&lat=" + latitude + "&lon=" + longitude + "&zoom=18&addressdetails=1";
        HttpURLConnection con = makeConnectionFromUrl(url);
        String response = getResponseString(con);
        // getResponseString returns an empty string rather than null on failure, and an empty
        // string then fails JSON parsing below, so the result stays null.
        if (response != null) {
            logger.debug("Got response: " + response);
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(response);
                // A response without an "address" object throws JSONException and leaves the
                // address null.
                JSONObject addressObj = jsonObj.getJSONObject("address");

                StringBuilder builder = new StringBuilder();
                // Example: road "Road A", number "5", postcode "11122", city "Town", country
                // "Land" gives "Road A 5, 11122 Town, Land".
                if (addressObj.has("road")) {
                    builder.append(addressObj.getString("road"));
                    if (addressObj.has("house_number")) {
                        builder.append(" ").append(addressObj.getString("house_number"));
                    }
                    builder.append(", ");
                }

                if (addressObj.has("postcode")) {
                    builder.append(addressObj.getString("postcode")).append(" ");
                }

                if (addressObj.has("city")) {
                    builder.append(addressObj.getString("city"));
                }
                // This separator is appended even without a city, so a reply with only a country
                // gives ", Land".
                builder.append(", ");

                if (addressObj.has("country")) {
                    builder.append(addressObj.getString("country"));
                }

                address = builder.toString();

            } catch (JSONException e) {
                logger.debug("Failed to parse address returned from openstreetmap: " + e.getMessage());
            }


        } else {
            logger.error("Failed to get a response");
        }

        return address;
    }

    String parseLatitudeFromGeoCoordinates(String geoCoordinates) {
        // Expects exactly one comma; "59.3" or "1,2,3" are rejected with null.
        String[] parts = geoCoordinates.split(",");
        if (parts.length != 2) {
            logger.error("Failed to split geo coordinates string");
            return null;
        }

        try {
            // The parse only validates the text; the original string part is returned, not the
            // float.
            Float.parseFloat(parts[0]);
        } catch (Exception e) {
            logger.error("Failed to parse latitude from geo coordinates");
            return null;
        }

        return parts[0];
    }

    String parseLongitudeFromGeoCoordinates(String geoCoordinates) {
        // Splits and validates the same way as the latitude, but checks and returns the second
        // part.
        String[] parts = geoCoordinates.split(",");
        if (parts.length != 2) {
            logger.error("Failed to split geo coordinates string");
            return null;
        }

        try {
            Float.parseFloat(parts[1]);
        } catch (Exception e) {
            logger.error("Failed to parse longitude from geo coordinates");
            return null;
        }

        return parts[1];
    }

    /**
     * Only sets up the connection; nothing is sent until its input stream is read, and null is
     * returned when the URL or the opening fails.
     */
    HttpURLConnection makeConnectionFromUrl(String url) {
        HttpURLConnection con = null;
        logger.debug("Performing GET request to: '" + url + "'");
        try {
            URL urlObj = new URL(url); // throws MalformedURLException

            con = (HttpURLConnection) urlObj.openConnection(); // throws ClassCastException, IOException
            con.setDoOutput(true);
            con.setDoInput(true);
            // Asks for JSON and sends a browser-like User-Agent header with the request.
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64)");
            con.setRequestMethod("GET"); // throws ProtocolException
            // Connect and read timeouts are 5000 ms each, so a lookup can block for about 10
            // seconds.
            con.setConnectTimeout(5000); // 5 seconds
            con.setReadTimeout(5000); // 5 seconds
            // setDefaultUseCaches changes the default for URLConnections created later, not just
            // this one.
            con.setDefaultUseCaches(false);
        } catch (MalformedURLException e) {
            logger.error("The URL is malformed", e);
        } catch (ProtocolException e) {
            logger.error("There was a protocol error", e);
        } catch (IOException e) {
            logger.error("IO error while creating connection", e);
        }

        return con;
    }

    /**
     * Reads the whole body as UTF-8 and adds "\n" after each line, so a non-empty reply always
     * ends with a newline.
     */
    String getResponseString(HttpURLConnection con) {

        // Partial output is dropped on error because outputString is assigned only after the whole
        // read succeeds, so any failure, including a null connection, returns "".
        String outputString = "";

        try {
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"))) {
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
            }
            outputString = sb.toString();
        } catch (Exception e) {
            logger.info("Error because: " + e.getMessage());
        }

        return outputString;
    }

    /**
     * Flags every forwarded-alarm row whose child alarm id matches; SQL errors are only logged.
     */
    public void setForwardedAlarmTimedOut(UUID forwardedAlarmId, DbApi dbApi) {
        String query = "UPDATE ForwardAlarm SET ForwardTimedOut = 1 WHERE ChildAlarmId = ?";

        try (PreparedStatement statement = dbApi.con.prepareStatement(query)) {
            statement.setString(1, forwardedAlarmId.toString());
            statement.execute();
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
    }
}
