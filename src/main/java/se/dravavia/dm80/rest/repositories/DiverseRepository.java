/*
 * Runs the application's JDBC reads and writes, in MySQL-dialect SQL (ON DUPLICATE KEY UPDATE,
 * TIMESTAMPADD), for push-token and department registration, beep counts, alarm reasons, the alarm
 * log, colleague lists, patient info, the department table and peripheral health tables. Nearly
 * every public method borrows its own connection from the managed data source, runs one or a few
 * statements and closes everything through try-with-resources. Most catch SQLException, log it and
 * return an empty list, false, null or a default; getBeepCount and the connection-taking
 * getColleaugesWhere overload throw it instead. Several methods call each other: getAlarmLog goes
 * through getAlarmLogs, which filters by getAlarmTypesNotShownInAppAlarmLog, and every colleague
 * query ends in the private getColleaugesWhere, which calls getLastAcceptedAlarmBy once for each
 * colleague without a presence.
 */
package se.dravavia.dm80.rest.repositories;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.dropwizard.db.ManagedDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.common.CryptoHelper;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.HouseData;
import se.dravavia.dm80.common.database.HouseDatabaseHelper;
import se.dravavia.dm80.common.database.PeripheralHealth;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.rest.tes.models.AlarmLog;
import se.dravavia.dm80.rest.tes.models.AlarmReasons;
import se.dravavia.dm80.rest.tes.models.ColleagueDto;
import se.dravavia.dm80.rest.tes.models.PersonInfo;
import se.dravavia.dm80.rest.tes.models.RegisterDepartmentDTO;
import se.dravavia.dm80.rest.tes.responses.AlarmDepartment;
import se.dravavia.dm80.rest.tes.responses.AlarmViewModel;
import se.dravavia.dm80.rest.tes.responses.AlarmViewModelBuilder;

/**
 * The class inherits managedDataSource, getSystemParameter, isAdmin,
 * hasAdminPermissionForAllDepartment and getDepartmentGuidsForAdmin from SuperRepository, since
 * none of them are declared here.
 */
@SuppressWarnings("Duplicates")
public class DiverseRepository extends SuperRepository {
    private final Logger logger = Logger.getLogger(DiverseRepository.class);
    /**
     * Shared helper used only by getLastAcceptedAlarmBy; getAlarmLogs, getColleaugesWhere and
     * updatePersonInfoWithAlarmCode each create their own CryptoHelper.
     */
    private CryptoHelper cryptoHelper = new CryptoHelper();

    public DiverseRepository(ManagedDataSource managedDataSource) {
        super(managedDataSource);
    }

    /**
     * Moves a push token to the user behind authToken, so that at most one GprsClients row holds
     * any given token. It returns false only on SQLException; if either update matches no rows it
     * still returns true, because the execute results are ignored.
     */
    public boolean registerPushNotificationToken(String token, String authToken) {
        String update = "UPDATE GprsClients set GcmToken = ? where GcmToken = ?";
        String query = "UPDATE GprsClients gp JOIN AuthToken a ON gp.UserName = a.userName SET gp.GcmToken = ? where a.token = ?";

        try (Connection connection = managedDataSource.getConnection()) {
            try (PreparedStatement prepStatment = connection.prepareStatement(update)) {
                // Binds SQL NULL, so the client that held the token before drops out of the
                // "GcmToken is not null" filters used by the colleague queries.
                prepStatment.setString(1, null);
                prepStatment.setString(2, token);
                prepStatment.execute();
                logger.info("Set GcmToken to null where token: " + token);
            }

            // This runs after the clearing update, so the caller's row keeps the token even when
            // it already held it and was cleared a moment before.
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, token);
                stmt.setString(2, authToken);
                stmt.execute();
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Stores the department GUID and name on the caller's GprsClients row, then fills the DTO with
     * beep counts. A failed update is only logged and the beep lookup still runs. If that lookup
     * fails, the DTO comes back with whatever its fields hold by default.
     */
    public RegisterDepartmentDTO registerDepartment(String authToken, String departmentGuid, String departmentName) {
        String query = "UPDATE GprsClients gp JOIN AuthToken a ON gp.UserName = a.userName SET " +
                "gp.Department = ?, gp.DepartmentName = ? where a.token = ?";

        try (Connection connection = managedDataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(query)) {

            stmt.setString(1, departmentGuid);
            stmt.setString(2, departmentName);
            stmt.setString(3, authToken);
            stmt.execute();
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }

        RegisterDepartmentDTO registerDepartmentDTO = new RegisterDepartmentDTO();

        try {
            // The department fallback inside getBeepCount uses the departmentGuid argument
            // directly, not the value just stored.
            BeepCount beepCount = getBeepCount(authToken, departmentGuid);
            registerDepartmentDTO.beepVoiceAlarm = beepCount.speechAlarmBeepCount;
            registerDepartmentDTO.beepTechAlarm = beepCount.silentAlarmBeepCount;
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }

        return registerDepartmentDTO;
    }


    /**
     * Resolves beep counts through a fallback chain, and the first query that returns a row wins.
     * The order is the user's own action (ActionTypeID 11 on the user's ActionId), then an action
     * whose MobilePhoneNumber equals the user's PhoneNumber, then the department's action, and
     * last the two system parameters. For example, a user with no ActionTypeID 11 action but a
     * matching phone-number action gets that action's MobilePhoneBeep columns. SQLException goes
     * to the caller.
     */
    public BeepCount getBeepCount(String token, String department) throws SQLException {
        String selectBeepCountUser = "SELECT TriggerBeepSpeechAlarm, TriggerBeepSilentAlarm FROM Actions INNER JOIN GprsClients ON Actions.ActionId=GprsClients.ActionId WHERE Actions.ActionTypeID=11 AND GprsClients.UserName in (select auth.userName from AuthToken auth where auth.token = ?)";
        String selectBeepCountMobilePhone = "SELECT MobilePhoneBeepSpeechAlarm, MobilePhoneBeepSilentAlarm FROM Actions INNER JOIN GprsClients ON Actions.MobilePhoneNumber=GprsClients.PhoneNumber WHERE GprsClients.UserName in (select auth.userName from AuthToken auth where auth.token = ?)";
        String selectBeepCountDepartment = "SELECT TriggerBeepSpeechAlarm, TriggerBeepSilentAlarm FROM Actions WHERE Department=?";
        try (Connection connection = managedDataSource.getConnection()) {
            BeepCount beepCount = getBeepCountFromQuery(selectBeepCountUser, connection, token);
            if (beepCount != null) {
                return beepCount;
            }

            beepCount = getBeepCountFromQuery(selectBeepCountMobilePhone, connection, token);
            if (beepCount != null) {
                return beepCount;
            }

            beepCount = getBeepCountFromQuery(selectBeepCountDepartment, connection, department);
            if (beepCount != null) {
                return beepCount;
            }

            // Reached only when none of the three queries returned a row.
            return new BeepCount(getSystemParameter(SystemParameter.Int.BeepsTesSpeechAlarm), getSystemParameter(SystemParameter.Int.BeepsTesSilentAlarm));
        }
    }

    @Nullable
    private BeepCount getBeepCountFromQuery(String sqlQuery, Connection connection, String token) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sqlQuery)) {
            statement.setString(1, token);

            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return new BeepCount(rs.getInt(1), rs.getInt(2));
                }
            }
        }

        return null;
    }


    /**
     * Returns every ALARM_REASON row as name/id pairs in database order. On SQLException it
     * returns the reasons collected so far, possibly none, and never null.
     */
    public AlarmReasons getAlarmReasons() {
        AlarmReasons alarmReasons = new AlarmReasons();

        try (Connection connection = managedDataSource.getConnection()) {
            final String query = "SELECT ReasonText, ReasonID FROM ALARM_REASON";

            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(query)) {
                while (rs.next()) {
                    AlarmReasons.AlarmReason alarmReason = new AlarmReasons.AlarmReason();
                    alarmReason.name = rs.getString("ReasonText");
                    alarmReason.id = rs.getString("ReasonID");

                    alarmReasons.parameters.add(alarmReason);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }

        return alarmReasons;
    }


    /**
     * Replaces the whole ALARM_REASON table with the given list inside one transaction, so a
     * failure part-way leaves the earlier contents in place. An empty parameters list empties the
     * table. ReasonType is always written as an empty string.
     */
    public void saveAlarmReason(AlarmReasons alarmReasons) {
        try (Connection connection = managedDataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                final String deleteSql = "DELETE FROM ALARM_REASON ";
                try (Statement statement = connection.createStatement()) {
                    statement.execute(deleteSql);
                }

                final String insertSql = "INSERT INTO ALARM_REASON (ReasonID, ReasonText, ReasonType) VALUES (?, ?, ?)";

                for (AlarmReasons.AlarmReason alarmReason : alarmReasons.parameters) {
                    try (PreparedStatement stmt = connection.prepareStatement(insertSql)) {
                        stmt.setString(1, alarmReason.id);
                        stmt.setString(2, alarmReason.name);
                        stmt.setString(3, "");
                        stmt.execute();
                    }
                }
                connection.commit();
            } catch (SQLException e) {
                // Roll back first so the delete is undone, then rethrow so the outer catch logs
                // the error.
                connection.rollback();
                throw e;
            } finally {
                // Puts autocommit back on before try-with-resources closes the connection and
                // returns it to the pool; without this, later users of that pooled connection
                // would inherit manual-commit mode.
                connection.setAutoCommit(true);
            }

        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Returns RestLog entries from the last N hours, where N is the
     * TimefetchAlarmLoghistoryinhours system parameter. The condition now < timestamp + N hours is
     * the same as timestamp > now − N, so with N = 24 and now at 12:00 only rows newer than 12:00
     * the day before come back. Scope: everything when the house-limiting feature is off or the
     * caller is an admin, otherwise rows linked to the department or to the caller's house data.
     */
    public List<AlarmLog> getAlarmLog(String department, String token) {
        // The string is built from the JVM clock in its default time zone and compared in SQL
        // against stored timestamps, so the window is only right when both use the same zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowDate = sdf.format(Date.from(Instant.now()));

        int hours = getSystemParameter(SystemParameter.Int.TimefetchAlarmLoghistoryinhours);

        String query;
        List<String> params = new ArrayList<>();

        // isAdmin is evaluated only when the feature flag is on, because of the short-circuit.
        boolean isHouseAlarmLog = isHouseAlarmLog();

        if (!isHouseAlarmLog || isAdmin(token)) {
            query = "SELECT DISTINCT alarmId, alarmCode, personInfo, takenBy, timestamp, acceptedTime, alarmTypeDescription, alarmType " +
                    "FROM RestLog r where '" + nowDate + "' < " +
                    "TIMESTAMPADD(HOUR, '" + hours + "', timestamp)";
        } else {
            try (Connection connection = managedDataSource.getConnection()) {
                HouseData data = HouseDatabaseHelper.INSTANCE.getUserHouseData(token, department, connection);
                // With no house data the department is bound as the only placeholder, and it is
                // added to params in the same order as the "?" in the query.
                if (data == null) {
                    query = "SELECT DISTINCT r.alarmId, r.alarmCode, r.personInfo, r.takenBy, r.timestamp, r.acceptedTime, r.alarmTypeDescription, r.alarmType FROM " +
                            "RestLog r JOIN RestLog2Department a ON a.AlarmId = r.alarmId " +
                            "WHERE a.DepartmentId = ? AND '" + nowDate + "' < TIMESTAMPADD(HOUR, '" + hours + "', timestamp)";
                    params.add(department);
                } else {
                    // The department and phone lists are placed straight into the SQL from
                    // HouseData, so no parameters are added. Both joins are inner joins, so an
                    // alarm must have a row in RestLog2Department and in RestLog2PhoneNumber to
                    // appear at all.
                    query = "SELECT DISTINCT r.alarmId, r.alarmCode, r.personInfo, r.takenBy, r.timestamp, r.acceptedTime, r.alarmTypeDescription, r.alarmType " +
                            "FROM RestLog r JOIN RestLog2Department a ON a.AlarmId = r.alarmId " +
                            "JOIN RestLog2PhoneNumber b ON b.alarmId = r.alarmId " +
                            "WHERE (a.DepartmentId IN (" + data.getDepartmentsString() + ") OR b.PhoneNumber IN (" +
                            data.getPhoneNumbersString() + ")) AND '" + nowDate + "' < TIMESTAMPADD(HOUR, '" + hours + "', timestamp)";
                }
            } catch (SQLException e) {
                logger.error(e.getMessage());
                // A failure while reading house data gives an empty list instead of falling back
                // to an unscoped query.
                return new ArrayList<>();
            }
        }

        return getAlarmLogs(query, params);
    }

    /**
     * Binds params to placeholders 1..n in list order and maps each row by column position, so the
     * SELECT lists in getAlarmLog must keep their column order. If a caretaker fails to decode,
     * only that field stays null and the row is kept. If the query fails, the rows read so far are
     * still filtered and returned.
     */
    private List<AlarmLog> getAlarmLogs(String query, List<String> params) {
        List<AlarmLog> alarmLogList = new ArrayList<>();

        try (Connection connection = managedDataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setString(i + 1, params.get(i));
            }

            try (ResultSet rs = statement.executeQuery()) {
                CryptoHelper cryptoHelper = new CryptoHelper();

                while (rs.next()) {
                    AlarmLog alarmLog = new AlarmLog();
                    alarmLog.alarmSerialNumber = rs.getString(1);
                    alarmLog.alarmCode = rs.getString(2);
                    try {
                        // Any exception from decryption or JSON parsing is caught per row, so one
                        // bad personInfo does not drop the rest of the log.
                        alarmLog.careTaker = getCareTaker(rs.getString(3), cryptoHelper);
                    } catch (Exception e) {
                        logger.error("Could not read person info. Reason: " + e.getMessage());
                    }
                    // takenBy is copied directly, and further down a non-null value marks the
                    // alarm as handled.
                    alarmLog.alarmRespondedName = rs.getString(4);
                    alarmLog.alarmReceivedTime = rs.getTimestamp(5);
                    alarmLog.alarmRespondedTime = rs.getTimestamp(6);
                    // Column 7 is alarmTypeDescription and goes into the alarmType field, while
                    // column 8 (alarmType) goes into alarmTypeNumber, which is the value the
                    // blocked-type filter compares.
                    alarmLog.alarmType = rs.getString(7);
                    alarmLog.alarmTypeNumber = rs.getString("alarmType");

                    if (alarmLog.alarmRespondedName != null) {
                        alarmLog.alarmHandled = true;
                    }

                    alarmLogList.add(alarmLog);
                }
            }

        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        // Read on its own connection after the log connection is closed. If that read fails the
        // list is empty and nothing is filtered out.
        List<String> blockedTypes = getAlarmTypesNotShownInAppAlarmLog();

        // Drops entries whose alarmTypeNumber exactly equals a listed Type string; for example,
        // with a blocked list of ["5"], only rows whose alarmType is "5" are removed.
        return alarmLogList.stream().filter(alarmLog -> alarmLog != null && !blockedTypes.contains(alarmLog.alarmTypeNumber)).collect(Collectors.toList());
    }

    /**
     * Reads the LimitAlarmLogToHouseOrDept feature flag. The loop returns on the first row, so
     * only that row counts, and any nonzero Enabled means true. No row or an SQLException gives
     * false.
     */
    private boolean isHouseAlarmLog() {

        try (Connection connection = managedDataSource.getConnection()) {
            final String query = "SELECT Enabled FROM AppFeatures where Feature = 'LimitAlarmLogToHouseOrDept'";

            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(query)) {
                while (rs.next()) {
                    return rs.getInt("Enabled") != 0;
                }
            }

        } catch (SQLException e) {
            logger.error(e.getMessage());
        }

        return false;
    }

    /**
     * Decrypts personInfo, parses it as a JSON object and builds a display name from firstName and
     * lastName. With both present the result is "X Y", with one present it is that one alone, and
     * with neither it is null. Null, empty or the literal text "null", before or after decryption,
     * also gives null. Decryption and parse errors are thrown to the caller.
     */
    private String getCareTaker(String personInfo, CryptoHelper cryptoHelper) throws Exception {
        String name = null;

        if ((personInfo != null) && !personInfo.isEmpty() && !personInfo.equals("null")) {
            String decryptedPeron = cryptoHelper.decrypt(personInfo);

            if (decryptedPeron != null && !decryptedPeron.isEmpty() && !decryptedPeron.equals("null")) {
                JsonObject jsonObject = new JsonParser().parse(decryptedPeron).getAsJsonObject();
                JsonElement firstNameElement = jsonObject.get("firstName");
                JsonElement lastNameElement = jsonObject.get("lastName");
                String firstName = (firstNameElement == null) ? null : firstNameElement.getAsString();
                String lastName = (lastNameElement == null) ? null : lastNameElement.getAsString();

                name = (firstName == null) ? lastName : (lastName == null) ? firstName : firstName + " " + lastName;
            }
        }

        return name;
    }

    /**
     * Lists the caller's colleagues, excluding the caller, admin accounts and clients without a
     * push token. Without house data the list is limited to the one department, which needs two
     * bound parameters; with house data it is limited to the house's departments or phone numbers,
     * where the lists are placed inline and only the auth token is bound. Errors give an empty
     * list.
     */
    public List<ColleagueDto> getColleauges(String department, String authToken) {
        try (Connection connection = managedDataSource.getConnection()) {

            HouseData houseData = HouseDatabaseHelper.INSTANCE.getUserHouseData(authToken, department, connection);
            String where;
            List<String> params;
            if (houseData == null) {
                where = "a.UserName not in (select auth.userName from AuthToken auth where token = ?) and a.UserName not in (select aa.UserName from AdminAccount aa) and a.GcmToken is not null and a.Department = ?";
                params = Arrays.asList(authToken, department);
            } else {
                where = "a.UserName not in (select auth.userName from AuthToken auth where token = ?) and a.UserName not in (select aa.UserName from AdminAccount aa) and a.GcmToken is not null and (a.Department IN (" + houseData.getDepartmentsString() + ") " +
                        "OR a.PhoneNumber IN (" + houseData.getPhoneNumbersString() + "))";
                params = Arrays.asList(authToken);
            }

            return getColleaugesWhere(where, params, connection);
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }

        return new ArrayList<>();
    }

    /**
     * Applies the same exclusions as getColleauges without any department or house limit, binding
     * only the auth token.
     */
    public List<ColleagueDto> getAllColleauges(String authToken) {
        String where = "a.UserName not in (select auth.userName from AuthToken auth where token = ?) and a.UserName not in (select aa.UserName from AdminAccount aa) and a.GcmToken is not null";
        try (Connection connection = managedDataSource.getConnection()) {
            return getColleaugesWhere(where, Arrays.asList(authToken), connection);
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Lists non-admin clients that have a push token, without excluding the caller. Unless the
     * admin has permission for every department, the list is limited to the admin's department
     * GUIDs. Joining with "','" and wrapping the result in quotes turns ["a","b"] into ('a','b'),
     * and an empty list becomes ('').
     */
    public List<ColleagueDto> getAdminColleauges(String token) {
        String where = "a.UserName not in (select aa.UserName from AdminAccount aa) and a.GcmToken is not null ";
        if (!hasAdminPermissionForAllDepartment(token)) {
            String depList = String.join("','", getDepartmentGuidsForAdmin(token));
            where += "and a.Department in ('" + depList + "');";
        }
        return getColleaugesWhere(where);
    }

    /**
     * Overload that opens and closes its own connection and turns SQLException into an empty list.
     */
    public List<ColleagueDto> getColleaugesWhere(String where) {
        try (Connection connection = managedDataSource.getConnection()) {
            return getColleaugesWhere(where, connection);
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Overload for callers that supply the connection; the where clause must contain no
     * placeholders, because the parameter list it passes is empty.
     */
    public List<ColleagueDto> getColleaugesWhere(String where, Connection connection) throws SQLException {
        return getColleaugesWhere(where, new ArrayList<>(), connection);
    }

    /**
     * Runs the shared colleague query with the given where clause appended and params bound in
     * order. Each row becomes a ColleagueDto with a name, a personnel code and a state. Rows from
     * clients that are not iOS and have a stale heartbeat are skipped. The state is 1 when a
     * presence is set, 3 when the user has a last accepted alarm, and 0 otherwise.
     */
    private List<ColleagueDto> getColleaugesWhere(String where, List<String> params, Connection connection) throws SQLException {
        List<ColleagueDto> colleaguesList = new ArrayList<>();
        CryptoHelper cryptoHelper = new CryptoHelper();

        // Offset added to the current time to get the heartbeat cutoff. With now at 12:00 the
        // cutoff is 11:50, so a heartbeat at 11:49 is skipped and one at 11:55 is kept.
        int MISSED_HEART_BEAT_TIME = -10;
        int MISSED_HEART_BEAT_TIME_IOS = -60;

        String query = "Select DISTINCT a.UserName, a.PhoneNumber, a.PersonnelName, a.Department, a.HeartBeatTime, b.PresenceTime, b.Presence, " +
                "b.PersonnelName, b.PersonnelGUID, c.personID, c.personnelName, a.PersonnelId, a.DepartmentName, a.Platform from GprsClients a " +
                "left join Presence b on a.ID = b.GprsClientId left join TesAccounts c on a.UserName = c.username where " + where;
        try (PreparedStatement stmt = connection.prepareStatement(query)) {
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }

            try (ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                String platform = rs.getString("a.Platform");
                // This is a case-sensitive substring test on the Platform column, so "IOS"
                // anywhere in the value matches and lowercase "ios" does not. Matching rows are
                // never skipped for their heartbeat.
                boolean iosPlatform = platform.contains("IOS");

                if (!iosPlatform) {
                    Date heartBeatTime = rs.getTimestamp("a.HeartBeatTime");
                    // A client with no heartbeat recorded is kept.
                    if (heartBeatTime != null) {
                        Date date = Calendar.getInstance().getTime();
                        Date toCompareDate = DateUtils.addMinutes(date, MISSED_HEART_BEAT_TIME);

                        // A positive result means the cutoff is later than the heartbeat, so the
                        // heartbeat is more than 10 minutes old and the row is skipped.
                        if (toCompareDate.compareTo(heartBeatTime) > 0) {
                            continue;
                        }
                    }
                }

                String userName = rs.getString("a.UserName");
                String phoneNumber = rs.getString("a.PhoneNumber");
                String personnelNameFromClient = rs.getString("a.PersonnelName");
                Date presenceTime = rs.getTimestamp("b.PresenceTime");
                String presenceAt = rs.getString("b.Presence");
                String personnelName = rs.getString("b.PersonnelName");
                String personnelID = rs.getString("b.PersonnelGUID");
                String personID = rs.getString("c.personID");
                String gprsPersonID = rs.getString("a.PersonnelId");
                String personnelNameAccount = null;
                String departmentUuid = rs.getString("a.Department");
                String departmentName = rs.getString("a.DepartmentName");

                try {
                    // If decryption fails, personnelNameAccount stays null and the name falls back
                    // to the client's own fields.
                    personnelNameAccount = cryptoHelper.decrypt(rs.getString("c.personnelName"));
                } catch (Exception e) {
                    logger.error("Could not decrypt " + e.getMessage());
                }

                // Name priority overall: Presence.PersonnelName, then the decrypted TesAccounts
                // name, then GprsClients.PersonnelName, then UserName.
                String displayedUserName = personnelNameFromClient != null ? personnelNameFromClient : userName;
                displayedUserName = personnelNameAccount != null ? personnelNameAccount : displayedUserName;

                ColleagueDto colleagueDto = new ColleagueDto();
                // Personnel code priority: GprsClients.PersonnelId, then Presence.PersonnelGUID,
                // then TesAccounts.personID.
                colleagueDto.personnelCode = (gprsPersonID != null) ? gprsPersonID : ((personnelID != null) ? personnelID : personID);
                colleagueDto.name = (personnelName != null) ? personnelName : displayedUserName;
                colleagueDto.phone = phoneNumber;
                // With no presence time the current time is used, so presenceTime is never null.
                colleagueDto.presenceTime = presenceTime != null ? presenceTime : Calendar.getInstance().getTime();
                colleagueDto.presence = presenceAt;
                colleagueDto.departmentUuid = departmentUuid;
                colleagueDto.departmentName = departmentName;

                if (presenceAt != null && presenceAt.length() > 0) {
                    colleagueDto.state = 1;
                } else {
                    // This opens a separate connection and query for each colleague without a
                    // presence, so long lists cost one extra round trip per such row.
                    AlarmViewModel lastAcceptedAlarmBy = getLastAcceptedAlarmBy(userName);

                    if (lastAcceptedAlarmBy != null) {
                        colleagueDto.state = 3;

                        // Shows the person's name from the alarm when there is one, otherwise the
                        // alarm code.
                        if (lastAcceptedAlarmBy.getPersonInfoName() != null) {
                            colleagueDto.presence = lastAcceptedAlarmBy.getPersonInfoName();
                        } else {
                            colleagueDto.presence = lastAcceptedAlarmBy.getAlarmCode();
                        }

                        colleagueDto.presenceTime = lastAcceptedAlarmBy.getTimestamp() != null ?
                                lastAcceptedAlarmBy.getTimestamp() : Calendar.getInstance().getTime();

                    } else {
                        colleagueDto.state = 0;
                    }
                }

                colleaguesList.add(colleagueDto);
            }
            }
        }

        return colleaguesList;
    }

    /**
     * Replaces PatientsInfo with the given people. It first deletes every row, then upserts each
     * person's ID, alarm codes and encrypted JSON. The delete runs on its own connection and its
     * failure is only logged at debug level. Because nothing is wrapped in a transaction, readers
     * between the delete and the last insert see a partial table. One person failing is logged and
     * skipped.
     */
    public void updatePersonInfoWithAlarmCode(List<PersonInfo> patientsInfo) {
        clearPatientsInfo();
        Gson gson = new Gson();

        CryptoHelper cryptoHelper = new CryptoHelper();

        try (Connection connection = managedDataSource.getConnection()) {

            for (PersonInfo personInfo : patientsInfo) {
                try {
                    String secretPersonInfo = cryptoHelper.encrypt(gson.toJson(personInfo));
                    String alarmCodes = DbApi.getAlarmCodes(personInfo);

                    // Parameters 4 to 6 repeat 1 to 3, so an existing key is overwritten with the
                    // same values that would have been inserted.
                    String insertQuery = "INSERT INTO PatientsInfo(patientsId, alarmCode, personInfo) " +
                            "VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE patientsId = ?, alarmCode = ?, personInfo = ?";
                    try (PreparedStatement stmt = connection.prepareStatement(insertQuery)) {

                        stmt.setString(1, personInfo.getId());
                        stmt.setString(2, alarmCodes);
                        stmt.setString(3, secretPersonInfo);
                        stmt.setString(4, personInfo.getId());
                        stmt.setString(5, alarmCodes);
                        stmt.setString(6, secretPersonInfo);
                        stmt.execute();
                    }
                } catch (Exception e) {
                    logger.error("Could not insert into PatientsInfo table with information. Reason: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            logger.error("Could not insert into PatientsInfo table with information. Reason: " + e.getMessage());
        }
    }

    /**
     * Removes every PatientsInfo row and logs any failure at debug level without throwing.
     */
    private void clearPatientsInfo() {
        try (Connection connection = managedDataSource.getConnection()) {
            String deleteAllQuery = "DELETE FROM PatientsInfo";
            try (PreparedStatement stmt = connection.prepareStatement(deleteAllQuery)) {
                stmt.execute();
            }
        } catch (SQLException e) {
            logger.debug("Could not delete PatientsInfo table. Reason: " + e.getMessage());
        }
    }

    /**
     * Syncs the Department table with the given list. Every department not in the list is flagged
     * as having no alarm module (every department at all when the list is empty). Flagged ones
     * that no Actions row references are deleted, and each listed department is upserted with the
     * flag set. Example: given [A,B] with A, C and D stored and D used by Actions, C and D are
     * flagged, C is deleted, A is updated and B is inserted.
     */
    public void updateDepartments(List<AlarmDepartment> departments) {
        logger.debug("updateDepartments ");

        try (Connection connection = managedDataSource.getConnection()) {
            String updateDepartmentWithNoAlarm = "update Department SET DepartmentHasAlarmModule=0";

            if (!departments.isEmpty()) {
                StringBuilder dpIdsStringBuilder = new StringBuilder();
                for (AlarmDepartment department : departments) {
                    // GUIDs are quoted inline, so g1 and g2 become 'g1','g2', after the trailing
                    // comma is removed.
                    dpIdsStringBuilder.append("'" + department.guid + "',");
                }

                // Only reached with at least one department, so the builder is never empty when
                // deleteCharAt removes the last comma.
                String dpIds = dpIdsStringBuilder.deleteCharAt(dpIdsStringBuilder.length() - 1).toString();
                logger.debug("departments from TES: " + dpIds);

                updateDepartmentWithNoAlarm += " where DepartmentGUID not in (" + dpIds + ") ";
            }

            logger.debug(updateDepartmentWithNoAlarm);

            try (PreparedStatement ps = connection.prepareStatement(updateDepartmentWithNoAlarm)) {
                ps.executeUpdate();
            }

            // Runs after the flagging update, so only departments just flagged, or flagged
            // earlier, and not referenced by Actions are removed.
            String deleteDepartmentWithNoAlarm = "Delete from Department where DepartmentHasAlarmModule=0 and DepartmentGUID not in (select Department from Actions)";
            logger.debug(deleteDepartmentWithNoAlarm);

            try (PreparedStatement ps = connection.prepareStatement(deleteDepartmentWithNoAlarm)) {
                ps.executeUpdate();
            }

            String query = "INSERT INTO Department (DepartmentName, DepartmentGUID, DepartmentHasAlarmModule) VALUES (?, ?, 1) ON DUPLICATE KEY UPDATE DepartmentName=?, DepartmentGUID=?, DepartmentHasAlarmModule=1";
            for (AlarmDepartment department : departments) {
                // Each upsert has its own try, so one failing department is logged and the others
                // are still written.
                try (PreparedStatement ps = connection.prepareStatement(query)) {
                    ps.setString(1, department.name);
                    ps.setString(2, department.guid.toString());
                    ps.setString(3, department.name);
                    ps.setString(4, department.guid.toString());
                    ps.executeUpdate();
                } catch (SQLException e) {
                    logger.error(e);
                }
            }
        } catch (SQLException e) {
            logger.error(e);
        }
    }

    /**
     * Deletes every wlrConnectedPeripherals row with the given alarmCode, whatever its protocol. A
     * failure is logged at debug level.
     */
    public void deletePeripheralHealth(PeripheralHealth peripheralHealth) {
        try (Connection connection = managedDataSource.getConnection()) {
            logger.info("deletePeripheralHealth: " + peripheralHealth);
            String insertQuery = "DELETE FROM stt.wlrConnectedPeripherals where alarmCode = ?";
            try (PreparedStatement stmt = connection.prepareStatement(insertQuery)) {
                stmt.setString(1, peripheralHealth.alarmCode);
                stmt.execute();
            }
        } catch (SQLException e) {
            logger.debug("Could not delete from wlrConnectedPeripherals. Reason: " + e.getMessage());
        }
    }

    /**
     * Deletes every wlrDisconnectedPeripherals row with the given alarmCode, whatever its
     * protocol. A failure is logged at debug level.
     */
    public void deletePeripheralsDisconnected(PeripheralHealth peripheralHealth) {
        try (Connection connection = managedDataSource.getConnection()) {
            logger.info("deletePeripheralsDisconnected: " + peripheralHealth);

            String insertQuery = "DELETE FROM stt.wlrDisconnectedPeripherals where alarmCode = ?";
            try (PreparedStatement stmt = connection.prepareStatement(insertQuery)) {
                stmt.setString(1, peripheralHealth.alarmCode);
                stmt.execute();
            }
        } catch (SQLException e) {
            logger.debug("Could not delete from wlrDisconnectedPeripherals. Reason: " + e.getMessage());
        }
    }

    /**
     * Returns the connected-peripheral rows that also have a disconnected entry with the same
     * alarmCode and protocol. Rows are built by PeripheralHealth.getPeripheralHealth, and an error
     * gives the rows read so far.
     */
    public List<PeripheralHealth> peripheralsBackToLife() {
        String peripheralSql = "SELECT c.* FROM stt.wlrDisconnectedPeripherals d inner join stt.wlrConnectedPeripherals c on d.alarmCode = c.alarmCode AND d.protocol = c.protocol";

        List<PeripheralHealth> list = new ArrayList<>();
        try (Connection connection = managedDataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(peripheralSql);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                list.add(PeripheralHealth.getPeripheralHealth(rs));
            }
        } catch (SQLException ignored) {
            logger.error(ignored);
        }

        return list;
    }

    /**
     * Records a peripheral as disconnected with its last contact time. It returns true only when a
     * row was inserted and false on any SQLException. latestContact must not be null, because
     * getTime is called on it.
     */
    public boolean insertPeripheralsDisconnected(int protocol, String alarmCode, Date latestContact) {
        String peripheralSql = "INSERT INTO  stt.wlrDisconnectedPeripherals (alarmCode, protocol, latest_contact) VALUES(?, ?, ?)";

        try (Connection connection = managedDataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(peripheralSql)) {

            stmt.setString(1, alarmCode);
            stmt.setInt(2, protocol);
            stmt.setTimestamp(3, new Timestamp(latestContact.getTime()));

            return stmt.executeUpdate() > 0;
        } catch (SQLException ignored) {
            logger.error(ignored);
        }

        return false;
    }

    /**
     * Finds named peripherals, excluding protocol 8, whose last contact is older than
     * PeripheralFailureTimeMinute minutes. With 30 minutes and a database time of 12:00, rows last
     * seen before 11:30 are returned. The cutoff comes from the database's now(), not the JVM
     * clock.
     */
    public List<PeripheralHealth> getPeripheralsThatAreNotAliveAndNotTx75() {
        List<PeripheralHealth> results = new ArrayList<>();
        String peripheralSql = "SELECT * FROM stt.wlrConnectedPeripherals WHERE name is not null AND name != '' AND protocol != 8 AND latest_contact < date_sub(now(), interval ? minute)";
        try (Connection connection = managedDataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(peripheralSql)) {
            int peripheralFailureTime = Integer.valueOf(getSystemParameter(SystemParameter.Int.PeripheralFailureTimeMinute));
            stmt.setInt(1, peripheralFailureTime);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(PeripheralHealth.getPeripheralHealth(rs));
                }
            }
        } catch (SQLException ignored) {
            logger.error(ignored);
        }
        return results;
    }

    /**
     * Same query as above limited to protocol 8, with its own threshold parameter
     * PeripheralFailureTimeMinuteTx75.
     */
    public List<PeripheralHealth> getPeripheralsThatAreNotAliveTx75() {
        List<PeripheralHealth> results = new ArrayList<>();
        String peripheralSql = "SELECT * FROM stt.wlrConnectedPeripherals WHERE name is not null AND name != '' AND protocol = 8 AND latest_contact < date_sub(now(), interval ? minute)";
        try (Connection connection = managedDataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(peripheralSql)) {
            int peripheralFailureTime = Integer.valueOf(getSystemParameter(SystemParameter.Int.PeripheralFailureTimeMinuteTx75));
            stmt.setInt(1, peripheralFailureTime);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(PeripheralHealth.getPeripheralHealth(rs));
                }
            }
        } catch (SQLException ignored) {
            logger.error(ignored);
        }
        return results;
    }

    /**
     * Returns the alarm accepted by userName that has the newest RestLog timestamp; only the first
     * row of the descending order is used. If its person info fails to decrypt or parse, the model
     * is built with a null PersonInfo. Returns null when the user accepted nothing or the query
     * fails.
     */
    public AlarmViewModel getLastAcceptedAlarmBy(String userName) {
        String query = "SELECT d.* FROM AlarmAccepted a INNER JOIN stt.RestLog d ON d.alarmId = a.AlarmId WHERE a.AcceptedBy = ? ORDER BY d.timestamp DESC";

        try (Connection connection = managedDataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(query)) {

            stmt.setString(1, userName);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    PersonInfo personInfoObj = null;
                    try {
                        String personInfo = cryptoHelper.decrypt(rs.getString("personInfo"));
                        Gson gson = new Gson();
                        personInfoObj = gson.fromJson(personInfo, PersonInfo.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    AlarmViewModel alarmModel = AlarmViewModelBuilder
                            .makeAlarmViewModelBuilder(rs)
                            .setPersonInfo(personInfoObj)
                            .build();
                    return alarmModel;
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps the first NetworkInterface row: "eth0" gives "WIFI" and "eth1" gives "MOBILE". Any
     * other value, no row or an SQLException gives "DEFAULT".
     */
    public String getNetworkType() {
        final String sqlQuery = "Select * from NetworkInterface";
        try (Connection connection = managedDataSource.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sqlQuery)) {
            if (rs.next()) {
                String networkConnection = rs.getString("interface");
                if (networkConnection.equals("eth0")) {
                    return "WIFI";
                } else if (networkConnection.equals("eth1")) {
                    return "MOBILE";
                }
            }
        } catch (SQLException e) {
            logger.debug("Exception: " + e.getMessage());
        }
        return "DEFAULT";
    }
    
    /**
     * Returns the Type values listed in AlarmTypesNotShownInAppAlarmLog, or an empty list on
     * error, which means no alarm types are hidden from the log.
     */
    public List<String> getAlarmTypesNotShownInAppAlarmLog(){
        String query= "SELECT Type FROM AlarmTypesNotShownInAppAlarmLog;";
        List<String> blockedAlarmTypes = new ArrayList<>();

        try (Connection connection = managedDataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(query)){

            try (ResultSet resultSet = stmt.executeQuery()) {
                while (resultSet.next()) {
                    blockedAlarmTypes.add(resultSet.getString("Type"));
                }
            }
        }catch (SQLException e) {
            logger.error(e.getMessage());
        }
        return blockedAlarmTypes;
    }
}
