/*
 * Database helpers for the alarm flow, working on the RestLog, RestAlarmIdPushedToGprsClientIds,
 * GprsClients, AlarmAccepted and wlrAlocation tables. Each public operation opens its own DbApi
 * and closes it with use; only the lookups getGprsClientId and getGprsClientUserName run on a
 * connection the caller passes in. When alarm SMS are sent, setMessageIdForAllSentAlarmSms maps
 * each recipient phone number to a client and records the SMS message id against the alarm.
 * Replies then lead back from a message id to the alarm and client, and accept or reject calls set
 * flags on the pushed row. Some methods log and swallow errors, while others let SQLException
 * reach the caller.
 */
package se.dravavia.dm80.common

import com.google.gson.Gson
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Timestamp
import java.util.Date
import java.util.UUID
import se.dravavia.dm80.common.database.DbApi
import se.dravavia.dm80.common.logger.SttLogger
import se.dravavia.dm80.common.messages.GenericMessage
import se.dravavia.dm80.common.sms.SmsNumberTransformer
import se.dravavia.dm80.common.sms.ToId
import se.dravavia.dm80.rest.tes.misc.VerificationMethod
import se.dravavia.dm80.rest.tes.models.PersonInfo
import se.dravavia.dm80.rest.tes.requests.AlarmRequest
import se.dravavia.dm80.rest.tes.responses.AlarmViewModel
import se.dravavia.dm80.rest.tes.responses.AlarmViewModelBuilder

/**
 * Singleton, so the logger and the CryptoHelper instance are shared by every call.
 */
object AlarmUtilDb {
    private val logger = SttLogger.getLogger(this::class.java)
    /**
     * Used only by getAlarmFromQuery, to decrypt the personInfo column before it is parsed as
     * JSON.
     */
    private val cryptoHelper = CryptoHelper()


    /**
     * Marks given alarm as accepted.
     * @param alarmId The alarm id.
     * @param personnalId Personal id of the gprs client for whom the alarm is accepted.
     */
    @Throws
    fun registerAlarmAccepted(alarmId: String, personnalId: String, personnelName: String): Boolean {
        // Only SQLException is caught and turned into false; any other exception reaches the
        // caller.
        try {
            // All three statements run in order on one connection: flag the pushed row, then stamp
            // RestLog, then insert into AlarmAccepted.
            DbApi().use { dbApi ->
                dbApi.con.use { connection ->
                    var stmt: PreparedStatement
                    val query = "UPDATE RestAlarmIdPushedToGprsClientIds SET accepted = 1 WHERE alarmId = ?  AND gprsClientId = ? "
                    stmt = connection.prepareStatement(query)
                    stmt.use {
                        stmt.setString(1, alarmId)
                        // If no client has this personnel id, null is bound, and in SQL
                        // "gprsClientId = NULL" matches no row, so nothing is flagged and the
                        // method still goes on.
                        stmt.setString(2, getGprsClientId(connection, personnalId))
                        stmt.execute()
                    }

                    val queryRestLogUpdate = "UPDATE RestLog SET takenBy = ?, acceptedTime = ? WHERE alarmId = ?"
                    stmt = connection.prepareStatement(queryRestLogUpdate)
                    stmt.use {
                        stmt.setString(1, personnelName)
                        // acceptedTime is the local clock at the moment of this call.
                        stmt.setTimestamp(2, Timestamp(System.currentTimeMillis()))
                        stmt.setString(3, alarmId)
                        val updatedRows = stmt.executeUpdate()
                        // executeUpdate returns the affected row count; several RestLog rows with
                        // the same alarmId are all updated and only a warning is logged.
                        if (1 < updatedRows) {
                            logger.warn("Multiple rows updated when setting TakenBy.")
                        }
                    }


                    val acceptedQuery = "INSERT INTO AlarmAccepted (AlarmId, AcceptedBy) VALUES (? , ?); "
                    stmt = connection.prepareStatement(acceptedQuery)
                    stmt.use {
                        stmt.setString(1, alarmId)
                        // AcceptedBy stores the client's user name, looked up on the same
                        // connection, not the personnel id.
                        stmt.setString(2, getGprsClientUserName(connection, personnalId))
                        stmt.execute()
                    }
                }
            }
            // true means no SQLException was thrown, not that any row changed.
            return true
        } catch (e: SQLException) {
            logger.error(e.message)
            return false
        }
    }

    /**
     * Gets the internal Id used in the sql-database.
     * @param personnalId The personnal id.
     * @return the internal Id used in the sql-database.
     */
    @Throws(SQLException::class)
    fun getGprsClientId(connection: Connection, personnalId: String): String? {
        // Stays null when no client has this personnel id; with several matches only the first
        // row's ID is returned.
        var gprsClientId: String? = null

        val gprsClientIdQuery = "SELECT ID FROM stt.GprsClients WHERE PersonnelId = ?"

        connection.prepareStatement(gprsClientIdQuery).use { stmt ->
            stmt.setString(1, personnalId)
            stmt.executeQuery().use { rs ->
                if (rs.next()) {
                    gprsClientId = rs.getString("ID")
                }
            }
        }

        return gprsClientId
    }
    /**
     * Gets the user name of the person using the gprs client.
     * @param connection The database connection.
     * @param personnalId The personnal id.
     * @return The user name of the person using the gprs client.
     */
    @Throws(SQLException::class)
    fun getGprsClientUserName(connection: Connection, personnalId: String): String? {
        var userName: String? = null

        // Same lookup as getGprsClientId, but reads the UserName column.
        val gprsClientIdQuery = "SELECT UserName FROM stt.GprsClients WHERE PersonnelId = ?"
        connection.prepareStatement(gprsClientIdQuery).use { stmt ->
            stmt.setString(1, personnalId)
            stmt.executeQuery().use { rs ->
                if (rs.next()) {
                    userName = rs.getString("UserName")
                }
            }
        }

        return userName
    }

    /**
     * Marks an alarm as rejected by gprs client.
     * @param alarmId The alarm id.
     * @param personnalId Personal id of the gprs client that rejected the alarm.
     */
    @Throws
    fun registerAlarmRejected(alarmId: String, personnalId: String): Boolean {
        try {
            // Same pattern as the accept path, but only the pushed row is flagged; RestLog and
            // AlarmAccepted are not touched.
            DbApi().use { dbApi ->
                dbApi.con.use { connection ->
                    val query = "UPDATE RestAlarmIdPushedToGprsClientIds SET rejected = 1 WHERE alarmId = ? AND gprsClientId = ? "

                    connection.prepareStatement(query).use { stmt ->
                        stmt.setString(1, alarmId)
                        // A null client id, when the personnel id is unknown, makes the update
                        // match nothing while true is still returned.
                        stmt.setString(2, getGprsClientId(connection, personnalId))
                        stmt.execute()
                    }
                }
            }
            return true
        } catch (e: SQLException) {
            logger.error(e.message)
            return false
        }
    }

    /**
     * Checks if there is a Tes connection.
     */
    fun hasTesConnection(): Boolean {
        // Delegates to DbApi and closes it afterwards.
        return DbApi().use { it.hasTesConnection() }
    }

    /**
     * Gets a list with alarm view models from a query and the values of its parameters, in order.
     */
    fun getAlarmFromQuery(query: String, vararg params: String): List<AlarmViewModel> {
        // Rows are collected here, so whatever was added before an exception is still returned.
        val alarms = ArrayList<AlarmViewModel>()

        // DbApi is created outside the try block, so a failure while creating it reaches the
        // caller.
        val dbApi = DbApi()
        try {
            dbApi.use {
                // The query text runs as given; each vararg is bound as a string to the
                // placeholder at index i + 1, because JDBC indexes start at 1, so
                // getAlarmFromQuery(q, "A7") binds "A7" to the first "?".
                dbApi.con.use { con ->
                    con.prepareStatement(query).use { stmt ->
                        params.forEachIndexed { i, param -> stmt.setString(i + 1, param) }
                        stmt.executeQuery().use { rs ->
                            if (1 < rs.fetchSize) {
                                logger.warn("Multiple results when getting alarm by alarm id.")
                            }

                            while (rs.next()) {
                                // personInfo is decrypted first, then parsed by Gson into
                                // PersonInfo; the builder reads the remaining columns from the
                                // current row.
                                val personInfo = cryptoHelper.decrypt(rs.getString("personInfo"))
                                alarms.add(AlarmViewModelBuilder
                                        .makeAlarmViewModelBuilder(rs)
                                        .setPersonInfo(Gson().fromJson(personInfo, PersonInfo::class.java))
                                        .build())
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // Any exception is logged here, whether from SQL, decryption or JSON parsing, and the
            // caller gets the possibly partial list.
            logger.error(ex.message)
        }

        return alarms
    }

    /**
     * Gets an alarm by its id.
     * @param alarmId The alarm id.
     * @return a AlarmViewModel by its id.
     */
    fun getAlarmByAlarmId(alarmId: String): AlarmViewModel? {
        val query = "SELECT * FROM RestLog WHERE alarmId = ?"
        val alarmFromQuery = getAlarmFromQuery(query, alarmId)

        // Returns the first matching alarm, or null when none matched or the query failed.
        return if (alarmFromQuery.isEmpty()) null else alarmFromQuery[0]
    }

    fun getAlarmIdFromSmsMessageId(messageId: String): String? {
        // The return inside the nested use blocks still closes the result set, statement,
        // connection and DbApi, because use closes its resource on non-local returns.
        DbApi().use { dbApi ->
            val alarmIdSql = "SELECT alarmId From RestAlarmIdPushedToGprsClientIds WHERE messageId=?"

            dbApi.con.use { con ->
                con.prepareStatement(alarmIdSql).use { stmt ->
                    stmt.setString(1, messageId)
                    stmt.executeQuery().use { rs ->
                        if (rs.next()) {
                            // Returns the first match; null is returned only when no row has this
                            // messageId.
                            return rs.getString("alarmId")
                        }
                    }
                }
            }
        }

        return null
    }

    fun getGprsClientDataFromMessageId(messageId: String): GprsClientData? {
        val getGprsClientInfoSql = "SELECT PersonnelId, PersonnelName, Department, PhoneNumber FROM " +
                "RestAlarmIdPushedToGprsClientIds AS pushed JOIN " +
                "GprsClients AS clients ON pushed.gprsClientId=clients.ID " +
                "WHERE messageId=?"

        // Joins the pushed row to its client, so a message id leads to the personnel data of the
        // client the SMS went to.
        DbApi().use { dbApi ->
            dbApi.con.prepareStatement(getGprsClientInfoSql).use { stmt ->
                stmt.setString(1, messageId)
                stmt.executeQuery().use { rs ->
                    if (rs.next()) {
                        // GprsClientData is built from the current row of the first match.
                        return GprsClientData(rs)
                    }
                }
            }
        }

        return null
    }

    fun getAlarmRequestFromGprsClientData(gprsClientData: GprsClientData): AlarmRequest {
        // personnelId must be a UUID string, or UUID.fromString throws IllegalArgumentException;
        // the request is dated now and uses VerificationMethod.None.
        return AlarmRequest(Date(), gprsClientData.phoneNumber, VerificationMethod.None, null,
                UUID.fromString(gprsClientData.personnelId), gprsClientData.personnelName)
    }

    fun setMessageIdForAllSentAlarmSms(sentSms: List<ToId>, genericMessage: GenericMessage) {
        // Each sent SMS is handled on its own; recipients whose number matches no client are
        // skipped.
        sentSms.forEach {
            // The recipient number is converted to national form before it is compared with
            // GprsClients.PhoneNumber.
            val localPhoneNumber = SmsNumberTransformer.getNationalNumberFromInternational(it.to)
            val gprsClientPushedData = getGprsClientPushedDataFromPhoneNumber(localPhoneNumber, it.id)

            if (gprsClientPushedData != null) {
                // Every SMS in the list is recorded against the same alarm serial number taken
                // from the message.
                val alarmSerialNumber = genericMessage.alarmSerialNumber
                setMessageIdForPushedGprsClient(alarmSerialNumber, gprsClientPushedData)
            }
        }
    }

    fun listIntoString(list: List<String>): String {
        // Wraps each item in single quotes and joins them with commas, so ["a","b"] gives
        // "'a','b'" and an empty list gives "".
        return list.map { "'$it'" }.joinToString(",")
    }

    fun getGprsClientPushedDataFromPhoneNumber(phoneNumber: String, messageId: String): GprsClientPushedData? {
        val getGprsClientInfoSql = "SELECT PersonnelId, PersonnelName, Department, PhoneNumber, ID FROM " +
                "GprsClients WHERE PhoneNumber = ?"

        DbApi().use { dbApi ->
            dbApi.con.prepareStatement(getGprsClientInfoSql).use { stmt ->
                stmt.setString(1, phoneNumber)
                stmt.executeQuery().use { rs ->
                    if (rs.next()) {
                        // Uses the first client with this phone number, and carries the SMS
                        // message id into the result.
                        return GprsClientPushedData(rs, messageId)
                    }
                }
            }
        }

        return null
    }

    /**
     * Writes the message id for an alarm and client pair: if a pushed row already exists it is
     * updated, otherwise a new row is inserted.
     */
    private fun setMessageIdForPushedGprsClient(alarmSerialNumber: String,
                                                gprsClientPushedData: GprsClientPushedData) {
        val selectPushedClients = "SELECT id FROM RestAlarmIdPushedToGprsClientIds WHERE " +
                "alarmId = ? AND gprsClientId = ?"

        var update = false
        // The existence check and the following write each open their own DbApi.
        DbApi().use { dbApi ->
            dbApi.con.prepareStatement(selectPushedClients).use { stmt ->
                stmt.setString(1, alarmSerialNumber)
                stmt.setString(2, gprsClientPushedData.gprsClientId)
                stmt.executeQuery().use { rs ->
                    if (rs.next())
                        update = true
                }
            }
        }

        if (update) {
            // When an alarm is sent again to the same client, the existing row is reused instead
            // of being duplicated.
            updateMessageIdInPushedTable(alarmSerialNumber, gprsClientPushedData.gprsClientId,
                    gprsClientPushedData.messageId)
        }
        else {
            insertMessageIdIntoPushedTable(alarmSerialNumber, gprsClientPushedData.gprsClientId,
                    gprsClientPushedData.messageId)

        }
    }

    private fun insertMessageIdIntoPushedTable(alarmSerialNumber: String,
                                               gprsClientId: String, messageId: String) {
        // New rows set only alarmId, gprsClientId and messageId; other columns take their database
        // defaults.
        val insertMessageIdSql = "INSERT INTO RestAlarmIdPushedToGprsClientIds (alarmId, " +
                "gprsClientId, messageId) VALUES(?, ?, ?)"

        DbApi().use { dbApi ->
            dbApi.con.prepareStatement(insertMessageIdSql).use { stmt ->
                stmt.setString(1, alarmSerialNumber)
                stmt.setString(2, gprsClientId)
                stmt.setString(3, messageId)
                stmt.execute()
            }
        }
    }

    private fun updateMessageIdInPushedTable(alarmSerialNumber: String, gprsClientId: String, messageId: String) {
        // Clears rejected, accepted and received together with the new messageId, so answers to an
        // earlier message do not carry over to this one.
        val updateMessageIdSql = "UPDATE RestAlarmIdPushedToGprsClientIds SET " +
                        "rejected = false, accepted = false, received = false , messageId = ? WHERE " +
                        "alarmId = ? AND gprsClientId = ?"

        DbApi().use { dbApi ->
            dbApi.con.prepareStatement(updateMessageIdSql).use { stmt ->
                stmt.setString(1, messageId)
                stmt.setString(2, alarmSerialNumber)
                stmt.setString(3, gprsClientId)
                stmt.execute()
            }
        }
    }

    fun alarmHasBeenAccepted(alarmSerialNumber: String): Boolean {
        var alarmHasBeenAccepted = false

        DbApi().use {
            // Counts as accepted whenever DbApi returns a non-null result for this serial number.
            alarmHasBeenAccepted = (it.getClientAlarmHasBeenAccepted(alarmSerialNumber) != null)
        }

        return alarmHasBeenAccepted
    }

    fun alarmHasBeenRejectedByEveryone(alarmSerialNumber: String): Boolean {
        var alarmHasBeenRejectedByEveryone = false

        DbApi().use {
            // Delegates the check to DbApi and returns its result after closing it.
            alarmHasBeenRejectedByEveryone = it.alarmHasBeenRejectedByEveryone(alarmSerialNumber)
        }

        return alarmHasBeenRejectedByEveryone
    }

    fun removeAcceptedAlarm(alarmId: String) {
        // Deletes every AlarmAccepted row for this alarm; errors are only logged, so callers
        // cannot tell whether it succeeded.
        val removeAcceptedAlarmSql = "DELETE FROM AlarmAccepted where AlarmId = ?"
        val dbApi = DbApi()
        try {
            dbApi.use {
                dbApi.con.prepareStatement(removeAcceptedAlarmSql).use { stmt ->
                    stmt.setString(1, alarmId)
                    stmt.execute()
                }
            }
        }
        catch (ex: Exception) {
            logger.error(ex.message)
        }
    }
    fun removeManualWlrAllocation(alarmCode: String, protocol: Int) {
        // A row is removed only when both AlarmCode and protocol match; errors are logged and
        // swallowed.
        val removeWlrSql = "DELETE FROM wlrAlocation WHERE AlarmCode = ? " +
                "AND protocol = ?"
        val dbApi = DbApi()
        try {
            dbApi.use {
                dbApi.con.prepareStatement(removeWlrSql).use { stmt ->
                    stmt.setString(1, alarmCode)
                    stmt.setInt(2, protocol)
                    stmt.execute()
                }
            }
        }
        catch (ex: Exception) {
            logger.error(ex.message)
        }
    }
}
