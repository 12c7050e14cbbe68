package se.dravavia.dm80.common.database;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.CryptoHelper;
import se.dravavia.dm80.common.SttException.SttExceptionReason;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.actions.ActionAlarmLog;
import se.dravavia.dm80.common.actions.ActionCobsCentral;
import se.dravavia.dm80.common.actions.ActionCobsTextMessage;
import se.dravavia.dm80.common.actions.ActionDepartment;
import se.dravavia.dm80.common.actions.ActionGateway;
import se.dravavia.dm80.common.actions.ActionGeneric;
import se.dravavia.dm80.common.actions.ActionHouse;
import se.dravavia.dm80.common.actions.ActionMCU;
import se.dravavia.dm80.common.actions.ActionMobilePhone;
import se.dravavia.dm80.common.actions.ActionNightTransfer;
import se.dravavia.dm80.common.actions.ActionOperator;
import se.dravavia.dm80.common.actions.ActionPc;
import se.dravavia.dm80.common.actions.ActionPnc;
import se.dravavia.dm80.common.actions.ActionPocketTrigger;
import se.dravavia.dm80.common.actions.ActionSequenceLooper;
import se.dravavia.dm80.common.actions.ActionSms;
import se.dravavia.dm80.common.actions.ActionTelephone;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.database.systemparameter.SystemParameterDelegate;
import se.dravavia.dm80.common.decoders.scaip.ScaipMessage;
import se.dravavia.dm80.common.logger.AlarmLog;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.rest.tes.misc.ExternalConnectionRepo;
import se.dravavia.dm80.rest.tes.models.AlarmCodeDTO;
import se.dravavia.dm80.rest.tes.models.AlarmReasons;
import se.dravavia.dm80.rest.tes.models.DaySchedule;
import se.dravavia.dm80.rest.tes.models.PersonInfo;
import se.dravavia.dm80.rest.tes.models.ScheduleTime;
import se.dravavia.dm80.rest.tes.models.TesAlarmSequence;
import se.dravavia.dm80.rest.tes.models.TesAlarmSequenceList;
import se.dravavia.dm80.rest.tes.models.TesAlarmSequenceStep;
import se.dravavia.dm80.wlr.settings.WlrSettings;

/**
 * The database layer of DM80: one connection to the stt database, and the queries that the
 * programs share.
 */
public class DbApi implements AutoCloseable {
    /** The open connection; callers prepare their own statements on it. */
    public Connection con;

    protected final SttLogger logger = SttLogger.getLogger(DbApi.class);

    /**
     * Every program reaches the database through the one setting: the environment variables
     * DM80_DB_URL, DM80_DB_USER and DM80_DB_PASSWORD, with the defaults below.
     */
    protected void connect() throws SQLException {
        con = DriverManager.getConnection(setting("DM80_DB_URL", "jdbc:mariadb://localhost:3306/stt"),
                setting("DM80_DB_USER", "sttdbuser"), setting("DM80_DB_PASSWORD", "sttdbpass"));
    }

    private static String setting(String name, String def) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? def : value;
    }

    /** Reopens the connection when it is closed or no longer answers. */
    public void testConnection() throws SQLException {
        if (con == null || !con.isValid(5)) {
            shutdown();
            connect();
        }
    }

    public PreparedStatement testConAndPrepareStatement(String sql) throws SQLException {
        testConnection();
        return con.prepareStatement(sql);
    }

    public Statement testConAndCreateStatement() throws SQLException {
        testConnection();
        return con.createStatement();
    }

    public boolean isConnectionValid() {
        try {
            return con != null && con.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    public void executeStatement(String sql) throws SQLException {
        try (Statement stmt = testConAndCreateStatement()) {
            stmt.execute(sql);
        }
    }

    public String SystemParameter(String id) throws SQLException {
        testConnection();
        return new SystemParameterDelegate(con).SystemParameter(id);
    }

    public boolean SystemParameter(SystemParameter.Bool sysParam) {
        return new SystemParameterDelegate(con).SystemParameter(sysParam);
    }

    public int SystemParameter(SystemParameter.Int sysParam) {
        return new SystemParameterDelegate(con).SystemParameter(sysParam);
    }

    public String SystemParameter(SystemParameter.String sysParam) {
        return new SystemParameterDelegate(con).SystemParameter(sysParam);
    }

    public void shutdown() {
        try {
            if (con != null) {
                con.close();
            }
        } catch (SQLException e) {
            logger.error("Failed closing the database connection", e);
        }
    }

    @Override
    public void close() throws SQLException {
        shutdown();
    }

    public DbApi() throws SQLException {
        connect();
    }

    /** The arguments are ignored: every program takes the connection from the one setting. */
    public DbApi(String url, String user, String password) throws SQLException {
        this();
    }

    /** System state with full storage (DatabaseWatch: 2 full, 1 limited, 0 none). */
    public static final int FULL_SERVICE_STORAGE = 2;

    /** Makes the check and the insert in AlocationTimeWLR one step for all connections of this program. */
    private static final Object wlrAllocationLock = new Object();

    // ---------------------------------------------------------------- ADAM relays

    public void addToAdamWorkQueue(String ipAddress, int outputLine) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("INSERT INTO AdamWorkQueue (IPaddress, Output) VALUES (?, ?)")) {
            stmt.setString(1, ipAddress);
            stmt.setInt(2, outputLine);
            stmt.execute();
        }
    }

    // ---------------------------------------------------------------- pushed alarms (app)

    /** True when the alarm was pushed to at least one client and every one of them has rejected it. */
    public boolean alarmHasBeenRejectedByEveryone(String alarmId) {
        String sql = "SELECT COUNT(*) AS pushed, SUM(rejected = 1) AS rejected FROM RestAlarmIdPushedToGprsClientIds WHERE alarmId = ?";
        try (PreparedStatement stmt = testConAndPrepareStatement(sql)) {
            stmt.setString(1, alarmId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getInt("pushed") > 0 && rs.getInt("pushed") == rs.getInt("rejected");
            }
        } catch (SQLException e) {
            logger.error("alarmHasBeenRejectedByEveryone failed for " + alarmId, e);
            return false;
        }
    }

    /** True while the client has neither received, accepted nor rejected the pushed alarm. */
    public boolean alarmHasNotBeenAcknowledgedByPt(String alarmId, String gprsClientId) {
        String sql = "SELECT received, accepted, rejected FROM RestAlarmIdPushedToGprsClientIds WHERE alarmId = ? AND gprsClientId = ?";
        try (PreparedStatement stmt = testConAndPrepareStatement(sql)) {
            stmt.setString(1, alarmId);
            stmt.setString(2, gprsClientId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    if (rs.getBoolean("received") || rs.getBoolean("accepted") || rs.getBoolean("rejected")) {
                        return false;
                    }
                }
                return true;
            }
        } catch (SQLException e) {
            logger.error("alarmHasNotBeenAcknowledgedByPt failed for " + alarmId, e);
            return true;
        }
    }

    /** Name of the person who took the alarm (RestLog.takenBy), or null when nobody has. */
    public String alarmTakenBy(String alarmId) {
        try (PreparedStatement stmt = testConAndPrepareStatement("SELECT takenBy FROM RestLog WHERE alarmId = ? AND takenBy IS NOT NULL")) {
            stmt.setString(1, alarmId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString("takenBy") : null;
            }
        } catch (SQLException e) {
            logger.error("alarmTakenBy failed for " + alarmId, e);
            return null;
        }
    }

    public void deleteFromRestAlarmIdPushedToGprsClientIds(String alarmId) {
        try (PreparedStatement stmt = testConAndPrepareStatement("DELETE FROM RestAlarmIdPushedToGprsClientIds WHERE alarmId = ?")) {
            stmt.setString(1, alarmId);
            stmt.execute();
        } catch (SQLException e) {
            logger.error("deleteFromRestAlarmIdPushedToGprsClientIds failed for " + alarmId, e);
        }
    }

    /** User name of the accepter in AlarmAccepted, empty when nobody has accepted the alarm. */
    public Optional<String> getAlarmAccepterUsername(String alarmId) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("SELECT AcceptedBy FROM AlarmAccepted WHERE AlarmId = ? ORDER BY Time DESC")) {
            stmt.setString(1, alarmId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? Optional.ofNullable(rs.getString("AcceptedBy")) : Optional.empty();
            }
        }
    }

    /** General alarm types that are handled without a push to the app. */
    public boolean AlarmTypeNotSendToApp(int generalAlarmType) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("SELECT 1 FROM AlarmTypesNotSentToApp WHERE Type = ?")) {
            stmt.setInt(1, generalAlarmType);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Colour (and sound file) configured for an alarm priority; {"", ""} when none is set. */
    public String[] getAlarmFeatureInternal(int alarmPriority) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("SELECT Color, SoundFile FROM AlarmPriorityFeature WHERE Priority = ?")) {
            stmt.setInt(1, alarmPriority);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new String[] { nullToEmpty(rs.getString("Color")), nullToEmpty(rs.getString("SoundFile")) };
                }
            }
        }
        return new String[] { "", "" };
    }

    /** Alarm codes of a person as stored in PatientsInfo.alarmCode: comma separated. */
    public static String getAlarmCodes(PersonInfo personInfo) {
        List<String> codes = personInfo.getAlarmCodes();
        return codes == null ? "" : String.join(",", codes);
    }

    // ---------------------------------------------------------------- AlarmLog

    /** Inserts the alarm and returns its AlarmLog ID, or -1 when no row was created. */
    public long alarmLog_registerAlarm(String alarmCode, String alarmSerialNo, Date timeOfAlarm, int generalAlarmType) throws SQLException {
        String sql = "INSERT INTO AlarmLog (AlarmCode, AlarmSerialNumber, TimeOfAlarm, GeneralAlarmType) VALUES (?, ?, ?, ?)";
        testConnection();
        try (PreparedStatement stmt = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, alarmCode);
            stmt.setString(2, alarmSerialNo);
            stmt.setTimestamp(3, new Timestamp((timeOfAlarm == null ? new Date() : timeOfAlarm).getTime()));
            stmt.setInt(4, generalAlarmType);
            stmt.executeUpdate();
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : -1;
            }
        }
    }

    public void alarmLog_registerPhoneNumberDialed(long alarmLogId, String phoneNumber) throws SQLException {
        alarmLogSet(alarmLogId, "PhoneNumberDialed", phoneNumber);
    }

    public void alarmLog_registerAlarmReceiver(long alarmLogId, String actionId) throws SQLException {
        alarmLogSet(alarmLogId, "AlarmReceiver", actionId);
    }

    public void alarmLog_registerAlarmReceiverName(long alarmLogId, String name) throws SQLException {
        alarmLogSet(alarmLogId, "AlarmReceiverName", name);
    }

    public void alarmLog_registerAlarmReceiverTime(long alarmLogId, String dateTime) throws SQLException {
        alarmLogSet(alarmLogId, "AlarmReceiverTime", dateTime);
    }

    public void alarmLog_registerAlarmCareTaker(long alarmLogId, String careTaker) throws SQLException {
        alarmLogSet(alarmLogId, "CareTaker", careTaker);
    }

    public void alarmLog_registerInterconnectionInfo(long alarmLogId, String interconnectionInfo) throws SQLException {
        alarmLogSet(alarmLogId, "InterconnectionInfo", interconnectionInfo);
    }

    public void alarmLog_registerTimeplanInfo(long alarmLogId, String timeplanInfo) throws SQLException {
        alarmLogSet(alarmLogId, "TimeplanInfo", timeplanInfo);
    }

    public void alarmLog_registerSequenceID(long alarmLogId, String sequenceId) throws SQLException {
        alarmLogSet(alarmLogId, "SequenceID", sequenceId);
    }

    public void alarmLog_registerPhoneLineAllocationStatus(long alarmLogId, String status) throws SQLException {
        alarmLogSet(alarmLogId, "PhoneLineAllocationStatus", status);
    }

    public void alarmLog_registerDialStatus(long alarmLogId, String dialStatus) throws SQLException {
        alarmLogSet(alarmLogId, "DialStatus", dialStatus);
    }

    public void alarmLog_registerHangupReason(long alarmLogId, String hangupReason) throws SQLException {
        alarmLogSet(alarmLogId, "HangupReason", hangupReason);
    }

    public void alarmLog_registerDistListInfo(long alarmLogId, String distListId, String codePattern) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("UPDATE AlarmLog SET DistListID = ?, CodePattern = ? WHERE ID = ?")) {
            stmt.setString(1, distListId);
            stmt.setString(2, codePattern);
            stmt.setLong(3, alarmLogId);
            stmt.executeUpdate();
        }
    }

    /** Stores the action ids of the list, comma separated. */
    public void alarmLog_registerActionList(long alarmLogId, List<ActionGeneric> actions) throws SQLException {
        List<String> ids = new ArrayList<>();
        if (actions != null) {
            for (ActionGeneric action : actions) {
                ids.add(String.valueOf(action.getActionId()));
            }
        }
        alarmLogSet(alarmLogId, "ActionList", String.join(",", ids));
    }

    public void alarmLog_registerDistributionListDetails(long alarmLogId, GenericMessage message) throws SQLException {
        String sql = "UPDATE AlarmLog SET DistributionListName = ?, PagerText = ?, DisplayText = ?, AlarmTypeDescription = ?, AlarmPrio = ? WHERE ID = ?";
        try (PreparedStatement stmt = testConAndPrepareStatement(sql)) {
            stmt.setString(1, message.getDistributionListName());
            stmt.setString(2, message.getPagerText());
            stmt.setString(3, message.getDisplayText());
            stmt.setString(4, message.getAlarmTypeDescription());
            stmt.setInt(5, message.getAlarmPrio());
            stmt.setLong(6, alarmLogId);
            stmt.executeUpdate();
        }
    }

    public void alarmLog_registerAlarmAnsweredTime(long alarmLogId) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("UPDATE AlarmLog SET AnsweredTime = NOW() WHERE ID = ?")) {
            stmt.setLong(1, alarmLogId);
            stmt.executeUpdate();
        }
    }

    public void alarmLog_registerDisconnectTime(long alarmLogId) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("UPDATE AlarmLog SET DisconnectTime = NOW() WHERE ID = ?")) {
            stmt.setLong(1, alarmLogId);
            stmt.executeUpdate();
        }
    }

    public void alarmLog_registerGprsClientsACKedAlarm(long alarmLogId, List<String> gprsClientIds) throws SQLException {
        alarmLogSet(alarmLogId, "ActionIDs_ACKedAlarm", joinIds(gprsClientIds));
    }

    public void alarmLog_registerGprs_rejects_noAnswers(long alarmLogId, List<String> rejected, List<String> noAnswer) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("UPDATE AlarmLog SET ActionIDs_rejected = ?, ActionIDs_noAnswer = ? WHERE ID = ?")) {
            stmt.setString(1, joinIds(rejected));
            stmt.setString(2, joinIds(noAnswer));
            stmt.setLong(3, alarmLogId);
            stmt.executeUpdate();
        }
    }

    public void alarmLog_registerActionIDs_OnlineForSearch(long alarmLogId, List<String> gprsClientIds) throws SQLException {
        alarmLogSet(alarmLogId, "ActionIDs_OnlineForSearch", joinIds(gprsClientIds));
    }

    /** Same as alarmLog_registerActionIDs_OnlineForSearch, for the alarm with this serial number. */
    public void alarmLog_registerActionIDs_OnlineForSearchAlarmId(String alarmSerialNo, List<String> gprsClientIds) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("UPDATE AlarmLog SET ActionIDs_OnlineForSearch = ? WHERE AlarmSerialNumber = ?")) {
            stmt.setString(1, joinIds(gprsClientIds));
            stmt.setString(2, alarmSerialNo);
            stmt.executeUpdate();
        }
    }

    public void alarmLog_registerActionIDs_revoked(long alarmLogId, List<String> gprsClientIds) throws SQLException {
        alarmLogSet(alarmLogId, "ActionIDs_revoked", joinIds(gprsClientIds));
    }

    /**
     * Presence (general alarm type 6): stored on the latest alarm of the code when that alarm is at
     * most limitMinutes older than the presence, otherwise as a new AlarmLog row.
     */
    public void alarmLog_registerPresence(DbApi db, String alarmCode, Date time, int limitMinutes) throws SQLException {
        registerPresenceOrReady(db, alarmCode, time, limitMinutes, "PresenceTime", 6);
    }

    /** Ready (general alarm type 7), stored like alarmLog_registerPresence. */
    public void alarmLog_registerReady(DbApi db, String alarmCode, Date time, int limitMinutes) throws SQLException {
        registerPresenceOrReady(db, alarmCode, time, limitMinutes, "ReadyTime", 7);
    }

    private void registerPresenceOrReady(DbApi db, String alarmCode, Date time, int limitMinutes, String column, int generalAlarmType) throws SQLException {
        Timestamp at = new Timestamp((time == null ? new Date() : time).getTime());
        long alarmLogId = -1;
        String find = "SELECT ID FROM AlarmLog WHERE AlarmCode = ? AND TimeOfAlarm >= ? - INTERVAL ? MINUTE ORDER BY TimeOfAlarm DESC LIMIT 1";
        try (PreparedStatement stmt = db.testConAndPrepareStatement(find)) {
            stmt.setString(1, alarmCode);
            stmt.setTimestamp(2, at);
            stmt.setInt(3, limitMinutes);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    alarmLogId = rs.getLong("ID");
                }
            }
        }
        if (alarmLogId == -1) {
            String insert = "INSERT INTO AlarmLog (AlarmCode, TimeOfAlarm, GeneralAlarmType, " + column + ") VALUES (?, ?, ?, ?)";
            try (PreparedStatement stmt = db.testConAndPrepareStatement(insert)) {
                stmt.setString(1, alarmCode);
                stmt.setTimestamp(2, at);
                stmt.setInt(3, generalAlarmType);
                stmt.setTimestamp(4, at);
                stmt.execute();
            }
        } else {
            try (PreparedStatement stmt = db.testConAndPrepareStatement("UPDATE AlarmLog SET " + column + " = ? WHERE ID = ?")) {
                stmt.setTimestamp(1, at);
                stmt.setLong(2, alarmLogId);
                stmt.executeUpdate();
            }
        }
    }

    /** column is always one of the fixed AlarmLog column names above. */
    private void alarmLogSet(long alarmLogId, String column, String value) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("UPDATE AlarmLog SET " + column + " = ? WHERE ID = ?")) {
            stmt.setString(1, value);
            stmt.setLong(2, alarmLogId);
            stmt.executeUpdate();
        }
    }

    private static String joinIds(List<String> ids) {
        return ids == null ? "" : String.join(",", ids);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    // ---------------------------------------------------------------- phone lines

    /** Returns the allocated phone line id, or "" when every outgoing line is busy. */
    public String allocateOutgoingPhoneLine(String alarmCode, String alarmSerialNo, long allocationTimeout) throws SQLException {
        synchronized (PhoneLines.phoneLineAllocationSyncObject) {
            return PhoneLines.allocateOutgoingPhoneLine(this, logger, alarmCode, alarmSerialNo, allocationTimeout);
        }
    }

    public void deAllocatePhoneLine(String phoneLineId) throws SQLException {
        PhoneLines.deAllocatePhoneLine(phoneLineId, logger, this);
    }

    public void deAllocatePhoneLineAllocationsInTimeout() throws SQLException {
        PhoneLines.deAllocatePhoneLineAllocationsInTimeout(this, logger);
    }

    public void clearPhoneLineAllocations() throws SQLException {
        PhoneLines.clearPhoneLineAllocations(this);
    }

    /**
     * A free line to call the tested line from: enabled, not the tested line and not allocated by
     * an alarm; outgoing lines first. -1 when there is none.
     */
    public int findFreeChannel(int destinationPhoneLineId) throws SQLException {
        String sql = "SELECT PhoneLineID FROM PhoneLines WHERE Enabled = 1 AND PhoneLineID <> ? AND PhoneLineID NOT IN "
                + "(SELECT PhoneLineID FROM PhoneLineAllocations WHERE AlarmCode IS NOT NULL) ORDER BY IsIncoming, PhoneLineID LIMIT 1";
        try (PreparedStatement stmt = testConAndPrepareStatement(sql)) {
            stmt.setInt(1, destinationPhoneLineId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getInt("PhoneLineID") : -1;
            }
        }
    }

    /**
     * True when the stored result of the last line test equals status (1 ok, 0 failed). A line
     * that was never tested counts as ok. systemState is not used for the check.
     */
    public boolean checkPhoneLineStatus(int systemState, int phoneLineId, int status) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("SELECT TestResult FROM PhoneLines WHERE PhoneLineID = ?")) {
            stmt.setInt(1, phoneLineId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return false;
                }
                int stored = rs.getInt("TestResult");
                return (rs.wasNull() ? 1 : stored) == status;
            }
        }
    }

    // ---------------------------------------------------------------- WLR allocations

    /**
     * Takes the allocation of an alarm code and type. Returns false (blocked) when a manual block
     * or an allocation that has not yet run out exists, else stores the new allocation and
     * returns true.
     */
    public boolean AlocationTimeWLR(String alarmCode, long allocationTimeout, int alarmType, String alarmSerialNo, int protocol, String originalAlarmCode) throws SQLException {
        long now = this.getCorrectedCurrentDateTimeLong();
        synchronized (wlrAllocationLock) {
            String find = "SELECT 1 FROM wlrAlocation WHERE AlarmCode = ? AND AlarmType = ? AND protocol = ? AND (ManualBlock = 1 OR AllocationTimeout > ?)";
            try (PreparedStatement stmt = testConAndPrepareStatement(find)) {
                stmt.setString(1, alarmCode);
                stmt.setInt(2, alarmType);
                stmt.setInt(3, protocol);
                stmt.setLong(4, now);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return false;
                    }
                }
            }
            try (PreparedStatement stmt = testConAndPrepareStatement("DELETE FROM wlrAlocation WHERE AlarmCode = ? AND AlarmType = ? AND protocol = ?")) {
                stmt.setString(1, alarmCode);
                stmt.setInt(2, alarmType);
                stmt.setInt(3, protocol);
                stmt.execute();
            }
            String insert = "INSERT INTO wlrAlocation (AlarmCode, AlarmType, protocol, AllocationTimeout, AlarmSerialNumber, OriginalAlarmCode) VALUES (?, ?, ?, ?, ?, ?)";
            try (PreparedStatement stmt = testConAndPrepareStatement(insert)) {
                stmt.setString(1, alarmCode);
                stmt.setInt(2, alarmType);
                stmt.setInt(3, protocol);
                stmt.setLong(4, allocationTimeout);
                stmt.setString(5, alarmSerialNo);
                stmt.setString(6, originalAlarmCode);
                stmt.execute();
            }
            return true;
        }
    }

    /** Removes the run-out allocations; manual blocks stay. */
    public void deAllocateWLRAllocationsInTimeout() throws SQLException {
        long now = this.getCorrectedCurrentDateTimeLong();
        try (PreparedStatement stmt = testConAndPrepareStatement("DELETE FROM wlrAlocation WHERE ManualBlock = 0 AND AllocationTimeout <= ?")) {
            stmt.setLong(1, now);
            stmt.execute();
        }
    }

    public boolean checkExternalConnection() throws SQLException {
        testConnection();
        return new ExternalConnectionRepo(con).checkExternalConnection();
    }

    // ---------------------------------------------------------------- PT / SIP allocations

    public void clearPTallocations(String alarmCode) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("DELETE FROM PTAllocations WHERE AlarmCode = ?")) {
            stmt.setString(1, alarmCode);
            stmt.execute();
        }
    }

    public void deAllocatePt(String actionId, String alarmCode, String alarmNr) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("DELETE FROM PTAllocations WHERE ActionID = ? AND AlarmCode = ? AND AlarmNr = ?")) {
            stmt.setString(1, actionId);
            stmt.setString(2, alarmCode);
            stmt.setString(3, alarmNr);
            stmt.execute();
        }
    }

    public void deAllocatePTAllocationsInTimeout() throws SQLException {
        long now = this.getCorrectedCurrentDateTimeLong();
        try (PreparedStatement stmt = testConAndPrepareStatement("DELETE FROM PTAllocations WHERE AllocationTimeout <= ?")) {
            stmt.setLong(1, now);
            stmt.execute();
        }
    }

    /** Frees the SIP account of the user name. */
    public void deallocateSIP(String userName) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("UPDATE SipAccounts SET ChannelName = NULL, AllocationTimeout = NULL WHERE UserName = ?")) {
            stmt.setString(1, userName);
            stmt.executeUpdate();
        }
    }

    public void deAllocateSIPLineInTimeout() throws SQLException {
        long now = this.getCorrectedCurrentDateTimeLong();
        try (PreparedStatement stmt = testConAndPrepareStatement("UPDATE SipAccounts SET ChannelName = NULL, AllocationTimeout = NULL WHERE AllocationTimeout <= ?")) {
            stmt.setLong(1, now);
            stmt.executeUpdate();
        }
    }

    public void deleteCallbackRetries(String alarmCode) {
        try (PreparedStatement stmt = testConAndPrepareStatement("DELETE FROM CallbackRetries WHERE AlarmCode = ?")) {
            stmt.setString(1, alarmCode);
            stmt.execute();
        } catch (SQLException e) {
            logger.error("deleteCallbackRetries failed for " + alarmCode, e);
        }
    }

    // ---------------------------------------------------------------- start-up clearing

    public void clearLoggedOnIpClients() throws SQLException {
        executeStatement("DELETE FROM LoggedOnIpClients");
    }

    public void clearChannelUsage() throws SQLException {
        executeStatement("DELETE FROM ChannelUsage");
    }

    /** Empties every persistent message queue. */
    public void clearMsgQueue() throws SQLException {
        executeStatement("DELETE FROM MsgQueue");
    }

    public void clearQueue(String queueName) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("DELETE FROM MsgQueue WHERE QueueName = ?")) {
            stmt.setString(1, queueName);
            stmt.execute();
        }
    }

    public void clearExclusiveQueue() throws SQLException {
        executeStatement("DELETE FROM IpQueue_ExclusivePrio");
    }

    public void clearGprsQueue() throws SQLException {
        executeStatement("DELETE FROM GprsQueue");
    }

    public void clearWatchDogTable() throws SQLException {
        executeStatement("DELETE FROM ClientWatchdog");
    }

    public void deleteClientFromWatchDogTable(String clientName) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("DELETE FROM ClientWatchdog WHERE ClientName = ?")) {
            stmt.setString(1, clientName);
            stmt.execute();
        }
    }

    // ---------------------------------------------------------------- history pruning (DatabaseWatch)

    public void clearHistoryOfLineUsage(long maxAgeSeconds) throws SQLException {
        deleteOlderThan("DELETE FROM LineUsage WHERE Created < NOW() - INTERVAL ? SECOND", maxAgeSeconds);
    }

    public void clearHistoryOfAlarmLog(long maxAgeHours) throws SQLException {
        deleteOlderThan("DELETE FROM AlarmLog WHERE TimeOfAlarm < NOW() - INTERVAL ? HOUR", maxAgeHours);
    }

    public void clearHistoryOfIpacsInfo(long maxAgeHours) throws SQLException {
        deleteOlderThan("DELETE FROM IpacsInfo WHERE Created < NOW() - INTERVAL ? HOUR", maxAgeHours);
    }

    public void deletePositionHistory(int maxAgeHours) throws SQLException {
        deleteOlderThan("DELETE FROM PositionHistory WHERE Created < NOW() - INTERVAL ? HOUR", maxAgeHours);
    }

    private void deleteOlderThan(String sql, long age) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement(sql)) {
            stmt.setLong(1, age);
            stmt.execute();
        }
    }

    /** Size of data and indexes of the current database as a fraction of maxDbSizeBytes. */
    public float fetchMySqlFillLevel(int maxDbSizeBytes) throws SQLException {
        String sql = "SELECT COALESCE(SUM(DATA_LENGTH + INDEX_LENGTH), 0) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE()";
        try (PreparedStatement stmt = testConAndPrepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            long used = rs.next() ? rs.getLong(1) : 0;
            return (float) used / maxDbSizeBytes;
        }
    }

    /** Logs the connection use of the database server and warns above 80 % of max_connections. */
    public void checkVariables() throws SQLException {
        int max = 0;
        int connected = 0;
        try (PreparedStatement stmt = testConAndPrepareStatement("SELECT @@max_connections"); ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                max = rs.getInt(1);
            }
        }
        try (PreparedStatement stmt = testConAndPrepareStatement("SHOW GLOBAL STATUS LIKE 'Threads_connected'"); ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                connected = rs.getInt(2);
            }
        }
        logger.debug("Database connections: " + connected + " of max " + max);
        if (max > 0 && connected * 100 > max * 80) {
            logger.warn("Database connections near the limit: " + connected + " of max " + max);
        }
    }

    // ---------------------------------------------------------------- presence

    /** Removes presences older than timeoutSeconds. */
    public void deleteOldPrecense(int timeoutSeconds) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("DELETE FROM Presence WHERE NOW() > TIMESTAMPADD(SECOND, ?, PresenceTime)")) {
            stmt.setInt(1, timeoutSeconds);
            stmt.execute();
        }
    }

    /** Same as deleteOldPrecense(int), against the given (corrected) current time "yyyy-MM-dd HH:mm:ss". */
    public void deleteOldPrecense(int timeoutSeconds, String currentDateTime) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("DELETE FROM Presence WHERE ? > TIMESTAMPADD(SECOND, ?, PresenceTime)")) {
            stmt.setString(1, currentDateTime);
            stmt.setInt(2, timeoutSeconds);
            stmt.execute();
        }
    }

    public void deletePresence(String personnelId, String patientId) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("DELETE FROM Presence WHERE PersonnelId = ? AND PatientId = ?")) {
            stmt.setString(1, personnelId);
            stmt.setString(2, patientId);
            stmt.execute();
        }
    }

    public void deletePresenceUsingAlarmNr(String personnelId, String alarmNr) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("DELETE FROM Presence WHERE PersonnelId = ? AND AlarmNr = ?")) {
            stmt.setString(1, personnelId);
            stmt.setString(2, alarmNr);
            stmt.execute();
        }
    }

    // ---------------------------------------------------------------- IP / GPRS clients

    /** The IP channel asks that all its future messages are discarded. */
    public void enableMessageDiscarding(int channelNumber, int authorityLevel) throws SQLException {
        String sql = "INSERT INTO IpChannels (ChannelNumber, AuthorityLevel, DiscardMessages) VALUES (?, ?, 1) "
                + "ON DUPLICATE KEY UPDATE AuthorityLevel = VALUES(AuthorityLevel), DiscardMessages = 1";
        try (PreparedStatement stmt = testConAndPrepareStatement(sql)) {
            stmt.setInt(1, channelNumber);
            stmt.setInt(2, authorityLevel);
            stmt.execute();
        }
    }

    /** Clears the request to fetch the authentication list from TES once it has been acted on. */
    public void disableGetAuthenticationFromTES() throws SQLException {
        executeStatement("UPDATE TesAuthenticationRequest SET Requested = 0");
    }

    /** The ActionID of the action with this mobile number, "" when the number is unknown. */
    public String checkForMobileNumber(String meNumber) throws SQLException {
        try (PreparedStatement stmt = testConAndPrepareStatement("SELECT ActionID FROM Actions WHERE MobilePhoneNumber = ?")) {
            stmt.setString(1, meNumber);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? nullToEmpty(rs.getString("ActionID")) : "";
            }
        }
    }

    /** The action types that the web configuration has actions for. */
    public List<Integer> getActionTypesUsedInWebconfiguration() throws SQLException {
        List<Integer> types = new ArrayList<>();
        try (PreparedStatement stmt = testConAndPrepareStatement("SELECT DISTINCT ActionTypeID FROM Actions WHERE ActionTypeID IS NOT NULL");
                ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                types.add(rs.getInt("ActionTypeID"));
            }
        }
        return types;
    }

    /** Readable form of protocol data for the debug log: control characters as <hex>. */
    public String debugFormatData(String data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : data.toCharArray()) {
            if (c < 0x20 || c == 0x7f) {
                sb.append(String.format("<%02X>", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- COBS

    /** Phone number (or group number) of the COBS pmid; "" when unknown. */
    public String findCobsNumberFromPmid(String pmid, boolean groupNumber) throws SQLException {
        String sql = groupNumber ? "SELECT GroupNumber FROM CobsNumbers WHERE Pmid = ?" : "SELECT PhoneNumber FROM CobsNumbers WHERE Pmid = ?";
        try (PreparedStatement stmt = testConAndPrepareStatement(sql)) {
            stmt.setString(1, pmid);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? nullToEmpty(rs.getString(1)) : "";
            }
        }
    }

    /** Pmid of the COBS phone number (or group number); "" when unknown. */
    public String findPmidFromCobsTelephoneNumber(String phoneNumber, boolean groupNumber) throws SQLException {
        String sql = groupNumber ? "SELECT Pmid FROM CobsNumbers WHERE GroupNumber = ?" : "SELECT Pmid FROM CobsNumbers WHERE PhoneNumber = ?";
        try (PreparedStatement stmt = testConAndPrepareStatement(sql)) {
            stmt.setString(1, phoneNumber);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? nullToEmpty(rs.getString("Pmid")) : "";
            }
        }
    }

    // ---------------------------------------------------------------- software version query

    /**
     * The level to use for asking the unit for its software version: STORE_SOFTWARE_LEVEL 1 asks
     * only after alarms transferred without speech, 2 and higher after every alarm; 0 means do not ask.
     */
    public int checkStoreSoftwareLevel(boolean voiceMode, int storeSoftwareLevel) {
        if (storeSoftwareLevel == 1 && voiceMode) {
            return 0;
        }
        return Math.max(storeSoftwareLevel, 0);
    }

    /** SIP account credentials, see getSIPinfo. */
    public static class SipInfo {
        public String UserName;
        public String Password;

        public SipInfo(String userName, String password) {
            UserName = userName;
            Password = password;
        }
    }

    // ---------------------------------------------------------------- small query helpers

    private PreparedStatement prepareWith(String sql, Object... params) throws SQLException {
        PreparedStatement stmt = testConAndPrepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }

    /** First column of the first row, or null when there is no row. */
    private String selectString(String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = prepareWith(sql, params); ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** First column of the first row as a flag; false when there is no row. */
    private boolean selectFlag(String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = prepareWith(sql, params); ResultSet rs = stmt.executeQuery()) {
            return rs.next() && rs.getBoolean(1);
        }
    }

    /** First column of every row. */
    private List<String> selectStrings(String sql, Object... params) throws SQLException {
        List<String> list = new ArrayList<>();
        try (PreparedStatement stmt = prepareWith(sql, params); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        }
        return list;
    }

    /** Same as selectStrings, but an SQLException is logged and gives an empty list. */
    private List<String> selectStringsOrEmpty(String sql, Object... params) {
        try {
            return selectStrings(sql, params);
        } catch (SQLException e) {
            logger.error("Query failed: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /** Same as selectString, but an SQLException is logged and gives null. */
    private String selectStringOrNull(String sql, Object... params) {
        try {
            return selectString(sql, params);
        } catch (SQLException e) {
            logger.error("Query failed: " + e.getMessage());
            return null;
        }
    }

    private int updateRows(String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = prepareWith(sql, params)) {
            return stmt.executeUpdate();
        }
    }

    private boolean hasAnyRow(String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = prepareWith(sql, params);
             ResultSet rs = stmt.executeQuery()) {
            return rs.next();
        }
    }

    /** Runs the insert and returns the generated id, or -1 when none was generated. */
    private long runInsert(String sql, Object... params) throws SQLException {
        testConnection();
        try (PreparedStatement stmt = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            stmt.executeUpdate();
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : -1;
            }
        }
    }

    /** All rows as column label to string value maps, in result order. */
    private List<Map<String, String>> rowMaps(String sql, Object... params) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (PreparedStatement stmt = prepareWith(sql, params);
             ResultSet rs = stmt.executeQuery()) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 1; i <= columns; i++) {
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- time

    /**
     * Seconds to add to the local clock to get TES time, as stored by updateCurrentTime. A missing
     * row or a database failure gives 0, so the local clock is used.
     */
    private long getTesTimeDiffSeconds() {
        String diff = selectStringOrNull("SELECT TesDiffSeconds FROM TimeCorrection WHERE Id = 1");
        try {
            return diff == null ? 0 : Long.parseLong(diff);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Date getCorrectedCurrentDate() {
        return new Date(System.currentTimeMillis() + getTesTimeDiffSeconds() * 1000);
    }

    /** The corrected time as "yyyyMMddHHmmss", the DateTime format of the TES messages. */
    public String getCorrectedCurrentDateTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(getCorrectedCurrentDate());
    }

    /** The corrected time as "yyyy-MM-dd HH:mm:ss", for comparisons in SQL. */
    public String getCorrectedCurrentDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getCorrectedCurrentDate());
    }

    /** The corrected time in seconds since the epoch. */
    public long getCorrectedCurrentDateTimeLong() {
        return getCorrectedCurrentDate().getTime() / 1000;
    }

    public Date getCorrectedCurrentDateTimeTESDate() {
        return getCorrectedCurrentDate();
    }

    /** The uncorrected local time as "yyyyMMddHHmmss". */
    public String getCurrentDateTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    // ---------------------------------------------------------------- ids

    /** A new unique alarm serial number (a UUID, as RestLog.alarmId expects). */
    public String getNewAlarmNr() {
        return UUID.randomUUID().toString();
    }

    /** A new numeric message id, taken from the MessageIdCounter auto increment. */
    public String getNewMessageId() throws SQLException {
        testConnection();
        try (PreparedStatement stmt = con.prepareStatement("INSERT INTO MessageIdCounter () VALUES ()",
                PreparedStatement.RETURN_GENERATED_KEYS)) {
            stmt.executeUpdate();
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (!rs.next()) {
                    throw new SQLException("No message id generated");
                }
                long id = rs.getLong(1);
                try (PreparedStatement delete = con.prepareStatement("DELETE FROM MessageIdCounter WHERE Id < ?")) {
                    delete.setLong(1, id);
                    delete.executeUpdate();
                }
                return String.valueOf(id);
            }
        }
    }

    /** Dm80UUID of this installation, or null when none is stored yet. */
    public String getDM80ClinetId() {
        String id = selectStringOrNull("SELECT Dm80UUID FROM DM80Client");
        return id == null || id.isEmpty() ? null : id;
    }

    // ---------------------------------------------------------------- system status

    public boolean getSystemPaused() throws SQLException {
        return selectFlag("SELECT SystemPaused FROM SystemStatus WHERE Id = 1");
    }

    /** 2 full, 1 limited, 0 no storage; 0 when no state is stored. */
    public int getSystemState() throws SQLException {
        String state = selectString("SELECT SystemState FROM SystemStatus WHERE Id = 1");
        return state == null ? 0 : Integer.parseInt(state);
    }

    public boolean getRestartFlag() throws SQLException {
        return selectFlag("SELECT RestartFlag FROM SystemStatus WHERE Id = 1");
    }

    /** True when the authentication list is to be fetched from TES again. */
    public boolean getAuthenticationFromTes() throws SQLException {
        return selectFlag("SELECT Requested FROM TesAuthenticationRequest WHERE ID = 1");
    }

    public String getServiceEmail() throws SQLException {
        String mail = selectString("SELECT ServiceEmail FROM Dm80Info LIMIT 1");
        return mail == null ? "" : mail;
    }

    public String getSystemFromEmail() throws SQLException {
        String mail = selectString("SELECT SystemFromEmail FROM Dm80Info LIMIT 1");
        return mail == null ? "" : mail;
    }

    /** Row count of one of the queue tables. */
    public int getSizeOfTable(String tableName) throws SQLException {
        if (!tableName.matches("[A-Za-z0-9_]+")) {
            throw new SQLException("Illegal table name: " + tableName);
        }
        String count = selectString("SELECT COUNT(*) FROM `" + tableName + "`");
        return count == null ? 0 : Integer.parseInt(count);
    }

    /** Every client in the watchdog table; a client is alive when it reported within the threshold. */
    public List<Client> getStatusFromClientWatchdog(int thresholdSeconds) throws SQLException {
        List<Client> clients = new ArrayList<>();
        String sql = "SELECT ClientName, IpAddress, LastReport, LastFailure, "
                + "LastReport >= NOW() - INTERVAL ? SECOND AS Alive FROM ClientWatchdog";
        try (PreparedStatement stmt = prepareWith(sql, thresholdSeconds); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                clients.add(new Client(rs.getString("ClientName"), rs.getTimestamp("LastReport"),
                        rs.getString("IpAddress"), rs.getString("LastFailure"), rs.getBoolean("Alive")));
            }
        }
        return clients;
    }

    // ---------------------------------------------------------------- phone lines

    public String[] getPhoneLineIDsToErrorCheck() throws SQLException {
        return selectStrings("SELECT PhoneLineID FROM PhoneLines WHERE Enabled = 1 AND ErrorCheck = 1 ORDER BY PhoneLineID")
                .toArray(new String[0]);
    }

    /** {channel name, phone number} of the line; empty strings when the line is unknown. */
    public String[] getSettingsForPhoneLineID(int phoneLineID) throws SQLException {
        try (PreparedStatement stmt = prepareWith("SELECT ChannelName, PhoneNumber FROM PhoneLines WHERE PhoneLineID = ?", phoneLineID);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                return new String[]{rs.getString("ChannelName"), rs.getString("PhoneNumber")};
            }
        }
        return new String[]{"", ""};
    }

    /** The line's name, or its id when it has none. */
    public String getPhoneLineName(String phoneLineID) throws SQLException {
        String name = selectString("SELECT Name FROM PhoneLines WHERE PhoneLineID = ?", phoneLineID);
        return name == null || name.isEmpty() ? phoneLineID : name;
    }

    /**
     * The channel to dial out on for a line: its channel name without the "-N" call suffix, so
     * "DAHDI/1-1" gives "DAHDI/1". "" when the line is unknown.
     */
    public String getAsteriskChannelName(String phoneLineID) throws SQLException {
        String name = selectString("SELECT ChannelName FROM PhoneLines WHERE PhoneLineID = ?", phoneLineID);
        return name == null ? "" : name.replaceFirst("-\\d+$", "");
    }

    /** The line id of an Asterisk channel such as "DAHDI/1-1", or -1 when the name is unknown. */
    public int getChannelIdFromChannelName(String channelName) throws SQLException {
        if (channelName == null) {
            return -1;
        }
        String base = channelName.replaceFirst("-\\d+$", "");
        String id = selectString("SELECT PhoneLineID FROM PhoneLines WHERE ChannelName = ? OR ChannelName = ? "
                + "OR SUBSTRING_INDEX(ChannelName, '-', 1) = ? ORDER BY ChannelName = ? DESC LIMIT 1",
                channelName, base, base, channelName);
        return id == null ? -1 : Integer.parseInt(id);
    }

    /** The Asterisk channel of an internal phone number, used in COBS dial strings. "" when unknown. */
    public String getInternalPhoneNumberTechChannel(String phoneNumber) throws SQLException {
        String channel = selectString("SELECT TechChannel FROM InternalPhoneNumbers WHERE PhoneNumber = ?", phoneNumber);
        return channel == null ? "" : channel;
    }

    // ---------------------------------------------------------------- alarm types

    /**
     * Keys AlarmPriority, DisplayText, PagerText, SoundFile and VoiceMode ("true"/"false"); null when
     * the type is unknown.
     */
    public Map<String, String> getAlarmtypeDetails(int generalAlarmType) throws SQLException {
        String sql = "SELECT AlarmPriority, DisplayText, PagerText, SoundFile, VoiceMode FROM AlarmTypes WHERE AlarmTypeID = ?";
        try (PreparedStatement stmt = prepareWith(sql, generalAlarmType); ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            Map<String, String> details = new HashMap<>();
            for (String column : new String[]{"AlarmPriority", "DisplayText", "PagerText", "SoundFile"}) {
                details.put(column, rs.getString(column));
            }
            details.put("VoiceMode", String.valueOf(rs.getBoolean("VoiceMode")));
            return details;
        }
    }

    /** Name in the language and voice mode of a general alarm type; never null, voice mode false when unknown. */
    public AlarmTypeInfo getAlarmTypeInfo(int protocolId, int generalAlarmType, int languageId) throws SQLException {
        String name = getAlarmTypeName(generalAlarmType, languageId);
        boolean voiceMode = selectFlag("SELECT VoiceMode FROM AlarmTypes WHERE AlarmTypeID = ?", generalAlarmType);
        return new AlarmTypeInfo(name == null ? "" : name, voiceMode);
    }

    /** The alarm type's name in the language, or null when there is none. */
    public String getAlarmTypeName(int alarmType, int languageId) {
        return selectStringOrNull("SELECT Name FROM AlarmTypeNames WHERE AlarmTypeID = ? AND LanguageID = ?",
                alarmType, languageId);
    }

    public int getGeneralAlarmTypeID(int protocolID, int alarmTypeInProtocol) throws SQLException, SttException {
        String id = selectString("SELECT AlarmTypeID FROM AlarmType2Protocol WHERE ProtocolID = ? AND AlarmTypeInProtocol = ?",
                protocolID, String.valueOf(alarmTypeInProtocol));
        if (id == null) {
            throw new SttException("No general alarm type for protocol " + protocolID + " type " + alarmTypeInProtocol);
        }
        return Integer.parseInt(id);
    }

    /** The protocol's own alarm type text for a general alarm type. */
    public String getProtocolAlarmType(int protocolID, int generalAlarmType) throws SttException, SQLException {
        String type = selectString("SELECT AlarmTypeInProtocol FROM AlarmType2Protocol WHERE ProtocolID = ? AND AlarmTypeID = ? "
                + "ORDER BY AlarmType2ProtocolID LIMIT 1", protocolID, generalAlarmType);
        if (type == null) {
            throw new SttException("No alarm type in protocol " + protocolID + " for general type " + generalAlarmType);
        }
        return type;
    }

    public int getRssiAlarmTypeID(int deviceType, int reason) throws SQLException, SttException {
        String id = selectString("SELECT AlarmTypeID FROM AlarmType2ProtocolRssi WHERE DeviceType = ? AND Reason = ?",
                deviceType, reason);
        if (id == null) {
            throw new SttException("No general alarm type for RSSI device type " + deviceType + " reason " + reason);
        }
        return Integer.parseInt(id);
    }

    public int getScaipAlarmTypeID(int deviceType, int statusCode) throws SQLException, SttException {
        String id = selectString("SELECT AlarmTypeID FROM AlarmType2ProtocolScaip WHERE DeviceType = ? AND StatusCode = ?",
                deviceType, statusCode);
        if (id == null) {
            throw new SttException("No general alarm type for SCAIP device type " + deviceType + " status " + statusCode);
        }
        return Integer.parseInt(id);
    }

    /** The WLR position's name, or null when it has none. */
    public String getWlrPosName(int pos) throws SQLException {
        return selectString("SELECT Name FROM WlrPositions WHERE Pos = ?", pos);
    }

    /** Protocol ids of the analog protocols, in the order they are tried. */
    public List<String> getProtocolPriority() throws SQLException {
        return selectStrings("SELECT ProtocolId FROM Protocols WHERE Priority > 0 ORDER BY Priority");
    }

    /** Rows with the keys ProtocolId and ProtocolName, in the order they are tried. */
    public List<Map<String, String>> getProtocolPriority2() throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (PreparedStatement stmt = prepareWith("SELECT ProtocolId, ProtocolName FROM Protocols WHERE Priority > 0 ORDER BY Priority");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                Map<String, String> row = new HashMap<>();
                row.put("ProtocolId", rs.getString("ProtocolId"));
                row.put("ProtocolName", rs.getString("ProtocolName"));
                rows.add(row);
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- GPRS clients (phones)

    /** The logged-on client of a pocket-trigger action, or null when it is not online. */
    public String getGprsClientId(String actionId) {
        return selectStringOrNull("SELECT ID FROM GprsClients WHERE ActionID = ? AND LoggedOn = 1", actionId);
    }

    public String getGprsClientIdByUserName(String userName) {
        return selectStringOrNull("SELECT ID FROM GprsClients WHERE UserName = ?", userName);
    }

    public String getGprsClientIdFromPersonnelId(String personnelId) {
        return selectStringOrNull("SELECT ID FROM GprsClients WHERE PersonnelId = ?", personnelId);
    }

    /** The client of the latest presence registered on the alarm code. */
    public Optional<String> getGprsClientIdForPresence(String alarmCode) throws SQLException {
        return Optional.ofNullable(selectString("SELECT GprsClientId FROM Presence WHERE AlarmCode = ? "
                + "OR FIND_IN_SET(?, AlarmCodes) > 0 ORDER BY PresenceTime DESC LIMIT 1", alarmCode, alarmCode));
    }

    /** Logged-on clients of a department. */
    public List<String> getGprsClientIds(String departmentGUID) {
        return selectStringsOrEmpty("SELECT ID FROM GprsClients WHERE Department = ? AND LoggedOn = 1", departmentGUID);
    }

    public List<String> getGprsClientIdsForDepartment(String department) {
        return getGprsClientIds(department);
    }

    /** Logged-on clients of several departments, given as a quoted list such as 'g1','g2'. */
    public List<String> getGprsClientIdsForSeveralDepartments(String departmentGuids) {
        List<String> guids = new ArrayList<>();
        for (String quoted : departmentGuids.split(",")) {
            String guid = quoted.trim();
            if (guid.length() >= 2 && guid.startsWith("'") && guid.endsWith("'")) {
                guid = guid.substring(1, guid.length() - 1).replace("''", "'");
            }
            if (!guid.isEmpty()) {
                guids.add(guid);
            }
        }
        if (guids.isEmpty()) {
            return new ArrayList<>();
        }
        String placeholders = String.join(",", java.util.Collections.nCopies(guids.size(), "?"));
        return selectStringsOrEmpty("SELECT ID FROM GprsClients WHERE LoggedOn = 1 AND Department IN (" + placeholders + ")",
                guids.toArray());
    }

    public List<String> getGprsClientIdsFromPhoneNumber(String phoneNumber) {
        return selectStringsOrEmpty("SELECT ID FROM GprsClients WHERE PhoneNumber = ? AND LoggedOn = 1", phoneNumber);
    }

    public List<String> getLoggedOnGprsClientIds() {
        return selectStringsOrEmpty("SELECT ID FROM GprsClients WHERE LoggedOn = 1");
    }

    public String getPhoneNumberByGprsClientId(String gprsClientId) {
        return selectStringOrNull("SELECT PhoneNumber FROM GprsClients WHERE ID = ?", gprsClientId);
    }

    /** The department of a personnel id, or null. */
    public String getDepartmentFromPersonnelId(String personnelId) {
        return selectStringOrNull("SELECT Department FROM GprsClients WHERE PersonnelId = ?", personnelId);
    }

    public Optional<String> getUserCurrentDepartment(String userName) throws SQLException {
        return Optional.ofNullable(selectString("SELECT Department FROM GprsClients WHERE UserName = ?", userName));
    }

    /** The department's clients that were sent the alarm; the list may be changed by the caller. */
    public List<String> getRevokeGprsClientIds(String department, String alarmId) throws SQLException {
        return selectStrings("SELECT DISTINCT g.ID FROM GprsClients g JOIN RestAlarmIdPushedToGprsClientIds p "
                + "ON p.gprsClientId = g.ID WHERE g.Department = ? AND p.alarmId = ?", department, alarmId);
    }

    /** The client that accepted the alarm, or null when nobody has. */
    public String getClientAlarmHasBeenAccepted(String alarmId) {
        return selectStringOrNull("SELECT gprsClientId FROM RestAlarmIdPushedToGprsClientIds WHERE alarmId = ? AND accepted = 1 "
                + "ORDER BY id LIMIT 1", alarmId);
    }

    /** The ActionID of the pocket trigger with this operator number, "" when unknown. */
    public String getPTid(String operatorNo) throws SQLException {
        String id = selectString("SELECT ActionID FROM Actions WHERE ActionTypeID = 11 AND TriggerTelephoneNumber = ?", operatorNo);
        return id == null ? "" : id;
    }

    /** The alarm number of the latest presence of the personnel at the patient, or null. */
    public String getAlarmNrFromPresence(String personnelId, String patientId) throws SQLException {
        return selectString("SELECT AlarmNr FROM Presence WHERE PersonnelId = ? AND PatientId = ? "
                + "ORDER BY PresenceTime DESC LIMIT 1", personnelId, patientId);
    }

    /**
     * Logged-on colleagues of the team (department), with their presence when it started less than
     * diffSecs ago (its state, else 0).
     */
    public List<PresenceData> getColleaguesInfo(String teamId, int diffSecs) throws SQLException {
        String sql = "SELECT g.PersonnelId, g.PersonnelName, g.PhoneNumber, p.PresenceTime, p.Presence, p.State FROM GprsClients g "
                + "LEFT JOIN Presence p ON p.GprsClientId = g.ID AND p.PresenceTime >= NOW() - INTERVAL ? SECOND "
                + "WHERE g.Department = ? AND g.LoggedOn = 1 ORDER BY g.PersonnelName";
        List<PresenceData> list = new ArrayList<>();
        try (PreparedStatement stmt = prepareWith(sql, diffSecs, teamId); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String name = rs.getString("PersonnelName") == null ? "" : rs.getString("PersonnelName").trim();
                int space = name.indexOf(' ');
                PresenceData.Builder builder = new PresenceData.Builder();
                builder.setPersonnelId(rs.getString("PersonnelId"));
                builder.setFirstName(space < 0 ? name : name.substring(0, space));
                builder.setLastName(space < 0 ? "" : name.substring(space + 1));
                builder.setPhoneNumber(rs.getString("PhoneNumber"));
                boolean present = rs.getString("Presence") != null;
                builder.setPresence(present ? rs.getString("Presence") : "");
                builder.setPresenceTime(present ? rs.getString("PresenceTime") : "");
                builder.setPresenceState(present ? rs.getInt("State") : 0);
                list.add(builder.build());
            }
        }
        return list;
    }

    /**
     * Alarms of the last hours that were searched on this phone, newest first. The search list
     * holds client ids, so the phone is matched by its action id or by its client's id.
     */
    public List<AlarmLogData> getAlarmLog(int hours, String actionId) throws SQLException {
        String sql = "SELECT * FROM AlarmLog WHERE TimeOfAlarm >= NOW() - INTERVAL ? HOUR "
                + "AND (FIND_IN_SET(?, ActionIDs_OnlineForSearch) > 0 "
                + "OR FIND_IN_SET((SELECT ID FROM GprsClients WHERE ActionID = ? LIMIT 1), ActionIDs_OnlineForSearch) > 0) "
                + "ORDER BY TimeOfAlarm DESC";
        List<AlarmLogData> list = new ArrayList<>();
        try (PreparedStatement stmt = prepareWith(sql, hours, actionId, actionId); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                list.add(new AlarmLogData(rs.getInt("GeneralAlarmType"), rs.getString("AlarmSerialNumber"),
                        rs.getString("AlarmCode"), rs.getString("CareTaker"), rs.getString("TimeOfAlarm"),
                        rs.getString("AnsweredTime"), rs.getString("AlarmReceiverName"),
                        rs.getString("ActionIDs_OnlineForSearch"), rs.getString("ActionIDs_revoked")));
            }
        }
        return list;
    }

    /** App features switched off; they are sent to the phones. */
    public List<String> getDisabledAppFeatures() {
        return selectStringsOrEmpty("SELECT Feature FROM AppFeatures WHERE Enabled = 0");
    }

    public List<String> getEnabledAppFeatures() throws SQLException {
        return selectStrings("SELECT Feature FROM AppFeatures WHERE Enabled = 1");
    }

    // ---------------------------------------------------------------- IP channels, TES proxy

    public List<String> getOnlineIPChannels() throws SQLException {
        return selectStrings("SELECT ChannelNumber FROM LoggedOnIpClients ORDER BY ChannelNumber");
    }

    public List<Integer> getIpChannelsWithDiscardingEnabled() throws SQLException {
        List<Integer> channels = new ArrayList<>();
        for (String channel : selectStrings("SELECT ChannelNumber FROM IpChannels WHERE DiscardMessages = 1")) {
            channels.add(Integer.parseInt(channel));
        }
        return channels;
    }

    /** How a proxy query result is applied ("update" or a full reload); "" when not set. */
    public String getRefreshTypeOfProxyQuery(String queryName) throws SQLException {
        String type = selectString("SELECT RefreshType FROM ProxyQuery WHERE QueryName = ?", queryName);
        return type == null ? "" : type;
    }

    /** The alarm reasons as a TESList XML fragment. */
    public String getReasonList() throws SQLException {
        StringBuilder sb = new StringBuilder("<TESList><ALARM_REASON>");
        try (PreparedStatement stmt = prepareWith("SELECT ReasonID, ReasonText, ReasonType FROM ALARM_REASON ORDER BY ReasonID");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                sb.append("<Reason>");
                for (String column : new String[]{"ReasonID", "ReasonText", "ReasonType"}) {
                    String value = rs.getString(column) == null ? "" : rs.getString(column);
                    sb.append('<').append(column).append('>').append(escapeXml(value)).append("</").append(column).append('>');
                }
                sb.append("</Reason>");
            }
        }
        return sb.append("</ALARM_REASON></TESList>").toString();
    }

    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    // ---------------------------------------------------------------- ADAM, WLR, IPACS, SMP, SIP

    /** True when the output is already in the ADAM work queue. */
    public boolean getOutputLine(String ipAddress, int outputLine) throws SQLException {
        return selectString("SELECT Id FROM AdamWorkQueue WHERE IPaddress = ? AND Output = ? LIMIT 1", ipAddress, outputLine) != null;
    }

    public List<Integer> getOutputLines(String ipAddress) throws SQLException {
        List<Integer> lines = new ArrayList<>();
        for (String line : selectStrings("SELECT DISTINCT Output FROM AdamWorkQueue WHERE IPaddress = ?", ipAddress)) {
            lines.add(Integer.parseInt(line));
        }
        return lines;
    }

    /** The code's own WLR allocation time in seconds, 0 when the default applies. */
    public int getUnicWlrAllocations(String alarmCode) throws SQLException {
        String seconds = selectString("SELECT AllocationTime FROM wlrUnicAlocation WHERE AlarmCode = ?", alarmCode);
        return seconds == null ? 0 : Integer.parseInt(seconds);
    }

    /** The default WLR lock time in seconds (setting WLR_DEFAULT_LOCKTIME_FOR_TX). */
    public long getWLRAllocationTime() {
        return WlrSettings.getInstance().get(WlrSettings.WlrInt.DefaultLockTimeTx);
    }

    /** Callbacks already made for the alarm code; 0 when there is no row. */
    public int getCallbackRetries(String alarmCode) {
        String retries = selectStringOrNull("SELECT Retries FROM CallbackRetries WHERE AlarmCode = ?", alarmCode);
        return retries == null ? 0 : Integer.parseInt(retries);
    }

    /** 0 none, 1 measure, 2 reset. */
    public int getSMPAudDirectiveSuperCapTestMode(String serialNo) {
        String mode = selectStringOrNull("SELECT SuperCapTestMode FROM SmpAudDirective WHERE SerialNo = ?", serialNo);
        return mode == null ? 0 : Integer.parseInt(mode);
    }

    /** The address the unit is to be redirected to, or null when none is set. */
    public String getSMPAudDirectiveRedirectionAddress(String serialNo) {
        String address = selectStringOrNull("SELECT RedirectionAddress FROM SmpAudDirective WHERE SerialNo = ?", serialNo);
        return address == null || address.isEmpty() ? null : address;
    }

    /**
     * A free SIP account (no channel allocated), the first when ordered by the given column
     * ("UserName"); empty strings when every account is in use.
     */
    public SipInfo getSIPinfo(String orderBy) throws SQLException {
        if (!"UserName".equals(orderBy) && !"Password".equals(orderBy)) {
            throw new SQLException("Unknown SipAccounts column: " + orderBy);
        }
        try (PreparedStatement stmt = prepareWith("SELECT UserName, Password FROM SipAccounts WHERE ChannelName IS NULL ORDER BY " + orderBy + " LIMIT 1");
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                return new SipInfo(rs.getString("UserName"), rs.getString("Password"));
            }
        }
        return new SipInfo("", "");
    }

    public String getCameraIPAdress(String alarmCode) throws SQLException {
        return selectString("SELECT IPAddress FROM Cameras WHERE AlarmCode = ?", alarmCode);
    }

    // ---------------------------------------------------------------- patients

    private PersonInfo queryPersonInfo(String sql, Object param, String alarmCode) {
        Object[] params = alarmCode == null ? new Object[]{param} : new Object[]{param, param};
        try (PreparedStatement stmt = prepareWith(sql, params); ResultSet rs = stmt.executeQuery()) {
            CryptoHelper cryptoHelper = new CryptoHelper();
            Gson gson = new Gson();
            while (rs.next()) {
                PersonInfo personInfo = gson.fromJson(cryptoHelper.decrypt(rs.getString("personInfo")), PersonInfo.class);
                if (personInfo != null && (alarmCode == null
                        || (personInfo.getAlarmCodes() != null && personInfo.getAlarmCodes().contains(alarmCode)))) {
                    return personInfo;
                }
            }
        } catch (Exception e) {
            logger.error("Could not read PatientsInfo: " + e.getMessage());
        }
        return null;
    }

    /** The locally stored person with this alarm code, or null. */
    public PersonInfo getPatientInfoByAlarmCode(String alarmCode) {
        return queryPersonInfo("SELECT personInfo FROM PatientsInfo WHERE alarmCode = ? OR FIND_IN_SET(?, alarmCode) > 0", alarmCode, alarmCode);
    }

    public PersonInfo getPatientInfoById(String patientsId) {
        return queryPersonInfo("SELECT personInfo FROM PatientsInfo WHERE patientsId = ?", patientsId, null);
    }

    // ---------------------------------------------------------------- alarm routing (actions)

    /** The timeout of the single step used for emergency alarms. */
    private int emergencyTimeout() {
        return SystemParameter(SystemParameter.Int.EmergencyAlarmSequenceTimeoutInSeconds);
    }

    /** Builds the action of an Actions row; null for action types that are not handled here. */
    private ActionGeneric createAction(ResultSet rs) throws SQLException {
        int type = rs.getInt("ActionTypeID");
        ActionGeneric action;
        switch (type) {
            case 9:
                action = new ActionAlarmLog(type);
                break;
            case 11: {
                ActionPocketTrigger pt = new ActionPocketTrigger();
                pt.setPhoneNumber(rs.getString("TriggerTelephoneNumber"));
                action = pt;
                break;
            }
            case 13: {
                ActionOperator op = new ActionOperator();
                op.setNumberOfBeeps(rs.getInt("NumberOfBeeps"));
                op.setOutgoingSlotNr(rs.getInt("OutgoingSlotNr"));
                op.setSpeakingTime(rs.getInt("SpeakingTime"));
                op.setSpeachControl(rs.getBoolean("SpeachControl"));
                op.setTimeOutMode(rs.getBoolean("TimeOutMode"));
                action = op;
                break;
            }
            case 15: {
                ActionTelephone tel = new ActionTelephone();
                tel.setTelephoneNumber(rs.getString("TelephoneNumber"));
                action = tel;
                break;
            }
            case 10:
            case 16: {
                ActionPc pc = new ActionPc(type);
                pc.setIpChannelNumber(rs.getInt("IpChannelNumber"));
                pc.setPort(rs.getInt("Port"));
                pc.setLogGroup(rs.getInt("LogGroup"));
                pc.setAlarmHeaders(rs.getBoolean("AlarmHeaders"));
                pc.setLogSearches(rs.getBoolean("LogSearches"));
                action = pc;
                break;
            }
            case 17: {
                String group = rs.getString("GroupPhoneNumbers");
                String groupPmid = rs.getString("GroupPhoneNumbersPmid");
                action = new ActionCobsCentral(rs.getString("TelephoneNumber"), rs.getString("PhoneNumberPmid"),
                        rs.getBoolean("GroupNumberEnabled"), group == null ? new String[0] : group.split(","),
                        groupPmid == null ? new String[0] : groupPmid.split(","));
                break;
            }
            case 19: {
                ActionCobsTextMessage text = new ActionCobsTextMessage();
                text.setPhoneNumber(rs.getString("TelephoneNumber"));
                action = text;
                break;
            }
            case 20:
                action = new ActionNightTransfer(type);
                break;
            case 22: {
                ActionGateway gateway = new ActionGateway();
                gateway.setPhoneNumber(rs.getString("TelephoneNumber"));
                gateway.setProtocolID(rs.getInt("GatewayProtocolID"));
                action = gateway;
                break;
            }
            case 24: {
                ActionMCU mcu = new ActionMCU();
                mcu.setIPNumber(rs.getString("IPNumber"));
                action = mcu;
                break;
            }
            case 25: {
                ActionDepartment department = new ActionDepartment();
                department.setDepartmentGUID(rs.getString("Department"));
                action = department;
                break;
            }
            case 27: {
                ActionMobilePhone mobile = new ActionMobilePhone();
                mobile.setMobilePhoneNumber(rs.getString("MobilePhoneNumber"));
                action = mobile;
                break;
            }
            case 29:
                action = new ActionHouse(nullToEmpty(rs.getString("HouseDepartments")), nullToEmpty(rs.getString("HouseMobilePhones")));
                break;
            case 30:
                action = new ActionSms(rs.getString("SmsDepartments"), rs.getString("SmsMobilePhones"));
                break;
            case 31:
                action = new ActionPnc(nullToEmpty(rs.getString("IPNumber")));
                break;
            case 100: {
                ActionSequenceLooper looper = new ActionSequenceLooper();
                looper.setLooperContinous(rs.getBoolean("LooperContinous"));
                looper.setLooperTimeoutMinutes(rs.getInt("LooperTimeoutMinutes"));
                action = looper;
                break;
            }
            default:
                logger.warn("Action " + rs.getInt("ActionID") + " has an unhandled action type " + type);
                return null;
        }
        action.setActionId(rs.getInt("ActionID"));
        action.setActionName(rs.getString("ActionName"));
        return action;
    }

    /** House actions (type 29) of one emergency step, found by a column that lists the value. */
    private List<ActionGeneric> getHouseActions(String column, String value) {
        List<ActionGeneric> list = new ArrayList<>();
        if (value == null || value.isEmpty()) {
            return list;
        }
        String sql = "SELECT * FROM Actions WHERE ActionTypeID = 29 AND FIND_IN_SET(?, " + column + ") > 0";
        try (PreparedStatement stmt = prepareWith(sql, value); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                ActionGeneric action = createAction(rs);
                action.setSequenceStep(1);
                action.setSequenceTimeout(emergencyTimeout());
                list.add(action);
            }
        } catch (SQLException e) {
            logger.error("Could not read house actions: " + e.getMessage());
        }
        return list;
    }

    public List<ActionGeneric> getHouseActionsUsingPhoneNumber(String phoneNumber) {
        return getHouseActions("HouseMobilePhones", phoneNumber);
    }

    public List<ActionGeneric> getHouseActionsUsingDepartmentId(String departmentId) {
        return getHouseActions("HouseDepartments", departmentId);
    }

    /** An emergency alarm with no house goes to the sender's whole department. */
    public ActionGeneric getDepartmentActionForEmergencyAlarm(String departmentId) {
        ActionDepartment action = new ActionDepartment();
        action.setDepartmentGUID(departmentId);
        action.setSequenceStep(1);
        action.setSequenceTimeout(emergencyTimeout());
        return action;
    }

    /** One pocket-trigger step with every logged-on phone, for emergency alarms. */
    public List<ActionGeneric> getLoggedInUsersActionList() throws SQLException {
        List<ActionGeneric> list = new ArrayList<>();
        try (PreparedStatement stmt = prepareWith("SELECT ActionID, PhoneNumber FROM GprsClients WHERE LoggedOn = 1");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                ActionPocketTrigger action = new ActionPocketTrigger();
                action.setActionId(rs.getInt("ActionID"));
                action.setPhoneNumber(rs.getString("PhoneNumber"));
                action.setSequenceStep(1);
                action.setSequenceTimeout(emergencyTimeout());
                list.add(action);
            }
        }
        return list;
    }

    /**
     * The interconnection (time plan) in force now: the enabled one whose start..end time contains
     * the current time; an end before the start runs past midnight.
     */
    public int getCurrentInterConnection(boolean useAlarmLog, AlarmLog alarmLog) throws SQLException, SttException {
        String time = LocalTime.now().withNano(0).toString();
        String sql = "SELECT InterConnectionID, Name FROM InterConnection WHERE Enabled = 1 AND "
                + "((StartTime <= EndTime AND ? >= StartTime AND ? < EndTime) OR "
                + "(StartTime > EndTime AND (? >= StartTime OR ? < EndTime))) ORDER BY InterConnectionID LIMIT 1";
        try (PreparedStatement stmt = prepareWith(sql, time, time, time, time); ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                throw new SttException("No interconnection in force at " + time, SttExceptionReason.NO_INTERCONNECTION_FOUND);
            }
            int id = rs.getInt("InterConnectionID");
            if (useAlarmLog && alarmLog != null) {
                alarmLog.registerInterconnectionInfo(this, id + " " + nullToEmpty(rs.getString("Name")));
            }
            return id;
        }
    }

    /** The sequence that the distribution list uses in the interconnection. */
    public int getSequenceId(int interConnectionId, int distListId, boolean useAlarmLog, AlarmLog alarmLog) throws SQLException, SttException {
        String id = selectString("SELECT SequenceID FROM DistListSequence WHERE InterConnectionID = ? AND DistListID = ?",
                interConnectionId, distListId);
        if (id == null) {
            throw new SttException("No sequence for interconnection " + interConnectionId + " and distribution list " + distListId,
                    SttExceptionReason.NO_SEQUENCEID_FOUND);
        }
        if (useAlarmLog && alarmLog != null) {
            alarmLog.registerSequenceID(this, id);
        }
        return Integer.parseInt(id);
    }

    /** The actions of a DM80 sequence, each with its step number and step timeout. */
    public List<ActionGeneric> getListOfActionsForSequenceId(int sequenceId, boolean useAlarmLog, AlarmLog alarmLog) throws SQLException {
        List<ActionGeneric> list = new ArrayList<>();
        String sql = "SELECT a.*, s.Step, s.Timeout FROM SequenceSteps s JOIN Actions a ON a.ActionID = s.ActionID "
                + "WHERE s.SequenceID = ? ORDER BY s.Step, a.ActionID";
        try (PreparedStatement stmt = prepareWith(sql, sequenceId); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                ActionGeneric action = createAction(rs);
                if (action != null) {
                    action.setSequenceStep(rs.getInt("Step"));
                    action.setSequenceTimeout(rs.getInt("Timeout"));
                    list.add(action);
                }
            }
        }
        if (useAlarmLog && alarmLog != null) {
            alarmLog.registerActionList(this, list);
        }
        return list;
    }

    /**
     * The actions of a stored TES sequence: every step gives one department action per department,
     * one mobile-phone action per phone number and one pocket-trigger action per personnel with a
     * phone. Null when the sequence gives no action.
     */
    public List<ActionGeneric> getListOfActionsFromTESSequenceId(String tesSequenceId) throws SQLException {
        List<ActionGeneric> list = new ArrayList<>();
        String sql = "SELECT s.SortOrder, s.Duration, d.Department, NULL AS PhoneNumber, NULL AS ActionID FROM TesAlarmSequenceStep s "
                + "JOIN TesAlarmSequenceStepDepartments d ON d.SequenceId = s.SequenceId AND d.SortOrder = s.SortOrder "
                + "WHERE s.SequenceId = ? UNION ALL "
                + "SELECT s.SortOrder, s.Duration, NULL, n.PhoneNumber, NULL FROM TesAlarmSequenceStep s "
                + "JOIN TesAlarmSequenceStepPhoneNumbers n ON n.SequenceId = s.SequenceId AND n.SortOrder = s.SortOrder "
                + "WHERE s.SequenceId = ? UNION ALL "
                + "SELECT s.SortOrder, s.Duration, NULL, NULL, g.ActionID FROM TesAlarmSequenceStep s "
                + "JOIN TesAlarmSequenceStepPersonnel p ON p.SequenceId = s.SequenceId AND p.SortOrder = s.SortOrder "
                + "JOIN GprsClients g ON g.PersonnelId = p.PersonnelId WHERE s.SequenceId = ? ORDER BY 1";
        try (PreparedStatement stmt = prepareWith(sql, tesSequenceId, tesSequenceId, tesSequenceId); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                ActionGeneric action;
                if (rs.getString("ActionID") != null) {
                    ActionPocketTrigger pt = new ActionPocketTrigger();
                    pt.setActionId(rs.getInt("ActionID"));
                    action = pt;
                } else if (rs.getString("Department") != null) {
                    ActionDepartment department = new ActionDepartment();
                    department.setDepartmentGUID(rs.getString("Department"));
                    action = department;
                } else {
                    ActionMobilePhone mobile = new ActionMobilePhone();
                    mobile.setMobilePhoneNumber(rs.getString("PhoneNumber"));
                    action = mobile;
                }
                action.setSequenceStep(rs.getInt("SortOrder"));
                action.setSequenceTimeout(rs.getInt("Duration"));
                list.add(action);
            }
        }
        return list.isEmpty() ? null : list;
    }

    /** The TES sequence that the day schedule uses now, or null. */
    public String getSequenceIdFromDaySchedule(String dayScheduleId) {
        String time = LocalTime.now().withNano(0).toString();
        return selectStringOrNull("SELECT SequenceId FROM TesDayScheduleTime WHERE DayScheduleId = ? AND "
                + "((StartTime <= EndTime AND ? >= StartTime AND ? < EndTime) OR "
                + "(StartTime > EndTime AND (? >= StartTime OR ? < EndTime))) LIMIT 1", dayScheduleId, time, time, time, time);
    }

    /**
     * The pager text for the alarm from the distribution list that matches its alarm code (as in
     * priv_getDistributionListForMessage): the most specific PagerTexts row of that list for the
     * line, protocol and general alarm type, where 0 matches any. Null when there is none.
     */
    public String getPagerText(int lineNumber, int protocolID, int generalAlarmType, String alarmCode) throws SQLException, SttException {
        return selectString("SELECT t.PagerText FROM DistributionLists d JOIN PagerTexts t ON t.DistributionListID = d.DistListID "
                + "WHERE " + DIST_LIST_MATCHES + " AND t.LineNumber IN (0, ?) AND t.ProtocolID IN (0, ?) AND t.GeneralAlarmType IN (0, ?) "
                + "ORDER BY " + DIST_LIST_MOST_SPECIFIC_FIRST + ", (t.LineNumber <> 0) + (t.ProtocolID <> 0) + (t.GeneralAlarmType <> 0) DESC "
                + "LIMIT 1", lineNumber, protocolID, generalAlarmType, alarmCode, lineNumber, protocolID, generalAlarmType);
    }

    /**
     * A distribution list d matches an alarm's line, protocol, general alarm type and alarm code,
     * in that order of parameters: 0 or an empty pattern match anything, '*' in a pattern any
     * characters.
     */
    private static final String DIST_LIST_MATCHES = "d.LineNumber IN (0, ?) AND d.ProtocolID IN (0, ?) AND d.GeneralAlarmType IN (0, ?) "
            + "AND (d.CodePattern IS NULL OR d.CodePattern = '' OR ? LIKE REPLACE(d.CodePattern, '*', '%'))";
    /** The matching distribution lists d that name the most of the four first, then by id. */
    private static final String DIST_LIST_MOST_SPECIFIC_FIRST =
            "(d.LineNumber <> 0) + (d.ProtocolID <> 0) + (d.GeneralAlarmType <> 0) + (COALESCE(d.CodePattern, '') <> '') DESC, d.DistListID";

    /** The department an STT Mobilarm login is given access to. */
    public static final String MOBILARM_LOGIN_DEPARTMENT_NAME = "Mobilarm";
    public static final String MOBILARM_LOGIN_DEPARTMENT_GUID = "5b3f2d6e-8c1a-4e7b-9f40-d80a0b11e001";

    public enum GprsLoginStatus {
        OK,
        BAD_CREDENTIALS
    }

    /** Result of a GPRS login check. An OK status with an empty actionID means a wrong phone number. */
    public static class GprsLoginResponse {
        public GprsLoginStatus status = GprsLoginStatus.BAD_CREDENTIALS;
        public String actionID = "";
    }

    private static final Pattern SETTINGS_TABLE_NAME = Pattern.compile("[A-Za-z0-9_]+");

    private static final int IP_PRIORITY_EXCLUSIVE = 0;
    private static final int IP_PRIORITY_HIGH = 1;
    private static final int IP_PRIORITY_MEDIUM = 2;
    private static final String[] IP_QUEUE_TABLES = {
            "IpQueue_ExclusivePrio", "IpQueue_HighPrio", "IpQueue_MediumPrio", "IpQueue_LowPrio"};

    private static final int ACTION_TYPE_POCKET_TRIGGER = 11;
    private static final int ACTION_TYPE_TES = 28;

    private static boolean isTrueFlag(String value) {
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    // ---------------------------------------------------------------- GPRS clients (mobile app)

    public boolean gprsClientByIdIsLoggedOn(String gprsClientId) throws SQLException {
        return isTrueFlag(selectString("SELECT LoggedOn FROM GprsClients WHERE ID = ?", gprsClientId));
    }

    /**
     * Checks an STT Mobilarm login against the pocket-trigger actions. When the action has a phone
     * number that differs from meNumber, the status is OK but actionID is empty.
     */
    public GprsLoginResponse GprsClientCheckCredentials(String username, String password, String meNumber, String dateTime) throws SQLException {
        GprsLoginResponse response = new GprsLoginResponse();
        String actionId = null;
        String phoneNumber = null;
        try (PreparedStatement stmt = prepareWith(
                "SELECT ActionID, TriggerTelephoneNumber FROM Actions WHERE ActionTypeID = ? AND TriggerUsername = ? AND TriggerPassword = ?",
                ACTION_TYPE_POCKET_TRIGGER, username, password);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                actionId = rs.getString("ActionID");
                phoneNumber = rs.getString("TriggerTelephoneNumber");
            }
        }
        if (actionId == null) {
            return response;
        }
        response.status = GprsLoginStatus.OK;
        if (phoneNumber != null && !phoneNumber.isEmpty() && !phoneNumber.equals(meNumber)) {
            logger.info("GPRS login for " + username + " from wrong phone number " + meNumber);
            return response;
        }
        registerGprsClient(actionId, username, meNumber, dateTime);
        response.actionID = actionId;
        return response;
    }

    /**
     * For a login already accepted by TES: finds the user's action, or creates a TES action for it,
     * and registers the client.
     */
    public GprsLoginResponse GprsClientGetID(String username, String password, String meNumber, String dateTime) throws SQLException {
        String actionId = selectString("SELECT ActionID FROM Actions WHERE TriggerUsername = ? ORDER BY ActionID LIMIT 1", username);
        if (actionId == null) {
            updateRows("INSERT INTO Actions (ActionName, ActionTypeID, TriggerTelephoneNumber, TriggerUsername, TriggerPassword, "
                            + "TriggerIsTesMobile, TESLoggedIn, TriggerBeepSilentAlarm, TriggerBeepSpeechAlarm) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    "TES", ACTION_TYPE_TES, meNumber, username, "", 1, true,
                    SystemParameter(SystemParameter.Int.BeepsTesSilentAlarm),
                    SystemParameter(SystemParameter.Int.BeepsTesSpeechAlarm));
            actionId = selectString("SELECT ActionID FROM Actions WHERE TriggerUsername = ? ORDER BY ActionID LIMIT 1", username);
        }
        GprsLoginResponse response = new GprsLoginResponse();
        if (actionId != null) {
            registerGprsClient(actionId, username, meNumber, dateTime);
            response.status = GprsLoginStatus.OK;
            response.actionID = actionId;
        }
        return response;
    }

    private void registerGprsClient(String actionId, String username, String meNumber, String dateTime) throws SQLException {
        int rows = updateRows("UPDATE GprsClients SET UserName = ?, PhoneNumber = ?, LoggedOnTime = ? WHERE ActionID = ?",
                username, meNumber, dateTime, actionId);
        if (rows == 0) {
            updateRows("INSERT INTO GprsClients (ActionID, UserName, PhoneNumber, LoggedOnTime, LoggedOn) VALUES (?, ?, ?, ?, 0)",
                    actionId, username, meNumber, dateTime);
        }
    }

    /** "" when the user has no TES account. */
    public String gprsGetPersonellGUID(String username) throws SQLException {
        String guid = selectString("SELECT personID FROM TesAccounts WHERE username = ?", username);
        return guid == null ? "" : guid;
    }

    /** null when no TES account has the GUID. */
    public String gprsGetPersonellName(String personellGUID) throws SQLException {
        return selectString("SELECT personnelName FROM TesAccounts WHERE personID = ?", personellGUID);
    }

    /** The action's TriggerIsTesMobile (0 alarm, 1 action, 2 both, 3 lock admin, 4 lock); 0 when unknown. */
    public int gprsIsTesMobile(String username) throws SQLException {
        String mode = selectString("SELECT TriggerIsTesMobile FROM Actions WHERE TriggerUsername = ? ORDER BY ActionID LIMIT 1", username);
        if (mode == null || mode.trim().isEmpty()) {
            return 0;
        }
        if (mode.equalsIgnoreCase("true")) {
            return 1;
        }
        if (mode.equalsIgnoreCase("false")) {
            return 0;
        }
        return Integer.parseInt(mode.trim());
    }

    public void gprsMonitorDeleteTimeouts(int maxMinutesOld) throws SQLException {
        updateRows("DELETE FROM AlarmMonitors WHERE Created < DATE_SUB(NOW(), INTERVAL ? MINUTE)", maxMinutesOld);
    }

    public void gprsRemoveMonitor(String alarmNr) throws SQLException {
        updateRows("DELETE FROM AlarmMonitors WHERE AlarmNr = ?", alarmNr);
    }

    /** Marks the client of the action as logged on with the app version it reported. */
    public void gprsTesClientTryLogin(String actionId, String applicationVersion, String username) throws SQLException {
        int rows = updateRows("UPDATE GprsClients SET LoggedOn = 1, AppVersion = ?, UserName = ?, LoggedOnTime = NOW() WHERE ActionID = ?",
                applicationVersion, username, actionId);
        if (rows == 0) {
            updateRows("INSERT INTO GprsClients (ActionID, LoggedOn, AppVersion, UserName, LoggedOnTime) VALUES (?, 1, ?, ?, NOW())",
                    actionId, applicationVersion, username);
        }
    }

    /** True when the user's action is flagged to be told about a required app update. */
    public boolean GprsUpdate(String username) throws SQLException {
        return isTrueFlag(selectString("SELECT GprsUpdate FROM Actions WHERE TriggerUsername = ? ORDER BY ActionID LIMIT 1", username));
    }

    public boolean isGprsAutoStart(String username) throws SQLException {
        return isTrueFlag(selectString("SELECT GprsAutoStart FROM Actions WHERE TriggerUsername = ? ORDER BY ActionID LIMIT 1", username));
    }

    public boolean isUseLock(String username) throws SQLException {
        return isTrueFlag(selectString("SELECT UseLock FROM Actions WHERE TriggerUsername = ? ORDER BY ActionID LIMIT 1", username));
    }

    /** Key lock timeout of the action with this phone number; "0" when none is set. */
    public String KeyLockTimeout(String meNumber) throws SQLException {
        String timeout = selectString("SELECT KeyLockTimeout FROM Actions WHERE TriggerTelephoneNumber = ? ORDER BY ActionID LIMIT 1", meNumber);
        return timeout == null || timeout.isEmpty() ? "0" : timeout;
    }

    /**
     * Beep count for "Voice" (speech) or "Technical" (silent) alarms; the TES beep parameters
     * apply when the user's action has none.
     */
    public String NumberOfBeep(String username, String alarmKind) throws SQLException {
        boolean voice = "Voice".equalsIgnoreCase(alarmKind);
        String column = voice ? "TriggerBeepSpeechAlarm" : "TriggerBeepSilentAlarm";
        String beeps = selectString("SELECT " + column + " FROM Actions WHERE TriggerUsername = ? ORDER BY ActionID LIMIT 1", username);
        if (beeps == null || beeps.trim().isEmpty()) {
            int def = SystemParameter(voice ? SystemParameter.Int.BeepsTesSpeechAlarm : SystemParameter.Int.BeepsTesSilentAlarm);
            return String.valueOf(def);
        }
        return beeps.trim();
    }

    public boolean isGcmValid(String actionId) {
        try {
            return hasAnyRow("SELECT 1 FROM GprsClients WHERE ActionID = ? AND GcmTokenValid = 1 AND GcmToken IS NOT NULL AND GcmToken <> ''", actionId);
        } catch (SQLException e) {
            logger.error("isGcmValid failed for " + actionId, e);
            return false;
        }
    }

    /**
     * Keeps only the clients that are logged on and whose department has the alarm module. The
     * list is changed in place.
     */
    public void removeClientsWithNoAlarmModule(List<String> gprsClientIds) throws SQLException {
        Iterator<String> it = gprsClientIds.iterator();
        while (it.hasNext()) {
            String id = it.next();
            boolean keep = hasAnyRow("SELECT 1 FROM GprsClients g JOIN Department d ON g.Department = d.DepartmentGUID "
                    + "WHERE g.ID = ? AND g.LoggedOn = 1 AND d.DepartmentHasAlarmModule = 1", id);
            if (!keep) {
                it.remove();
            }
        }
    }

    /** Adds a presence for the client of the action. */
    public void insertPresence(String actionId, String presenceTime, String presence, int state, String personnelId,
                               String alarmNr, String patientId, String alarmCode) throws SQLException {
        String gprsClientId = null;
        String personnelName = null;
        String phoneNumber = null;
        try (PreparedStatement stmt = prepareWith("SELECT ID, PersonnelName, PhoneNumber FROM GprsClients WHERE ActionID = ? LIMIT 1", actionId);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                gprsClientId = rs.getString("ID");
                personnelName = rs.getString("PersonnelName");
                phoneNumber = rs.getString("PhoneNumber");
            }
        }
        String firstAlarmCode = alarmCode == null ? null : alarmCode.split(",")[0];
        updateRows("INSERT INTO Presence (GprsClientId, PresenceTime, PersonnelId, PersonnelGUID, PatientId, AlarmCode, AlarmCodes, AlarmNr, "
                        + "PersonnelName, Presence, PhoneNumber, State) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                gprsClientId, presenceTime, personnelId, personnelId, patientId, firstAlarmCode, alarmCode, alarmNr,
                personnelName, presence, phoneNumber, state);
    }

    // ---------------------------------------------------------------- presence checks

    public boolean isAlarmInPresenceList(String alarmCode) {
        try {
            return hasAnyRow("SELECT 1 FROM Presence WHERE AlarmCode = ? OR FIND_IN_SET(?, AlarmCodes) > 0 LIMIT 1", alarmCode, alarmCode);
        } catch (SQLException e) {
            logger.error("isAlarmInPresenceList failed for " + alarmCode, e);
            return false;
        }
    }

    public boolean isPresencePaused(String alarmCode) throws SQLException {
        return hasAnyRow("SELECT 1 FROM Presence WHERE (AlarmCode = ? OR FIND_IN_SET(?, AlarmCodes) > 0) AND IsPaused = 1 LIMIT 1", alarmCode, alarmCode);
    }

    /** The alarm code's blockByPresence flag from the stored patient info. */
    public boolean isBlockedByPresence(String alarmCode) {
        AlarmCodeDTO dto = storedAlarmCodeDTO(alarmCode);
        return dto != null && dto.blockByPresence;
    }

    /** The alarm code's assistanceOnPresence flag from the stored patient info. */
    public boolean isAssistanceOnPresence(String alarmCode) {
        AlarmCodeDTO dto = storedAlarmCodeDTO(alarmCode);
        return dto != null && dto.assistanceOnPresence;
    }

    private AlarmCodeDTO storedAlarmCodeDTO(String alarmCode) {
        if (alarmCode == null) {
            return null;
        }
        try {
            PersonInfo personInfo = getPatientInfoByAlarmCode(alarmCode);
            return personInfo == null ? null : personInfo.getAlarmCodeDTO(alarmCode);
        } catch (Exception e) {
            logger.error("Could not read patient info for " + alarmCode, e);
            return null;
        }
    }

    /** Takes the alarm code out of the patients' code lists; a patient left with no code is removed. */
    public void removeAlarmCodeFromPatients(String alarmCode) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        try (PreparedStatement stmt = prepareWith("SELECT patientsId, alarmCode FROM PatientsInfo WHERE alarmCode = ? OR FIND_IN_SET(?, alarmCode) > 0",
                alarmCode, alarmCode);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                rows.add(new String[]{rs.getString("patientsId"), rs.getString("alarmCode")});
            }
        }
        for (String[] row : rows) {
            List<String> remaining = new ArrayList<>();
            for (String code : row[1].split(",")) {
                if (!code.trim().isEmpty() && !code.trim().equals(alarmCode)) {
                    remaining.add(code.trim());
                }
            }
            if (remaining.isEmpty()) {
                updateRows("DELETE FROM PatientsInfo WHERE patientsId = ?", row[0]);
            } else {
                updateRows("UPDATE PatientsInfo SET alarmCode = ? WHERE patientsId = ?", String.join(",", remaining), row[0]);
            }
        }
    }

    // ---------------------------------------------------------------- alarm handling helpers

    public boolean hasSentAlarm(String alarmSerialNumber) throws SQLException {
        return hasAnyRow("SELECT 1 FROM SentAlarms WHERE AlarmSerialNumber = ?", alarmSerialNumber);
    }

    public void registerSentAlarm(String alarmSerialNumber) throws SQLException {
        updateRows("INSERT INTO SentAlarms (AlarmSerialNumber, SentTime) VALUES (?, NOW())", alarmSerialNumber);
    }

    /** Records a lost test alarm; the lost-test-alarm job reports it when LastReported gets old. */
    public void insertTestAlarm(String alarmCode, String alarmSerialNumber, int generalAlarmType) throws SQLException {
        int rows = updateRows("UPDATE LostTestAlarm SET AlarmSerialNr = ?, AlarmType = ?, LastReported = NOW() WHERE AlarmCode = ?",
                alarmSerialNumber, generalAlarmType, alarmCode);
        if (rows == 0) {
            updateRows("INSERT INTO LostTestAlarm (AlarmCode, AlarmSerialNr, AlarmType, LastReported) VALUES (?, ?, ?, NOW())",
                    alarmCode, alarmSerialNumber, generalAlarmType);
        }
    }

    public boolean IgnoreAlarmCodeWithPos(String alarmCode, short position) throws SQLException {
        return hasAnyRow("SELECT 1 FROM wlrIgnoreAlarmCodePos WHERE alarmCode = ? AND position = ?", alarmCode, position);
    }

    public boolean IgnoreTagID(short tagId) throws SQLException {
        return hasAnyRow("SELECT 1 FROM wlrIgnoreTagID WHERE TagID = ?", tagId);
    }

    /**
     * Releases the WLR allocation of the code for this type and protocol; with wholeTypeGroup also
     * for the other alarm types of the same WlrAlarmTypeGroup.
     */
    public void removeWlrAllocation(String alarmCode, String alarmTypeInProtocol, int protocolId, boolean wholeTypeGroup) {
        try {
            updateRows("DELETE FROM wlrAlocation WHERE AlarmCode = ? AND protocol = ? AND AlarmType = ?",
                    alarmCode, protocolId, alarmTypeInProtocol);
            if (wholeTypeGroup) {
                updateRows("DELETE FROM wlrAlocation WHERE AlarmCode = ? AND protocol = ? AND AlarmType IN "
                                + "(SELECT g.AlarmTypeInProtocol FROM WlrAlarmTypeGroup g WHERE g.Protocol = ? AND g.TypeGroup = "
                                + "(SELECT t.TypeGroup FROM WlrAlarmTypeGroup t WHERE t.AlarmTypeInProtocol = ? AND t.Protocol = ? LIMIT 1))",
                        alarmCode, protocolId, protocolId, alarmTypeInProtocol, protocolId);
            }
        } catch (SQLException e) {
            logger.error("removeWlrAllocation failed for " + alarmCode, e);
        }
    }

    /**
     * The most specific distribution list that matches the message's line, protocol, general alarm
     * type and alarm code (0 or an empty pattern match anything; '*' in a pattern matches any
     * characters). Its name and code pattern are set on the message.
     */
    public int priv_getDistributionListForMessage(GenericMessage message, boolean useAlarmLog, AlarmLog alarmLog) throws SQLException, SttException {
        String alarmCode = message.getAlarmCode();
        try (PreparedStatement stmt = prepareWith("SELECT d.DistListID, d.Name, d.CodePattern FROM DistributionLists d "
                        + "WHERE " + DIST_LIST_MATCHES + " ORDER BY " + DIST_LIST_MOST_SPECIFIC_FIRST + " LIMIT 1",
                message.getLineNumber(), message.getProtocolID(), message.getGeneralAlarmType(), alarmCode);
             ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                throw new SttException("No distribution list matches alarm code " + alarmCode);
            }
            int distListId = rs.getInt("DistListID");
            String pattern = rs.getString("CodePattern");
            message.setDistributionListName(rs.getString("Name"));
            message.setMatchingCodePattern(pattern);
            if (useAlarmLog && alarmLog != null) {
                alarmLog.registerDistListInfo(this, String.valueOf(distListId), pattern);
            }
            return distListId;
        }
    }

    /** Stores the version answer (D8) of a safety phone. */
    public void InsertTTVersion(String versionResponse, String alarmCode) throws SQLException {
        int rows = updateRows("UPDATE TTVersion SET Version = ?, Updated = NOW() WHERE AlarmCode = ?", versionResponse, alarmCode);
        if (rows == 0) {
            updateRows("INSERT INTO TTVersion (AlarmCode, Version, Updated) VALUES (?, ?, NOW())", alarmCode, versionResponse);
        }
    }

    /** Position names are looked up per type only for protocols that have rows in DisplayPositionName. */
    public boolean isProtocolToCheck(int protocolId) throws SQLException {
        return hasAnyRow("SELECT 1 FROM DisplayPositionName WHERE ProtocolID = ? LIMIT 1", protocolId);
    }

    public boolean isDisplayPositionName(int generalAlarmType, int protocolId) throws SQLException {
        return isTrueFlag(selectString("SELECT Display FROM DisplayPositionName WHERE GeneralAlarmType = ? AND ProtocolID = ?",
                generalAlarmType, protocolId));
    }

    // ---------------------------------------------------------------- TES

    /** True when the last TES health check (HealthCheckTes) was healthy. */
    public boolean hasTesConnection() {
        try {
            return isTrueFlag(selectString("SELECT healthy FROM HealthCheckTes LIMIT 1"));
        } catch (SQLException e) {
            logger.error("hasTesConnection failed", e);
            return false;
        }
    }

    public void saveTesHealthCheck(boolean healthy) {
        try {
            int rows = updateRows("UPDATE HealthCheckTes SET healthy = ?, Updated = NOW()", healthy ? 1 : 0);
            if (rows == 0) {
                updateRows("INSERT INTO HealthCheckTes (healthy, Updated) VALUES (?, NOW())", healthy ? 1 : 0);
            }
        } catch (SQLException e) {
            logger.error("saveTesHealthCheck failed", e);
        }
    }

    /** Replaces the stored copy of one TES alarm sequence and its steps. */
    public void saveTesAlarmSequence(TesAlarmSequence sequence) throws SQLException {
        if (sequence == null || sequence.id == null) {
            return;
        }
        inTransaction(() -> {
            updateRows("DELETE FROM TesAlarmSequenceStepDepartments WHERE SequenceId = ?", sequence.id);
            updateRows("DELETE FROM TesAlarmSequenceStepPersonnel WHERE SequenceId = ?", sequence.id);
            updateRows("DELETE FROM TesAlarmSequenceStepPhoneNumbers WHERE SequenceId = ?", sequence.id);
            updateRows("DELETE FROM TesAlarmSequenceStep WHERE SequenceId = ?", sequence.id);
            updateRows("DELETE FROM TesAlarmSequence WHERE SequenceId = ?", sequence.id);
            updateRows("INSERT INTO TesAlarmSequence (SequenceId, Name, Duration) VALUES (?, ?, ?)",
                    sequence.id, sequence.name, sequence.duration);
            if (sequence.steps == null) {
                return;
            }
            for (TesAlarmSequenceStep step : sequence.steps) {
                updateRows("INSERT INTO TesAlarmSequenceStep (SequenceId, SortOrder, Duration) VALUES (?, ?, ?)",
                        sequence.id, step.sortOrder, step.duration);
                if (step.departments != null) {
                    for (String department : step.departments) {
                        updateRows("INSERT INTO TesAlarmSequenceStepDepartments (SequenceId, SortOrder, Department) VALUES (?, ?, ?)",
                                sequence.id, step.sortOrder, department);
                    }
                }
                if (step.personnel != null) {
                    for (String personnelId : step.personnel) {
                        updateRows("INSERT INTO TesAlarmSequenceStepPersonnel (SequenceId, SortOrder, PersonnelId) VALUES (?, ?, ?)",
                                sequence.id, step.sortOrder, personnelId);
                    }
                }
                if (step.phoneNumbers != null) {
                    for (String phoneNumber : step.phoneNumbers) {
                        updateRows("INSERT INTO TesAlarmSequenceStepPhoneNumbers (SequenceId, SortOrder, PhoneNumber) VALUES (?, ?, ?)",
                                sequence.id, step.sortOrder, phoneNumber);
                    }
                }
            }
        });
    }

    public void saveTesAlarmSequenceList(TesAlarmSequenceList list) throws SQLException {
        if (list == null || list.alarmSequences == null) {
            return;
        }
        for (TesAlarmSequence sequence : list.alarmSequences) {
            saveTesAlarmSequence(sequence);
        }
    }

    /** Replaces the stored day schedules with the given ones. A null list keeps the stored ones. */
    public void saveTesDaySchedules(List<DaySchedule> daySchedules) {
        if (daySchedules == null) {
            return;
        }
        try {
            inTransaction(() -> {
                updateRows("DELETE FROM TesDayScheduleTime");
                for (DaySchedule schedule : daySchedules) {
                    if (schedule.times == null) {
                        continue;
                    }
                    for (ScheduleTime time : schedule.times) {
                        updateRows("INSERT INTO TesDayScheduleTime (DayScheduleId, StartTime, EndTime, SequenceId) VALUES (?, ?, ?, ?)",
                                schedule.id, time.startTime, time.endTime, time.sequenceId);
                    }
                }
            });
        } catch (SQLException e) {
            logger.error("saveTesDaySchedules failed", e);
        }
    }

    // ---------------------------------------------------------------- general server / worker

    public void initCobsTable() throws SQLException {
        updateRows("DELETE FROM CobsStatus");
        updateRows("INSERT INTO CobsStatus (Online, Updated) VALUES (0, NOW())");
    }

    public void insertDM80UUID(String uuid) throws SQLException {
        updateRows("INSERT INTO DM80Client (Dm80UUID) VALUES (?)", uuid);
    }

    /** Keeps the one network interface in use ("eth0" or "eth1"). */
    public void saveNetworkInterface(String networkInterface) {
        try {
            updateRows("DELETE FROM NetworkInterface");
            updateRows("INSERT INTO NetworkInterface (interface) VALUES (?)", networkInterface);
        } catch (SQLException e) {
            logger.error("saveNetworkInterface failed", e);
        }
    }

    /** Records that a client is alive now; ip may be null. */
    public void reportWatchdogStatus(String clientName, String ip) {
        try {
            int rows = updateRows("UPDATE ClientWatchdog SET IpAddress = ?, LastReport = NOW() WHERE ClientName = ?", ip, clientName);
            if (rows == 0) {
                updateRows("INSERT INTO ClientWatchdog (ClientName, IpAddress, LastReport) VALUES (?, ?, NOW())", clientName, ip);
            }
        } catch (SQLException e) {
            logger.error("reportWatchdogStatus failed for " + clientName, e);
        }
    }

    /** Removes the ADAM output line from the work queue once it has been closed again. */
    public void removeLineFromWorkQueue(int outputLine) {
        try {
            updateRows("DELETE FROM AdamWorkQueue WHERE Output = ?", outputLine);
        } catch (SQLException e) {
            logger.error("removeLineFromWorkQueue failed for line " + outputLine, e);
        }
    }

    public boolean isIpBanned(String ipAddress) throws SQLException {
        return hasAnyRow("SELECT 1 FROM BannedIps WHERE IpAddress = ? AND BannedUntil > NOW()", ipAddress);
    }

    /**
     * Stores a failed login. When the address has maxAttempts failures within spanSeconds up to
     * dateTime ("yyyy-MM-dd HH:mm:ss"), it is banned for blockSeconds.
     */
    public void registerHackingAttempt(SttLogger log, String ipAddress, String dateTime, int spanSeconds, int maxAttempts, String blockSeconds) throws SQLException {
        updateRows("INSERT INTO HackingAttempts (IpAddress, AttemptTime) VALUES (?, ?)", ipAddress, dateTime);
        String count = selectString("SELECT COUNT(*) FROM HackingAttempts WHERE IpAddress = ? AND AttemptTime > DATE_SUB(?, INTERVAL ? SECOND) AND AttemptTime <= ?",
                ipAddress, dateTime, spanSeconds, dateTime);
        if (count != null && Integer.parseInt(count) >= maxAttempts) {
            int block = Integer.parseInt(blockSeconds.trim());
            updateRows("INSERT INTO BannedIps (IpAddress, BannedUntil) VALUES (?, DATE_ADD(?, INTERVAL ? SECOND))", ipAddress, dateTime, block);
            updateRows("DELETE FROM HackingAttempts WHERE IpAddress = ?", ipAddress);
            log.warn("Ip " + ipAddress + " banned for " + block + " seconds after " + count + " failed logins");
        }
    }

    public boolean ipTesClientCheckCredentials(int channel, int authorityLevel, String password) throws SQLException {
        return hasAnyRow("SELECT 1 FROM IpChannels WHERE ChannelNumber = ? AND AuthorityLevel = ? AND Password = ?", channel, authorityLevel, password);
    }

    public void ipTesClientTryLogin(int channel, int authorityLevel, String description) throws SQLException {
        updateRows("DELETE FROM LoggedOnIpClients WHERE ChannelNumber = ?", channel);
        updateRows("INSERT INTO LoggedOnIpClients (ChannelNumber, AuthorityLevel, Description, LoggedOnTime) VALUES (?, ?, ?, NOW())",
                channel, authorityLevel, description);
    }

    // ---------------------------------------------------------------- outgoing IP / GPRS queues

    /**
     * Queues a message for an IP (TES) channel in the table of its priority (0 exclusive, 1 high,
     * 2 medium, other low). With a limited store (system state 1) low-priority messages are
     * dropped; with no store left (0) only exclusive and high ones are kept.
     */
    public void ipQueueHandlerAddOutgoingMessage(int systemState, String messageId, int alarmPriority, String msg, String toType,
                                                 String toData, boolean useTimeout, int timeout, int maxSendCount) throws SQLException {
        int index = alarmPriority >= IP_PRIORITY_EXCLUSIVE && alarmPriority <= IP_PRIORITY_MEDIUM ? alarmPriority : 3;
        if ((systemState == 1 && index > IP_PRIORITY_MEDIUM) || (systemState == 0 && index > IP_PRIORITY_HIGH)) {
            logger.notice("System state " + systemState + ": IP message " + messageId + " with priority " + alarmPriority + " not queued");
            return;
        }
        updateRows("INSERT INTO " + IP_QUEUE_TABLES[index] + " (MessageId, Message, ToType, ToData, UseTimeout, Timeout, MaxSendCount, Created) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, NOW())",
                messageId, msg, toType, toData, useTimeout, timeout, maxSendCount);
    }

    public void removeMessageFromIpHandlerQueue(String messageId) {
        try {
            for (String table : IP_QUEUE_TABLES) {
                updateRows("DELETE FROM " + table + " WHERE MessageId = ?", messageId);
            }
        } catch (SQLException e) {
            logger.error("removeMessageFromIpHandlerQueue failed for " + messageId, e);
        }
    }

    public void gprsQueueHandlerAddOutgoingMessage(String messageId, String callManagerId, String alarmNr, boolean endAllocationByThisLastMessage,
                                                   boolean passthrough, String msg, String toData, boolean useTimeout, int timeout,
                                                   int maxRetries, boolean cycleCompleted) throws SQLException {
        updateRows("INSERT INTO GprsQueue (MessageId, CallManagerId, AlarmNr, EndAllocation, Passthrough, Message, ToData, UseTimeout, "
                        + "Timeout, MaxRetries, CycleCompleted, Created) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NOW())",
                messageId, callManagerId, alarmNr, endAllocationByThisLastMessage, passthrough, msg, toData, useTimeout,
                timeout, maxRetries, cycleCompleted);
    }

    public void removeMessageFromGprsHandlerQueue(String messageId) {
        try {
            updateRows("DELETE FROM GprsQueue WHERE MessageId = ?", messageId);
        } catch (SQLException e) {
            logger.error("removeMessageFromGprsHandlerQueue failed for " + messageId, e);
        }
    }

    /** One waiting row of the outgoing IP or GPRS queue, as the queue handlers read it. */
    public static class OutgoingQueueMessage {
        public String messageId;
        public String message;
        public String toType;
        public String toData;
        public boolean useTimeout;
        public int timeout;
        /** Most times the message may be sent: MaxSendCount, or for the GPRS queue the first send plus MaxRetries. */
        public int maxSendCount;
        /** Only the GPRS queue stores it; false for the IP queue rows. */
        public boolean cycleCompleted;
        public long ageSeconds;
    }

    /** The rows of the IP queue tables: exclusive, high, medium and low priority, each oldest first. */
    public List<OutgoingQueueMessage> getIpHandlerQueueMessages() throws SQLException {
        List<OutgoingQueueMessage> rows = new ArrayList<>();
        for (String table : IP_QUEUE_TABLES) {
            rows.addAll(readOutgoingQueue("SELECT MessageId, Message, ToType, ToData, UseTimeout, Timeout, MaxSendCount, "
                    + "FALSE AS CycleCompleted, TIMESTAMPDIFF(SECOND, Created, NOW()) AS Age FROM " + table + " ORDER BY ID"));
        }
        return rows;
    }

    /** The rows of the GPRS queue, oldest first. */
    public List<OutgoingQueueMessage> getGprsHandlerQueueMessages() throws SQLException {
        return readOutgoingQueue("SELECT MessageId, Message, 'GprsClient' AS ToType, ToData, UseTimeout, Timeout, MaxRetries + 1 AS MaxSendCount, "
                + "CycleCompleted, TIMESTAMPDIFF(SECOND, Created, NOW()) AS Age FROM GprsQueue ORDER BY ID");
    }

    private List<OutgoingQueueMessage> readOutgoingQueue(String sql) throws SQLException {
        List<OutgoingQueueMessage> rows = new ArrayList<>();
        try (PreparedStatement stmt = prepareWith(sql); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                OutgoingQueueMessage row = new OutgoingQueueMessage();
                row.messageId = rs.getString("MessageId");
                row.message = rs.getString("Message");
                row.toType = rs.getString("ToType");
                row.toData = rs.getString("ToData");
                row.useTimeout = rs.getBoolean("UseTimeout");
                row.timeout = rs.getInt("Timeout");
                row.maxSendCount = rs.getInt("MaxSendCount");
                row.cycleCompleted = rs.getBoolean("CycleCompleted");
                row.ageSeconds = rs.getLong("Age");
                rows.add(row);
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- persistent message queues

    /** Stores the message last in the named queue, with the alarmNr of its routing header if it has one. */
    public void postMsgInQueue(String queueName, String msg) throws SQLException {
        updateRows("INSERT INTO MsgQueue (QueueName, Message, AlarmNr, Created) VALUES (?, ?, ?, NOW())",
                queueName, msg, headerAlarmNr(msg));
    }

    /** The alarmNr value of a "((name=value;...))" routing header, or null. */
    private static String headerAlarmNr(String msg) {
        if (msg == null || !msg.startsWith("((") || msg.indexOf("))") < 0) {
            return null;
        }
        for (String field : msg.substring(2, msg.indexOf("))")).split(";")) {
            int eq = field.indexOf('=');
            if (eq > 0 && field.substring(0, eq).trim().equalsIgnoreCase("alarmNr")) {
                String value = field.substring(eq + 1).trim();
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    public boolean queueHasMessages(String queueName) throws SQLException {
        return hasAnyRow("SELECT 1 FROM MsgQueue WHERE QueueName = ? LIMIT 1", queueName);
    }

    /**
     * Takes the oldest message of the queue (when alarmNumber is given, the oldest one with that
     * alarmNr), or null when there is none. A message is handed out once: the row is deleted, and a
     * row another reader deleted first is skipped.
     */
    public String receiveQueueMsg(String queueName, String alarmNumber) throws SQLException {
        while (true) {
            long id;
            String message;
            try (PreparedStatement stmt = alarmNumber == null
                    ? prepareWith("SELECT ID, Message FROM MsgQueue WHERE QueueName = ? ORDER BY ID LIMIT 1", queueName)
                    : prepareWith("SELECT ID, Message FROM MsgQueue WHERE QueueName = ? AND AlarmNr = ? ORDER BY ID LIMIT 1", queueName, alarmNumber);
                 ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                id = rs.getLong("ID");
                message = rs.getString("Message");
            }
            if (updateRows("DELETE FROM MsgQueue WHERE ID = ?", id) == 1) {
                return message;
            }
        }
    }

    // ---------------------------------------------------------------- settings tables

    /** Reads the Name/Value rows of a settings table (SystemWatchConf, WlrConf, ...) into the properties. */
    public void loadSettings(String tableName, Properties properties) throws SQLException {
        checkSettingsTableName(tableName);
        try (PreparedStatement stmt = testConAndPrepareStatement("SELECT Name, Value FROM `" + tableName + "`");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String name = rs.getString("Name");
                String value = rs.getString("Value");
                if (name != null && value != null) {
                    properties.setProperty(name, value);
                }
            }
        }
    }

    /** Stores every property as a Name/Value row of the settings table, replacing the old value. */
    public void saveSettings(String tableName, Properties properties) throws SQLException {
        checkSettingsTableName(tableName);
        for (String name : properties.stringPropertyNames()) {
            updateRows("INSERT INTO `" + tableName + "` (Name, Value) VALUES (?, ?) ON DUPLICATE KEY UPDATE Value = VALUES(Value)",
                    name, properties.getProperty(name));
        }
    }

    private static void checkSettingsTableName(String tableName) throws SQLException {
        if (tableName == null || !SETTINGS_TABLE_NAME.matcher(tableName).matches()) {
            throw new SQLException("Invalid settings table name: " + tableName);
        }
    }

    // ---------------------------------------------------------------- ipacs / wlr

    public void insertCallbackRetries(String alarmCode, int retries) {
        try {
            updateRows("INSERT INTO CallbackRetries (AlarmCode, Retries) VALUES (?, ?)", alarmCode, retries);
        } catch (SQLException e) {
            logger.error("insertCallbackRetries failed for " + alarmCode, e);
        }
    }

    public void insertIpacsInfo(String info, String hexAlarmType, String alarmCode) throws SQLException {
        updateRows("INSERT INTO IpacsInfo (Info, AlarmType, AlarmCode, Created) VALUES (?, ?, ?, NOW())", info, hexAlarmType, alarmCode);
    }

    public void insertPositionHistory(long time, String alarmCode, int position) throws SQLException {
        updateRows("INSERT INTO PositionHistory (Time, AlarmCode, Position, Created) VALUES (?, ?, ?, NOW())", time, alarmCode, position);
    }

    /** Allocates the user's SIP account, when it exists, to the channel until allocationTimeout (epoch seconds). */
    public void insertSIP(String userName, String channelName, long allocationTimeout) throws SQLException {
        updateRows("UPDATE SipAccounts SET ChannelName = ?, AllocationTimeout = ? WHERE UserName = ?", channelName, allocationTimeout, userName);
    }

    public void insertWLRonline(String ipAddress, String wlrName) throws SQLException {
        int rows = updateRows("UPDATE WLROnline SET WlrName = ?, LastSeen = NOW() WHERE IpAddress = ?", wlrName, ipAddress);
        if (rows == 0) {
            updateRows("INSERT INTO WLROnline (IpAddress, WlrName, LastSeen) VALUES (?, ?, NOW())", ipAddress, wlrName);
        }
    }

    /** Updates latest_contact of the peripheral (alarm code and protocol) in wlrConnectedPeripherals. */
    public void logPeripheralConnection(int protocol, String alarmCode, String personName) {
        try {
            int rows = updateRows("UPDATE wlrConnectedPeripherals SET latest_contact = NOW(), name = ? WHERE alarmCode = ? AND protocol = ?",
                    personName, alarmCode, protocol);
            if (rows == 0) {
                updateRows("INSERT INTO wlrConnectedPeripherals (alarmCode, protocol, latest_contact, name) VALUES (?, ?, NOW(), ?)",
                        alarmCode, protocol, personName);
            }
        } catch (SQLException e) {
            logger.error("logPeripheralConnection failed for " + alarmCode, e);
        }
    }

    // ---------------------------------------------------------------- systemwatch

    public void JarfilesClearHistory() throws SQLException {
        updateRows("DELETE FROM Jarfiles");
    }

    public void jarfileAddInfo(String title, String vendor, String version) throws SQLException {
        updateRows("INSERT INTO Jarfiles (Title, Vendor, Version, Registered) VALUES (?, ?, ?, NOW())", title, vendor, version);
    }

    // ---------------------------------------------------------------- SCAIP

    public void Scaip_set_snu_mre_cre_tnu(String fromUsername, String reference, int snu, int mre, String cre, String tnu) throws SQLException {
        updateRows("UPDATE ScaipAlarms SET StatusNumber = ?, MediaReplyNumber = ?, CallhandlingReply = ?, TransferedNumber = ? "
                + "WHERE FromUsername = ? AND Reference = ?", snu, mre, cre, tnu, fromUsername, reference);
    }

    /** Takes a free meetme conference for the client's ip:port; "" when none is free. */
    public String scaipAllocateMeetmeConference(String receivedFromIpPort) throws SQLException {
        String existing = selectString("SELECT ConferenceName FROM ScaipMeetmeConferences WHERE AllocatedBy = ? LIMIT 1", receivedFromIpPort);
        if (existing != null) {
            return existing;
        }
        while (true) {
            String free = selectString("SELECT ConferenceName FROM ScaipMeetmeConferences WHERE AllocatedBy IS NULL ORDER BY ConferenceName LIMIT 1");
            if (free == null) {
                return "";
            }
            if (updateRows("UPDATE ScaipMeetmeConferences SET AllocatedBy = ?, AllocatedTime = NOW() WHERE ConferenceName = ? AND AllocatedBy IS NULL",
                    receivedFromIpPort, free) == 1) {
                return free;
            }
        }
    }

    public void scaipDeallocateMeetmeConference(String receivedFromIpPort) throws SQLException {
        updateRows("UPDATE ScaipMeetmeConferences SET AllocatedBy = NULL, AllocatedTime = NULL WHERE AllocatedBy = ?", receivedFromIpPort);
    }

    public void scaipFreeOldMeetmeAllocations(long minutes) throws SQLException {
        updateRows("UPDATE ScaipMeetmeConferences SET AllocatedBy = NULL, AllocatedTime = NULL "
                + "WHERE AllocatedTime < DATE_SUB(NOW(), INTERVAL ? MINUTE)", minutes);
    }

    public void scaipLimitAlarmHistory(long minutes) throws SQLException {
        updateRows("DELETE FROM ScaipAlarms WHERE Created < DATE_SUB(NOW(), INTERVAL ? MINUTE)", minutes);
    }

    /** The stored SCAIP message with this row id. */
    public ScaipMessage scaipGetMessage(String alarmRowId) throws SQLException {
        try (PreparedStatement stmt = prepareWith("SELECT * FROM ScaipAlarms WHERE Id = ?", alarmRowId);
             ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("No SCAIP message with id " + alarmRowId);
            }
            return scaipMessageOfRow(rs);
        }
    }

    /** The newest message with the same sender and reference within timeoutSecs, or null. */
    public ScaipMessage scaipMessageExists(String fromUsername, String reference, int timeoutSecs) throws SQLException {
        try (PreparedStatement stmt = prepareWith("SELECT * FROM ScaipAlarms WHERE FromUsername = ? AND Reference = ? "
                + "AND Created > DATE_SUB(NOW(), INTERVAL ? SECOND) ORDER BY Id DESC LIMIT 1", fromUsername, reference, timeoutSecs);
             ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? scaipMessageOfRow(rs) : null;
        }
    }

    /**
     * The meetme conference of the newest SCAIP message from the caller (a SIP URI or user name)
     * within timeoutSecs; "" when there is none.
     */
    public String scaipLookupMeetmeConference(String from, int timeoutSecs) throws SQLException {
        String user = from == null ? "" : from;
        int pos = user.toLowerCase().indexOf("sip:");
        if (pos >= 0) {
            user = user.substring(pos + 4);
        }
        pos = user.indexOf('@');
        if (pos >= 0) {
            user = user.substring(0, pos);
        }
        String conference = selectString("SELECT Meetme FROM ScaipAlarms WHERE FromUsername = ? AND Meetme IS NOT NULL AND Meetme <> '' "
                + "AND Created > DATE_SUB(NOW(), INTERVAL ? SECOND) ORDER BY Id DESC LIMIT 1", user, timeoutSecs);
        return conference == null ? "" : conference;
    }

    public ScaipServerSettings ScaipGetServerSettings() throws SQLException {
        testConnection();
        ScaipServerSettings settings = new ScaipServerSettings();
        settings.loadFromDb(con);
        return settings;
    }

    private ScaipMessage scaipMessageOfRow(ResultSet rs) throws SQLException {
        ScaipMessage msg = new ScaipMessage();
        msg.from = rs.getString("FromUri");
        msg.fromUsername = rs.getString("FromUsername");
        msg.to = rs.getString("ToUri");
        msg.requrl = rs.getString("ReqUrl");
        msg.receivedFromIpPort = rs.getString("ReceivedFromIpPort");
        msg.rawBody = rs.getString("RawBody");
        msg.decodedBody = rs.getString("DecodedBody");
        msg.messageHasError = rs.getBoolean("MessageHasError");
        msg.messageErrorNumber = rs.getInt("MessageErrorNumber");
        msg.reference = rs.getString("Reference");
        msg.controllerID = rs.getString("ControllerId");
        msg.deviceType = rs.getString("DeviceType");
        msg.messageType = rs.getString("MessageType");
        msg.statusCode = rs.getString("StatusCode");
        msg.geoCoordinates = rs.getString("GeoCoordinates");
        msg.statusNumber = rs.getInt("StatusNumber");
        msg.mediaReplyNumber = rs.getInt("MediaReplyNumber");
        msg.callHandling = rs.getString("CallHandling");
        String callerIds = rs.getString("CallerIds");
        msg.callerIds = new LinkedList<>();
        if (callerIds != null && !callerIds.isEmpty()) {
            for (String id : callerIds.split(",")) {
                msg.callerIds.add(id);
            }
        }
        msg.isVoice = rs.getBoolean("IsVoice");
        msg.alarmReceiverPhoneNumber = rs.getString("AlarmReceiverPhoneNumber");
        msg.callhandlingReply = rs.getString("CallhandlingReply");
        msg.transferedNumber = rs.getString("TransferedNumber");
        return msg;
    }

    // ---------------------------------------------------------------- SCAIP

    /**
     * The callback settings of the most specific ScaipAlarmCodeBehaviour row whose CidPattern (a
     * LIKE pattern, % and _ allowed) matches the controller id; null when no row matches.
     */
    public ScaipServerSettings ScaipPatternMatchCID(String controllerId) throws SQLException {
        try (PreparedStatement stmt = prepareWith("SELECT * FROM ScaipAlarmCodeBehaviour WHERE ? LIKE CidPattern "
                + "ORDER BY LENGTH(CidPattern) DESC LIMIT 1", controllerId);
             ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            ScaipServerSettings settings = new ScaipServerSettings();
            settings.loadFromAlarmCodeBehaviourLookupTableRow(rs);
            return settings;
        }
    }

    /** True when the most specific ScaipAlarmCodeBehaviour row for the controller id asks for SIP over GSM. */
    public boolean shouldUseSipOverGsm(String controllerId) throws SQLException {
        String value = selectString("SELECT UseSipOverGsm FROM ScaipAlarmCodeBehaviour WHERE ? LIKE CidPattern "
                + "ORDER BY LENGTH(CidPattern) DESC LIMIT 1", controllerId);
        return "1".equals(value);
    }

    /** Stores a new SCAIP message and returns its row id (ScaipAlarms.Id). */
    public int scaipSaveMessage(ScaipMessage msg) throws SQLException {
        String callerIds = msg.callerIds == null ? null : String.join(",", msg.callerIds);
        return (int) runInsert("INSERT INTO ScaipAlarms (FromUri, FromUsername, ToUri, ReqUrl, ReceivedFromIpPort, RawBody, DecodedBody, "
                        + "MessageHasError, MessageErrorNumber, Reference, ControllerId, DeviceType, MessageType, StatusCode, GeoCoordinates, "
                        + "StatusNumber, MediaReplyNumber, CallHandling, CallerIds, IsVoice, AlarmReceiverPhoneNumber, CallhandlingReply, "
                        + "TransferedNumber, Created) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NOW())",
                msg.from, msg.fromUsername, msg.to, msg.requrl, msg.receivedFromIpPort, msg.rawBody, msg.decodedBody,
                msg.messageHasError, msg.messageErrorNumber, msg.reference, msg.controllerID, msg.deviceType, msg.messageType,
                msg.statusCode, msg.geoCoordinates, msg.statusNumber, msg.mediaReplyNumber, msg.callHandling, callerIds,
                msg.isVoice, msg.alarmReceiverPhoneNumber, msg.callhandlingReply, msg.transferedNumber);
    }

    public void scaipSetMediaReply(String fromUsername, String reference, int mediaReply) throws SQLException {
        updateRows("UPDATE ScaipAlarms SET MediaReplyNumber = ? WHERE FromUsername = ? AND Reference = ?",
                mediaReply, fromUsername, reference);
    }

    public void scaipSetMeetmeForMessage(ScaipMessage msg, String meetmeConference) throws SQLException {
        updateRows("UPDATE ScaipAlarms SET Meetme = ? WHERE FromUsername = ? AND Reference = ?",
                meetmeConference, msg.fromUsername, msg.reference);
    }

    public void scaipUpdateMessageStatus(String fromUsername, String reference, int statusNumber) throws SQLException {
        updateRows("UPDATE ScaipAlarms SET StatusNumber = ? WHERE FromUsername = ? AND Reference = ?",
                statusNumber, fromUsername, reference);
    }

    /**
     * General alarm type of the message's device type and status code (AlarmType2ProtocolScaip).
     * Without a matching row the general alarm type 1 is used, as ScaipDecoder does on errors.
     */
    public int scaipTranslateAlarmToGeneralAlarmType(ScaipMessage msg) throws SQLException {
        String type = selectString("SELECT AlarmTypeID FROM AlarmType2ProtocolScaip WHERE DeviceType = ? AND StatusCode = ? "
                + "ORDER BY AlarmType2ProtolcolID LIMIT 1", msg.deviceType, msg.statusCode);
        if (type == null) {
            logger.warn("No SCAIP alarm type for dty=" + msg.deviceType + ", stc=" + msg.statusCode + "; using general alarm type 1");
            return 1;
        }
        return Integer.parseInt(type.trim());
    }

    // ---------------------------------------------------------------- phone lines and line usage

    /** Seconds since the last call on the phone line began (LineUsage), "" when it has none. */
    public String secondsSinceLastAlarmTimeForPhoneLine(int phoneLineId) throws SQLException {
        String seconds = selectString("SELECT TIMESTAMPDIFF(SECOND, MAX(Created), NOW()) FROM LineUsage WHERE PhoneLineID = ?", phoneLineId);
        return seconds == null ? "" : seconds;
    }

    /** Marks the line busy (a ChannelUsage row) or free again. */
    public void setChannelInUse(int phoneLineId, boolean inUse) throws SQLException {
        if (inUse) {
            updateRows("INSERT INTO ChannelUsage (PhoneLineID, Created) VALUES (?, NOW()) ON DUPLICATE KEY UPDATE Created = NOW()", phoneLineId);
        } else {
            updateRows("DELETE FROM ChannelUsage WHERE PhoneLineID = ?", phoneLineId);
        }
    }

    /**
     * Stores the result of a line test (1 ok, 0 failed) and returns true when it differs from the
     * stored result of an earlier test. A first result counts as no change. systemState is not
     * needed: the result is kept in the line's own row.
     */
    public boolean setPhoneLineTestResult(int systemState, int phoneLineId, int result) throws SQLException {
        String previous = selectString("SELECT TestResult FROM PhoneLines WHERE PhoneLineID = ?", phoneLineId);
        updateRows("UPDATE PhoneLines SET TestResult = ?, TestResultTime = NOW() WHERE PhoneLineID = ?", result, phoneLineId);
        return previous != null && Integer.parseInt(previous.trim()) != result;
    }

    /** Starts a usage record for the line and returns its id, -1 when none was made. */
    public int startPhoneLineUsage(int systemState, int phoneLineId) throws SQLException {
        return (int) runInsert("INSERT INTO LineUsage (PhoneLineID, SystemState, Created) VALUES (?, ?, NOW())", phoneLineId, systemState);
    }

    /** Ends the open usage record(s) of the line. */
    public void stopPhoneLineUsage(int phoneLineId) throws SQLException {
        updateRows("UPDATE LineUsage SET Stopped = NOW() WHERE PhoneLineID = ? AND Stopped IS NULL", phoneLineId);
    }

    public void updatePhoneLineUsage(int phoneLineUsageId, String alarmCode) throws SQLException {
        updateRows("UPDATE LineUsage SET AlarmCode = ? WHERE ID = ?", alarmCode, phoneLineUsageId);
    }

    /** The relative time reported by the alarm unit, stored on the usage record of the call. */
    public void storeCallerWaitingTime(int phoneLineUsageId, int phoneLineId, long relativeTime) throws SQLException {
        updateRows("UPDATE LineUsage SET CallerWaitingTime = ? WHERE ID = ? AND PhoneLineID = ?", relativeTime, phoneLineUsageId, phoneLineId);
    }

    public void updatePhoneLineAllocationTimeout(String phoneLineId, long timeout) throws SQLException {
        PhoneLines.updatePhoneLineAllocationTimeout(this, logger, phoneLineId, timeout);
    }

    /**
     * Extends the pocket trigger allocation of the alarm. An empty ptId extends the allocation of
     * the alarm whoever holds it.
     */
    public void updatePTAllocationTimeout(String ptId, String alarmCode, String alarmNr, long timeout) throws SQLException {
        updateRows("UPDATE PTAllocations SET AllocationTimeout = ? WHERE AlarmCode = ? AND AlarmNr = ? AND (? = '' OR ActionID = ?)",
                timeout, alarmCode, alarmNr, ptId == null ? "" : ptId, ptId);
    }

    // ---------------------------------------------------------------- system status

    /** "1" asks SystemWatch to restart the general server, "0" clears the request. */
    public void setRestartFlag(String flag) throws SQLException {
        updateRows("INSERT INTO SystemStatus (Id, RestartFlag) VALUES (1, ?) ON DUPLICATE KEY UPDATE RestartFlag = VALUES(RestartFlag)", flag);
    }

    /** Storage state from DatabaseWatch: 2 full, 1 limited, 0 none. */
    public void setSystemState(int systemState) throws SQLException {
        updateRows("INSERT INTO SystemStatus (Id, SystemState) VALUES (1, ?) ON DUPLICATE KEY UPDATE SystemState = VALUES(SystemState)", systemState);
    }

    public void setCobsOnlineStatus(boolean online) throws SQLException {
        if (updateRows("UPDATE CobsStatus SET Online = ?, Updated = NOW()", online ? 1 : 0) == 0) {
            updateRows("INSERT INTO CobsStatus (Online, Updated) VALUES (?, NOW())", online ? 1 : 0);
        }
    }

    public void storeDebug(String text) throws SQLException {
        updateRows("INSERT INTO DebugLog (Message, Created) VALUES (?, NOW())", text);
    }

    /** Keeps an alarm that no step could hand over, for later follow-up. */
    public void storeUnhandledAlarm(GenericMessage message) throws SQLException {
        updateRows("INSERT INTO UnhandledAlarms (AlarmCode, AlarmSerialNumber, GeneralAlarmType, ProtocolID, AlarmTypeInProtocol, Created) "
                        + "VALUES (?, ?, ?, ?, ?, NOW())",
                message.getAlarmCode(), message.getAlarmSerialNumber(), message.getGeneralAlarmType(), message.getProtocolID(),
                message.getAlarmTypeInProtocol());
    }

    /**
     * Stores how many seconds the TES clock (dateTime, "yyyyMMddHHmmss") is ahead of this server's
     * clock; getCorrectedCurrentDate adds it.
     */
    public void updateCurrentTime(String dateTime) throws SQLException {
        String delta = selectString("SELECT TIMESTAMPDIFF(SECOND, NOW(), ?)", dateTime);
        if (delta == null) {
            logger.error("Unreadable date and time from TES, clock difference not stored: " + dateTime);
            return;
        }
        updateRows("INSERT INTO TimeCorrection (Id, TesDiffSeconds, Updated) VALUES (1, ?, NOW()) "
                + "ON DUPLICATE KEY UPDATE TesDiffSeconds = VALUES(TesDiffSeconds), Updated = NOW()", Long.parseLong(delta));
    }

    // ---------------------------------------------------------------- GPRS clients (mobile app)

    public void setGcmTokenValid(String actionId, boolean valid) {
        try {
            updateRows("UPDATE GprsClients SET GcmTokenValid = ? WHERE ActionID = ?", valid ? 1 : 0, actionId);
        } catch (SQLException e) {
            logger.error("setGcmTokenValid failed for " + actionId, e);
        }
    }

    public void updateGcmKeepAlive(String actionId, boolean keepAlive) {
        try {
            updateRows("UPDATE GprsClients SET GcmKeepAlive = ? WHERE ActionID = ?", keepAlive ? 1 : 0, actionId);
        } catch (SQLException e) {
            logger.error("updateGcmKeepAlive failed for " + actionId, e);
        }
    }

    /** A new push token is valid until the client reports otherwise. */
    public void updateGcmToken(String actionId, String token) throws SQLException {
        updateRows("UPDATE GprsClients SET GcmToken = ?, GcmTokenValid = 1 WHERE ActionID = ?", token, actionId);
    }

    public boolean shouldSendsKeepAlive(String actionId) throws SQLException {
        return "1".equals(selectString("SELECT GcmKeepAlive FROM GprsClients WHERE ActionID = ? LIMIT 1", actionId));
    }

    public void updateDepartment(String actionId, String department) throws SQLException {
        updateRows("UPDATE GprsClients SET Department = ? WHERE ActionID = ?", department, actionId);
    }

    /** Points the presence rows of the person at the GPRS client of the action that logged in. */
    public void updatePresenceWithActionID(String personnelGuid, String actionId) throws SQLException {
        updateRows("UPDATE Presence SET GprsClientId = (SELECT ID FROM GprsClients WHERE ActionID = ? LIMIT 1) WHERE PersonnelGUID = ?",
                actionId, personnelGuid);
    }

    /**
     * Records that the alarm was pushed to each client. A client that already had the alarm gets
     * its received/accepted/rejected marks cleared.
     */
    public void updateRestAlarmIdPushedToGprsClientIds(List<String> gprsClientIds, GenericMessage message) {
        String alarmId = message.getAlarmSerialNumber();
        for (String gprsClientId : gprsClientIds) {
            try {
                if (updateRows("UPDATE RestAlarmIdPushedToGprsClientIds SET received = 0, accepted = 0, rejected = 0 "
                        + "WHERE alarmId = ? AND gprsClientId = ?", alarmId, gprsClientId) == 0) {
                    updateRows("INSERT INTO RestAlarmIdPushedToGprsClientIds (alarmId, gprsClientId) VALUES (?, ?)", alarmId, gprsClientId);
                }
            } catch (SQLException e) {
                logger.error("updateRestAlarmIdPushedToGprsClientIds failed for " + alarmId + " / " + gprsClientId, e);
            }
        }
    }

    // ---------------------------------------------------------------- SMP

    /**
     * Stores the firmware-upgrade directive from SMP for the unit. Without an upgrade the unit's
     * redirection address is cleared, so it is no longer redirected.
     */
    public void setSMPAudDirectiveRedirect(String serialNo, boolean firmwareUpgrade, int customerId, String customerName,
                                           int districtId, String districtName) {
        try {
            updateRows("INSERT INTO SmpAudDirective (SerialNo, FirmwareUpgrade, CustomerId, CustomerName, DistrictId, DistrictName, Updated) "
                            + "VALUES (?, ?, ?, ?, ?, ?, NOW()) ON DUPLICATE KEY UPDATE FirmwareUpgrade = VALUES(FirmwareUpgrade), "
                            + "CustomerId = VALUES(CustomerId), CustomerName = VALUES(CustomerName), DistrictId = VALUES(DistrictId), "
                            + "DistrictName = VALUES(DistrictName), Updated = NOW()",
                    serialNo, firmwareUpgrade ? 1 : 0, customerId, customerName, districtId, districtName);
            if (!firmwareUpgrade) {
                updateRows("UPDATE SmpAudDirective SET RedirectionAddress = NULL WHERE SerialNo = ?", serialNo);
            }
        } catch (SQLException e) {
            logger.error("setSMPAudDirectiveRedirect failed for " + serialNo, e);
        }
    }

    /** 0 none, 1 measure, 2 reset. */
    public void setSMPAudDirectiveSuperCapTestMode(String serialNo, int superCapTestMode) {
        try {
            updateRows("INSERT INTO SmpAudDirective (SerialNo, SuperCapTestMode, Updated) VALUES (?, ?, NOW()) "
                    + "ON DUPLICATE KEY UPDATE SuperCapTestMode = VALUES(SuperCapTestMode), Updated = NOW()", serialNo, superCapTestMode);
        } catch (SQLException e) {
            logger.error("setSMPAudDirectiveSuperCapTestMode failed for " + serialNo, e);
        }
    }

    public void smpAddBufferedPing(String pingData, String serverUrl) throws SQLException {
        updateRows("INSERT INTO SmpBufferedPings (PingData, ServerUrl, Created) VALUES (?, ?, NOW())", pingData, serverUrl);
    }

    public int smpGetBufferedPingCount() throws SQLException {
        String count = selectString("SELECT COUNT(*) FROM SmpBufferedPings");
        return count == null ? 0 : Integer.parseInt(count);
    }

    public List<String> smpGetBufferedPingServerUrls() throws SQLException {
        return selectStrings("SELECT DISTINCT ServerUrl FROM SmpBufferedPings");
    }

    /** Buffered pings of one server, oldest first; keys Id, PingData, ServerUrl. */
    public List<Map<String, String>> smpGetBufferedPingRows(String serverUrl) throws SQLException {
        return rowMaps("SELECT Id, PingData, ServerUrl FROM SmpBufferedPings WHERE ServerUrl = ? ORDER BY Id", serverUrl);
    }

    /** Deletes the pings listed as "id,id,id" (a trailing comma is allowed). */
    public void smpDeleteSentPings(String commaSeparatedIds) throws SQLException {
        List<Long> ids = new ArrayList<>();
        for (String id : commaSeparatedIds.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.parseLong(id.trim()));
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
        updateRows("DELETE FROM SmpBufferedPings WHERE Id IN (" + marks + ")", ids.toArray());
    }

    /** One ping upload result; utcEndTime is the last second (epoch) of the UTC hour it counts for. */
    public void smpAddPingStatistics(String utcEndTime, String serverUrl, String serialNumber, float responseTime, boolean success) throws SQLException {
        updateRows("INSERT INTO SmpPingStatistics (UtcEndTime, ServerUrl, SerialNumber, ResponseTime, Success) VALUES (?, ?, ?, ?, ?)",
                Long.parseLong(utcEndTime.trim()), serverUrl, serialNumber, responseTime, success ? 1 : 0);
    }

    /** Moves the statistics of every hour that ended at or before hourEnd into the backup table, in one transaction. */
    public void smpUtcMoveLastHourToBackupHourTable(long hourEnd) throws SQLException {
        inTransaction(() -> {
            updateRows("INSERT INTO SmpPingStatisticsBackup (UtcEndTime, ServerUrl, SerialNumber, ResponseTime, Success) "
                    + "SELECT UtcEndTime, ServerUrl, SerialNumber, ResponseTime, Success FROM SmpPingStatistics WHERE UtcEndTime <= ?", hourEnd);
            updateRows("DELETE FROM SmpPingStatistics WHERE UtcEndTime <= ?", hourEnd);
        });
    }

    /**
     * The backup statistics summed per hour, server and unit: heartbeats, successful uploads and
     * the mean response time of the successful ones.
     */
    public JSONArray smpGetHeartBeatStatisticsRows() throws SQLException {
        JSONArray rows = new JSONArray();
        try (PreparedStatement stmt = prepareWith("SELECT UtcEndTime, ServerUrl, SerialNumber, COUNT(*) AS Heartbeats, "
                + "SUM(Success) AS Successful, AVG(CASE WHEN Success = 1 THEN ResponseTime END) AS ResponseTime "
                + "FROM SmpPingStatisticsBackup GROUP BY UtcEndTime, ServerUrl, SerialNumber ORDER BY UtcEndTime, SerialNumber");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                JSONObject row = new JSONObject();
                row.put("utcEndTime", rs.getLong("UtcEndTime"));
                row.put("serverUrl", rs.getString("ServerUrl"));
                row.put("serialNumber", rs.getString("SerialNumber"));
                row.put("heartbeats", rs.getInt("Heartbeats"));
                row.put("successful", rs.getInt("Successful"));
                row.put("responseTime", rs.getDouble("ResponseTime"));
                rows.put(row);
            }
        }
        return rows;
    }

    public void smpStatisticsDeleteSentBackup() throws SQLException {
        updateRows("DELETE FROM SmpPingStatisticsBackup");
    }

    /** Seconds to add to this server's clock to get UTC, from the internet clock check. */
    public void smpUpdateUtcCorrection(long seconds) throws SQLException {
        updateRows("INSERT INTO TimeCorrection (Id, SmpUtcCorrectionSeconds, Updated) VALUES (1, ?, NOW()) "
                + "ON DUPLICATE KEY UPDATE SmpUtcCorrectionSeconds = VALUES(SmpUtcCorrectionSeconds), Updated = NOW()", seconds);
    }

    // ---------------------------------------------------------------- TES alarm data

    public boolean tesAlarmSequenceIdExists(String sequenceId) throws SQLException {
        testConnection();
        return TesAlarmHelper.INSTANCE.sequenceHasSteps(sequenceId, con);
    }

    /** The translated type of TranslateAlarmTypes for the protocol, or the type itself untranslated. */
    public TranslatedAlarmType translateAlarmType(int alarmType, int protocol) throws SQLException {
        String translated = selectString("SELECT TranslatedAlarmType FROM TranslateAlarmTypes WHERE ProtocolID = ? AND AlarmType = ?",
                protocol, alarmType);
        if (translated == null) {
            return new TranslatedAlarmType(alarmType, false);
        }
        return new TranslatedAlarmType(Integer.parseInt(translated.trim()), true);
    }

    /** Saves the person fetched from TES as the local copy for the alarm code (PatientsInfo). */
    public void updatePersonInfoAndAlarmCode(PersonInfo personInfo, String alarmCode) throws SQLException {
        String alarmCodes = getAlarmCodes(personInfo);
        if (alarmCodes.isEmpty()) {
            alarmCodes = alarmCode;
        }
        String secretPersonInfo;
        try {
            secretPersonInfo = new CryptoHelper().encrypt(new Gson().toJson(personInfo));
        } catch (Exception e) {
            throw new SQLException("Could not encrypt person info for " + alarmCode, e);
        }
        updateRows("INSERT INTO PatientsInfo (patientsId, alarmCode, personInfo) VALUES (?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE alarmCode = VALUES(alarmCode), personInfo = VALUES(personInfo)",
                personInfo.getId(), alarmCodes, secretPersonInfo);
    }

    /**
     * Whether alarm sequences come from the unified interface (TES) for this alarm: system
     * parameter 108 for the battery alarm types listed in BatteryAlarmTypes, else parameter 95.
     */
    public boolean useAlarmSequencesFromUnified(int protocolId, String alarmTypeInProtocol) throws SQLException {
        if (hasAnyRow("SELECT 1 FROM BatteryAlarmTypes WHERE ProtocolID = ? AND AlarmTypeInProtocol = ?", protocolId, alarmTypeInProtocol)) {
            return SystemParameter(SystemParameter.Bool.UseAlarmSequencesFromUnifiedInterfaceForBatteryAlarmTypes);
        }
        return SystemParameter(SystemParameter.Bool.UseAlarmSequencesFromUnifiedInterface);
    }

    /** Whether alarm text and type come from the unified interface (system parameter 97). */
    public boolean useDataFromUnifiedInterface(int protocolId, String alarmTypeInProtocol) {
        boolean use = SystemParameter(SystemParameter.Bool.UseAlarmTextAndAlarmTypeFromUnifiedInterface);
        logger.debug("useDataFromUnifiedInterface protocol=" + protocolId + " type=" + alarmTypeInProtocol + ": " + use);
        return use;
    }

    // ---------------------------------------------------------------- IPACS

    public void updateCallbackRetries(String alarmCode, int retries) {
        try {
            updateRows("UPDATE CallbackRetries SET Retries = ? WHERE AlarmCode = ?", retries, alarmCode);
        } catch (SQLException e) {
            logger.error("updateCallbackRetries failed for " + alarmCode, e);
        }
    }

    // ---------------------------------------------------------------- TES Direkt (voice menu)

    /** A new unique file name (no folder, no extension) for a recorded message. */
    public String tesDirekt_generateMessageFilename() throws SQLException {
        return selectString("SELECT CONCAT('msg_', DATE_FORMAT(NOW(), '%Y%m%d%H%i%s'), '_', UUID_SHORT())");
    }

    /** Stores a common message that stays valid for hoursTimeout hours; returns its id. */
    public long tesDirekt_addCommonMessage(String messageFilename, long hoursTimeout) throws SQLException {
        return runInsert("INSERT INTO TesDirektCommonMessages (MessageFilename, Created, ValidUntil) VALUES (?, NOW(), NOW() + INTERVAL ? HOUR)",
                messageFilename, hoursTimeout);
    }

    public long tesDirekt_addPatientMessage(String messageFilename, String alarmCode) throws SQLException {
        return runInsert("INSERT INTO TesDirektPatientMessages (MessageFilename, AlarmCode, Created) VALUES (?, ?, NOW())",
                messageFilename, alarmCode);
    }

    public long tesDirekt_addPrivateMessage(String messageFilename, String personalCode) throws SQLException {
        return runInsert("INSERT INTO TesDirektPrivateMessages (MessageFilename, PersonalCode, Created) VALUES (?, ?, NOW())",
                messageFilename, personalCode);
    }

    /** Valid common messages that personalCode has not marked as read; keys Id, MessageFilename. */
    public List<Map<String, String>> tesDirekt_getListOfCommonMessages(String personalCode) throws SQLException {
        return rowMaps("SELECT Id, MessageFilename FROM TesDirektCommonMessages m WHERE ValidUntil > NOW() AND NOT EXISTS "
                + "(SELECT 1 FROM TesDirektCommonMessagesRead r WHERE r.MessageId = m.Id AND r.PersonalCode = ?) ORDER BY Id", personalCode);
    }

    public List<Map<String, String>> tesDirekt_getListOfPatientMessages(String alarmCode) throws SQLException {
        return rowMaps("SELECT Id, MessageFilename, AlarmCode FROM TesDirektPatientMessages WHERE AlarmCode = ? ORDER BY Id", alarmCode);
    }

    public List<Map<String, String>> tesDirekt_getListOfPrivateMessages(String personalCode) throws SQLException {
        return rowMaps("SELECT Id, MessageFilename FROM TesDirektPrivateMessages WHERE PersonalCode = ? ORDER BY Id", personalCode);
    }

    /** File name of a patient message, "" when it does not exist. */
    public String tesDirekt_getPatientMessageFilename(long messageId) throws SQLException {
        String name = selectString("SELECT MessageFilename FROM TesDirektPatientMessages WHERE Id = ?", messageId);
        return name == null ? "" : name;
    }

    public void tesDirekt_markCommonMessagesAsRead(String id, String personalCode) throws SQLException {
        updateRows("INSERT IGNORE INTO TesDirektCommonMessagesRead (MessageId, PersonalCode, ReadTime) VALUES (?, ?, NOW())", id, personalCode);
    }

    public void tesDirekt_removeCommonMessage(String id) throws SQLException {
        updateRows("DELETE FROM TesDirektCommonMessagesRead WHERE MessageId = ?", id);
        updateRows("DELETE FROM TesDirektCommonMessages WHERE Id = ?", id);
    }

    public void tesDirekt_removePatientMessage(String id) throws SQLException {
        updateRows("DELETE FROM TesDirektPatientMessages WHERE Id = ?", id);
    }

    public void tesDirekt_removePrivateMessage(String id) throws SQLException {
        updateRows("DELETE FROM TesDirektPrivateMessages WHERE Id = ?", id);
    }

    /** Registers the start of a visit. */
    public void tesDirekt_regPresenceIndication(String personalCode, String alarmCode, String alarmSerialNumber, String dateTime) throws SQLException {
        updateRows("INSERT INTO TesDirektPresenceIndication (PersonalCode, AlarmCode, AlarmSerialNumber, PresenceDateTime) VALUES (?, ?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE AlarmSerialNumber = VALUES(AlarmSerialNumber), PresenceDateTime = VALUES(PresenceDateTime)",
                personalCode, alarmCode, alarmSerialNumber, dateTime);
    }

    public boolean tesDirekt_presenceIndicationAlreadyRegistered(String personalCode, String alarmCode) throws SQLException {
        return hasAnyRow("SELECT 1 FROM TesDirektPresenceIndication WHERE PersonalCode = ? AND AlarmCode = ?", personalCode, alarmCode);
    }

    public void tesDirekt_deletePresenceIndication(String personalCode, String alarmCode) throws SQLException {
        updateRows("DELETE FROM TesDirektPresenceIndication WHERE PersonalCode = ? AND AlarmCode = ?", personalCode, alarmCode);
    }

    /** Alarm serial number of the started visit, "" when there is none. */
    public String tesDirekt_getAlarmSerialNumberFromPresenceIndication(String personalCode, String alarmCode) throws SQLException {
        String serial = selectString("SELECT AlarmSerialNumber FROM TesDirektPresenceIndication WHERE PersonalCode = ? AND AlarmCode = ?",
                personalCode, alarmCode);
        return serial == null ? "" : serial;
    }

    /**
     * Visits of personalCode at other alarm codes that were started within limitHours and never
     * stopped, oldest first; keys AlarmCode, AlarmSerialNumber, PresenceDateTime (yyyy-MM-dd HH:mm:ss).
     */
    public List<Map<String, String>> tesDirekt_listOfOtherUnfinishedVisits(String alarmCode, String personalCode, String limitHours) throws SQLException {
        return rowMaps("SELECT AlarmCode, AlarmSerialNumber, DATE_FORMAT(PresenceDateTime, '%Y-%m-%d %H:%i:%s') AS PresenceDateTime "
                        + "FROM TesDirektPresenceIndication WHERE PersonalCode = ? AND AlarmCode <> ? "
                        + "AND PresenceDateTime > NOW() - INTERVAL ? HOUR ORDER BY PresenceDateTime",
                personalCode, alarmCode, limitHours == null ? null : limitHours.trim());
    }

    /** The IP channels logged on now; TES Direkt sends its registrations to each of them. */
    public List<String> tesDirekt_getAllIpChannels() throws SQLException {
        return getOnlineIPChannels();
    }

    /** Alarm code of the care recipient with this phone number (PersonInfoList), "" when unknown. */
    public String tesDirekt_lookUpAlarmCodeForPhoneNumber(String phoneNumber) throws SQLException {
        String alarmCode = selectString("SELECT AlarmCode FROM PersonInfoList WHERE PhoneNumber = ? LIMIT 1", phoneNumber);
        return alarmCode == null ? "" : alarmCode;
    }

    public boolean tesDirekt_verifyAlarmCode(String alarmCode) throws SQLException {
        return hasAnyRow("SELECT 1 FROM PersonInfoList WHERE AlarmCode = ?", alarmCode);
    }

    /** True when the personal code belongs to a person in the authentication list from TES. */
    public boolean tesDirekt_verifyPersonnelID(String personalId) throws SQLException {
        return hasAnyRow("SELECT 1 FROM AuthenticationInfo WHERE PersonnelID = ?", personalId);
    }

    // ---------------------------------------------------------------- TES lists in XML (DataResponse)

    private Document parseTesXml(String xml) throws ParserConfigurationException, SQLException {
        try {
            // As in IpClient: a document type declaration, and with it any external entity, is refused.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (SAXException | IOException e) {
            throw new SQLException("Unreadable XML from TES: " + e.getMessage(), e);
        }
    }

    /** Text of the first element with this name inside item, "" when there is none. */
    private static String childText(Element item, String name) {
        NodeList nodes = item.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static List<Element> elements(Document doc, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = doc.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    /**
     * Runs the statements of work as one transaction on the connection, one such transaction at a
     * time in this process: the imports that replace a table's rows run on connections of their
     * own, and two of them deleting and inserting the same rows at once deadlock in MariaDB.
     */
    private void inTransaction(SqlWork work) throws SQLException {
        synchronized (DbApi.class) {
            testConnection();
            boolean autoCommit = con.getAutoCommit();
            con.setAutoCommit(false);
            try {
                work.run();
                con.commit();
            } catch (SQLException e) {
                con.rollback();
                throw e;
            } finally {
                con.setAutoCommit(autoCommit);
            }
        }
    }

    private interface SqlWork {
        void run() throws SQLException;
    }

    /** Replaces ALARM_REASON with the reasons (ReasonID, ReasonText, ReasonType) of the TES list. */
    public void updateReasonList(String xml) throws ParserConfigurationException, SQLException {
        Document doc = parseTesXml(xml);
        Map<String, String[]> reasons = new LinkedHashMap<>();
        for (Element id : elements(doc, "ReasonID")) {
            Element reason = (Element) id.getParentNode();
            reasons.put(id.getTextContent().trim(), new String[] {childText(reason, "ReasonText"), childText(reason, "ReasonType")});
        }
        storeReasons(reasons);
    }

    /** Replaces ALARM_REASON with the reasons fetched over REST. */
    public void updateReasonList(List<AlarmReasons.AlarmReason> alarmReasons) throws SQLException {
        Map<String, String[]> reasons = new LinkedHashMap<>();
        for (AlarmReasons.AlarmReason reason : alarmReasons) {
            reasons.put(reason.id, new String[] {reason.name, ""});
        }
        storeReasons(reasons);
    }

    private void storeReasons(Map<String, String[]> reasons) throws SQLException {
        inTransaction(() -> {
            updateRows("DELETE FROM ALARM_REASON");
            for (Map.Entry<String, String[]> reason : reasons.entrySet()) {
                updateRows("INSERT INTO ALARM_REASON (ReasonID, ReasonText, ReasonType) VALUES (?, ?, ?)",
                        reason.getKey(), reason.getValue()[0], reason.getValue()[1]);
            }
        });
    }

    /**
     * Stores the AuthenticationInfo items (UserName, Password, PersonnelID, PersonnelName,
     * PersonnelGUID) of the TES list. update adds to and changes the stored list; otherwise the
     * list replaces it. Returns true when the list was stored.
     */
    public boolean updateAuthenticationList(String xml, boolean update) throws ParserConfigurationException, SQLException {
        Document doc = parseTesXml(xml);
        List<Element> items = elements(doc, "AuthenticationInfo");
        inTransaction(() -> {
            if (!update) {
                updateRows("DELETE FROM AuthenticationInfo");
            }
            for (Element item : items) {
                updateRows("INSERT INTO AuthenticationInfo (UserName, Password, PersonnelID, PersonnelName, PersonnelGUID) VALUES (?, ?, ?, ?, ?) "
                                + "ON DUPLICATE KEY UPDATE Password = VALUES(Password), PersonnelID = VALUES(PersonnelID), "
                                + "PersonnelName = VALUES(PersonnelName), PersonnelGUID = VALUES(PersonnelGUID)",
                        childText(item, "UserName"), childText(item, "Password"), childText(item, "PersonnelID"),
                        childText(item, "PersonnelName"), childText(item, "PersonnelGUID"));
            }
        });
        logger.debug("Stored " + items.size() + " authentication items from TES (update=" + update + ")");
        return true;
    }

    /** Replaces PersonInfoList with the persons (AlarmCode, PhoneNumber, FirstName, LastName) of the TES list. */
    public void tesDirect_updatePersonInfoList(String xml) throws ParserConfigurationException, SQLException {
        List<Element> persons = elements(parseTesXml(xml), "PersonInfo");
        inTransaction(() -> {
            updateRows("DELETE FROM PersonInfoList");
            for (Element person : persons) {
                String alarmCode = childText(person, "AlarmCode");
                if (!alarmCode.isEmpty()) {
                    updateRows("REPLACE INTO PersonInfoList (AlarmCode, PhoneNumber, FirstName, LastName) VALUES (?, ?, ?, ?)",
                            alarmCode, childText(person, "PhoneNumber"), childText(person, "FirstName"), childText(person, "LastName"));
                }
            }
        });
    }

    /** Replaces PersonCallBack with the call-back numbers (CallBackNumber) of the persons in the TES list. */
    public void tesDirect_updatePersonCallBack(String xml) throws ParserConfigurationException, SQLException {
        List<Element> persons = elements(parseTesXml(xml), "PersonInfo");
        inTransaction(() -> {
            updateRows("DELETE FROM PersonCallBack");
            for (Element person : persons) {
                String alarmCode = childText(person, "AlarmCode");
                String callBack = childText(person, "CallBackNumber");
                if (!alarmCode.isEmpty() && !callBack.isEmpty()) {
                    updateRows("REPLACE INTO PersonCallBack (AlarmCode, CallBackNumber) VALUES (?, ?)", alarmCode, callBack);
                }
            }
        });
    }

    /** Keeps the XML of every person in the TES list per alarm code, for use while TES cannot be reached. */
    public void updateOfflineData(String xml) throws ParserConfigurationException, SQLException {
        List<Element> persons = elements(parseTesXml(xml), "PersonInfo");
        inTransaction(() -> {
            updateRows("DELETE FROM OfflineData");
            for (Element person : persons) {
                String alarmCode = childText(person, "AlarmCode");
                if (!alarmCode.isEmpty()) {
                    updateRows("REPLACE INTO OfflineData (AlarmCode, PersonInfo, Updated) VALUES (?, ?, NOW())", alarmCode, elementXml(person));
                }
            }
        });
    }

    private static String elementXml(Element element) throws SQLException {
        try {
            StringWriter out = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new SQLException("Could not write person XML", e);
        }
    }
}
