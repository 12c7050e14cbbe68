/*
 * Sends alarm, confirmation and no-connected-device SMS through the shared REST service, and turns
 * SMS replies into alarm state changes. A new alarm goes out through sendAlarmSms, which stores
 * the message ids the gateway accepted. A reply reaches alarmAccepted or alarmRejected with one of
 * those ids, which is mapped back to the alarm and the client data so the outcome can be
 * registered in the database and queued as an action. The no-users warning can start a chain of
 * follow-up reminders on one background thread; the reminder counter and the pending task are
 * shared under the object's lock. Each send first checks that gateway credentials are configured.
 */
package se.dravavia.dm80.common.sms

import java.io.IOException
import java.sql.SQLException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import se.dravavia.dm80.common.ActionWrapper
import se.dravavia.dm80.common.AlarmUtilDb
import se.dravavia.dm80.common.GprsClientData
import se.dravavia.dm80.common.database.DbApi
import se.dravavia.dm80.common.database.systemparameter.SystemParameter
import se.dravavia.dm80.common.logger.SttLogger
import se.dravavia.dm80.common.messages.GenericMessage
import se.dravavia.dm80.rest.tes.REST
import se.dravavia.dm80.rest.tes.persistence.AlarmAcceptedAction
import se.dravavia.dm80.rest.tes.persistence.AlarmDoneAction
import se.dravavia.dm80.rest.tes.persistence.RejectAlarmAction
import se.dravavia.dm80.rest.tes.responses.AlarmViewModel

/**
 * Counts clients whose last heartbeat lies within the past five minutes.
 */
const val COUNT_ACTIVE_USERS_QUERY = "SELECT COUNT(*) FROM GprsClients WHERE HeartBeatTime > NOW() - INTERVAL 5 MINUTE"
/**
 * Cap on reminders per reset, counted in scheduleSmsReminder: with an interval configured and no
 * users returning, one warning plus five reminders are sent after each
 * sendWarningAboutLastUserSms.
 */
const val MAX_SMS_REMINDERS = 5

/**
 * SMS Manager
 *
 * Handles SMS sent through the Lekab SMS service: alarm notifications,
 * alarm confirmations and warnings when no device is connected.
 */

object SmsManager {
    private val smsService = LekabSmsService.INSTANCE
    private val logger = SttLogger.getLogger(SmsManager::class.java.simpleName)

    /**
     * Evaluated once when the object initializes. If Dm80Info has no row or the query fails, the
     * description part is empty and only the prefix remains.
     */
    private val fromName = "(DM80) ${getDm80Info()}"

    /**
     * Built once from a fresh DbApi connection and handed to every ActionWrapper queued below.
     */
    private val tesRest = REST.getInstance(DbApi().con)
    /**
     * A single thread runs reminders one at a time, and it is only created when the first reminder
     * is scheduled.
     */
    private val reminderService by lazy { Executors.newSingleThreadScheduledExecutor() }
    private var smsReminderCounter = 0
    /**
     * The pending reminder, if any. The task clears it when it finishes, but only if no newer
     * reminder has replaced it.
     */
    private var currentReminder: ScheduledFuture<*>? = null

    /**
     * Inclusive check, so with a start of 1000 and a timeout of 500 this returns true from 1500
     * on.
     */
    private fun timeOutHasBeenReached(startTimeMillis: Long, timeoutMillis: Long): Boolean {
        val nowTimeMillis = System.currentTimeMillis()
        return nowTimeMillis >= startTimeMillis + timeoutMillis
    }

    /**
     * An interrupt is only logged, and the thread's interrupted flag stays cleared afterwards.
     */
    private fun sleepThreadForMillis(millis: Int){
        try {
            Thread.sleep(millis.toLong())
        }catch (ignored: InterruptedException) {
            logger.debug(ignored.message)
        }
    }

    /**
     * Returns the Description column of the first Dm80Info row. It returns an empty string when
     * the table is empty or an SQLException is logged. Returning from inside use still closes the
     * DbApi.
     */
    private fun getDm80Info(): String {
        val sql = "select * from Dm80Info"
        DbApi().use { dbApi ->
            try {
                dbApi.testConnection()
                dbApi.con.prepareStatement(sql).use { stmt ->
                    stmt.executeQuery().use { rs ->
                        if(rs.next()){
                            return rs.getString("Description")
                        }
                    }
                }
            }catch (e: SQLException){
                logger.error(e.message)
            }
        }
        return String()
    }

    /**
     * The caller passes the IN list already formatted as SQL text, and it is inserted as is. The
     * linked set drops duplicate numbers and keeps row order. After an SQLException, the rows
     * collected so far are returned.
     */
    private fun getPhonesForUsersInDepartments(departmentGuidsString: String): Set<String>{
        val sql = "select PhoneNumber from GprsClients where Department in ($departmentGuidsString);"
        val result = linkedSetOf<String>()
        DbApi().use { dbApi ->
            try {
                dbApi.testConnection()
                dbApi.con.prepareStatement(sql).use { stmt ->
                    stmt.executeQuery().use { rs ->
                        while (rs.next()) {
                            val phone = rs.getString("PhoneNumber")
                            result.add(phone)
                        }
                    }
                }
            } catch (e: SQLException) {
                logger.error(e.message)
            }
        }
        return result
    }

    /**
     * Keeps only those numbers from the given IN list that appear in GprsClients, in result order
     * and without duplicates. Formatting and error handling are the same as in
     * getPhonesForUsersInDepartments.
     */
    private fun filterLoggedInPhoneNumbers(mobilePhoneNumberString: String): Set<String>{
        val sql = "select PhoneNumber from GprsClients where PhoneNumber in ($mobilePhoneNumberString);"
        val result = linkedSetOf<String>()
        DbApi().use { dbApi ->
            try {
                dbApi.testConnection()
                dbApi.con.prepareStatement(sql).use { stmt ->
                    stmt.executeQuery().use { rs ->
                        while (rs.next()) {
                            val phone = rs.getString("PhoneNumber")
                            result.add(phone)
                        }
                    }
                }
            } catch (e: SQLException) {
                logger.error(e.message)
            }
        }
        return result
    }

    /**
     * Sends one SMS to the replying number, with the alarm id as conversation. A rejected
     * recipient or a non-success status is only logged, and so is an IOException from the call.
     */
    private fun sendAlarmAcceptedConfirmationSms(phoneNumber: String, alarmCode: String, alarmSerialNumber: String){
        if(isSMSAlarmFeatureEnabled()) {
            try {
                val messageText = TextHandler.getAlarmAcceptedConfirmationText(alarmCode)
                val smsDTO = LekabSmsDTOBuilder.sendSmsDTO(fromName, listOf(phoneNumber), messageText, alarmSerialNumber)
                logger.debug("Sending Alarm Confirmation SMS to: $phoneNumber")
                val response = smsService.sendSms(smsDTO).execute()
                if(response.isSuccessful) {
                    if (response.body()!!.rejected.isEmpty()) {
                        logger.debug("Successfully sent Alarm Confirmation SMS to $phoneNumber")
                    } else {
                        logger.debug("Failed sending Alarm Confirmation SMS to: $phoneNumber")
                    }
                }else {
                    logger.error("Failed sending Alarm Confirmation SMS! Error code is ${response.code()}")
                }
            } catch (exception: IOException) {
                logger.error(exception)
            }
        }
    }

    /**
     * Informs a late responder that the alarm is taken. A null personnelName selects the text's
     * variant without a name.
     */
    private fun sendAlarmAlreadyTakenSms(phoneNumber: String, alarmCode: String, personnelName: String?, alarmSerialNumber: String){
        if(isSMSAlarmFeatureEnabled()) {
            try {
                val messageText = TextHandler.getAlarmAlreadyTakenText(alarmCode, personnelName)
                val smsDTO = LekabSmsDTOBuilder.sendSmsDTO(fromName, listOf(phoneNumber), messageText, alarmSerialNumber)
                logger.debug("Sending Alarm Already Taken SMS to: $phoneNumber")
                val response = smsService.sendSms(smsDTO).execute()
                if(response.isSuccessful) {
                    if (response.body()!!.rejected.isEmpty()) {
                        logger.debug("Successfully sent Alarm Already Taken SMS to $phoneNumber")
                    } else {
                        logger.debug("Failed sending Alarm Already Taken SMS to: $phoneNumber")
                    }
                }else {
                    logger.error("Failed sending Alarm Already Taken SMS! Error code is ${response.code()}")
                }
            } catch (exception: IOException) {
                logger.error(exception)
            }
        }
    }

    /**
     * Used when the reply matches no alarm, so the text names no alarm and no sender or
     * conversation is set.
     */
    private fun sendAlarmAlreadyHandledSms(phoneNumber: String){
        if(isSMSAlarmFeatureEnabled()) {
            try {
                val messageText = TextHandler.getAlarmAlreadyHandledText()
                val smsDTO = LekabSmsDTOBuilder.sendSmsDTO("", listOf(phoneNumber), messageText, "")
                logger.debug("Sending Alarm Already Handled SMS to: $phoneNumber")
                val response = smsService.sendSms(smsDTO).execute()
                if(response.isSuccessful) {
                    if (response.body()!!.rejected.isEmpty()) {
                        logger.debug("Successfully sent Alarm Already Handled SMS to $phoneNumber")
                    } else {
                        logger.debug("Failed sending Alarm Already Handled SMS to: $phoneNumber")
                    }
                }else {
                    logger.error("Failed sending Alarm Already Handled SMS! Error code is ${response.code()}")
                }
            } catch (exception: IOException) {
                logger.error(exception)
            }
        }
    }

    /**
     * Chooses among three outcomes for the reply's message id. If the id maps to no alarm, or the
     * alarm lookup returns null, the already-handled text is sent. If the alarm is already taken,
     * the already-taken text is sent with the personnel name found for this message id. Otherwise
     * the acceptance is processed and confirmed.
     */
    fun alarmAccepted(phoneNumber: String, messageId: String){

        var alarmIdString = AlarmUtilDb.getAlarmIdFromSmsMessageId(messageId)
        var alarm: AlarmViewModel? = null
        var gprsClientData: GprsClientData? = null

        if(alarmIdString != null) {
            alarm = AlarmUtilDb.getAlarmByAlarmId(alarmIdString)
            gprsClientData = AlarmUtilDb.getGprsClientDataFromMessageId(messageId)
        }

        if(alarm == null){
            sendAlarmAlreadyHandledSms(phoneNumber)
        }else if(alarm.isTaken) {
            val alarmCode = alarm.alarmCode
            val personnelName = gprsClientData?.personnelName
            val alarmSerialNumber = alarm.alarmId.toString()
            sendAlarmAlreadyTakenSms(phoneNumber, alarmCode, personnelName, alarmSerialNumber)
        }else{
            if (alarmIdString is String && gprsClientData != null) {
                // Records the acceptance first. It then queues an accepted action followed by a
                // done action for the same alarm and department. Each ActionWrapper reads
                // hasTesConnection separately.
                AlarmUtilDb.registerAlarmAccepted(alarmIdString, gprsClientData.personnelId, gprsClientData.personnelName)

                val alarmAcceptedAction = AlarmAcceptedAction()
                alarmAcceptedAction.setDataWithDepartment(AlarmUtilDb.getAlarmRequestFromGprsClientData(gprsClientData),
                        alarmIdString, gprsClientData.departmentId)
                var actionWrapper = ActionWrapper(alarmAcceptedAction, AlarmUtilDb.hasTesConnection(), tesRest)
                actionWrapper.enqueue()

                val alarmDoneAction = AlarmDoneAction()
                alarmDoneAction.setDataWithDepartment(AlarmUtilDb.getAlarmRequestFromGprsClientData(gprsClientData),
                        alarmIdString , gprsClientData.departmentId)
                actionWrapper = ActionWrapper(alarmDoneAction, AlarmUtilDb.hasTesConnection(), tesRest)
                actionWrapper.enqueue()

                // Runs only after both actions are queued. It removes the accepted-alarm entry and
                // the manual allocation for this alarm code and protocol.
                AlarmUtilDb.removeAcceptedAlarm(alarmIdString)
                AlarmUtilDb.removeManualWlrAllocation(alarm.alarmCode, alarm.protocol)
            }
            // Reached even when no client data was found, in which case none of the steps above
            // run.
            val alarmCode = alarm.alarmCode
            val alarmSerialNumber = alarm.alarmId.toString()
            sendAlarmAcceptedConfirmationSms(phoneNumber, alarmCode, alarmSerialNumber)
        }
    }

    /**
     * Does nothing, and sends no SMS, when the message id maps to no alarm or to no client data.
     * Otherwise it records the rejection for that personnel and queues a reject action.
     */
    fun alarmRejected(phoneNumber: String, messageId: String){
        val alarmId = AlarmUtilDb.getAlarmIdFromSmsMessageId(messageId)
        if(alarmId != null) {
            val gprsClientData = AlarmUtilDb.getGprsClientDataFromMessageId(messageId)
            if (gprsClientData != null) {
                AlarmUtilDb.registerAlarmRejected(alarmId, gprsClientData.personnelId)
                val clientAction = RejectAlarmAction()
                clientAction.setData(AlarmUtilDb.getAlarmRequestFromGprsClientData(gprsClientData), alarmId)
                val actionWrapper = ActionWrapper(clientAction, AlarmUtilDb.hasTesConnection(), tesRest)
                actionWrapper.enqueue()
            }
        }
    }

    /**
     * Sends one request for all recipients, and the DTO builder converts each number to
     * international format. Nothing is sent when the list is empty or credentials are missing.
     */
    fun sendAlarmSms(phoneNumberList: List<String>, genericMessage: GenericMessage){
        if(isSMSAlarmFeatureEnabled() && phoneNumberList.isNotEmpty()) {
            try {
                val messageText = TextHandler.getNewAlarmText(genericMessage)
                val smsDTO = LekabSmsDTOBuilder.sendSmsDTO(fromName, phoneNumberList, messageText, genericMessage.alarmSerialNumber)
                phoneNumberList.forEach {
                    logger.debug("Sending Alarm SMS to: $it")
                }
                val response = smsService.sendSms(smsDTO).execute()
                if(response.isSuccessful) {
                    // The accepted message ids are stored before the rejected list is examined.
                    // Replies to any accepted recipient can therefore be traced back to this
                    // alarm, even if others were rejected.
                    AlarmUtilDb.setMessageIdForAllSentAlarmSms(response.body()!!.accepted, genericMessage)
                    if (response.body()!!.rejected.isEmpty()) {
                        logger.debug("Successfully sent Alarm SMS to all recipients")
                    } else {
                        response.body()!!.rejected.forEach {
                            logger.debug("Failed sending Alarm SMS to: ${it.to}")
                        }
                    }
                }else {
                    logger.error("Failed sending Alarm SMS! Error code is ${response.code()}")
                }

            } catch (exception: IOException) {
                logger.error(exception)
            }
        }
    }

    /**
     * Returns the count of clients with a heartbeat in the last five minutes. It returns 0 if no
     * row comes back and -1 on any exception. The reminder task tests for a value below 1, so -1
     * also counts as no users.
     */
    fun checkActiveUsers(): Int {
        var dbApi: DbApi? = null
        return try {
            // Initialize the database connection
            dbApi = DbApi()
            dbApi.use { db ->
                // Prepare and execute the query
                val query = "SELECT COUNT(*) FROM GprsClients WHERE HeartBeatTime > NOW() - INTERVAL 5 MINUTE"
                db.con.createStatement().use { statement ->
                    statement.executeQuery(query).use { resultSet ->
                        if (resultSet.next()) resultSet.getInt(1) else 0
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("Error retrieving active users", e)
            -1 // Error
        } finally {
            // Ensure resources are closed properly
            dbApi?.close()
        }
    }

    /**
     * Starts a fresh warning. It resets the counter under the object's lock so the reminder chain
     * can run its full length again, then sends.
     */
    fun sendWarningAboutLastUserSms() {
        synchronized(this) { smsReminderCounter = 0 }
        sendNoUsersSMS()
    }

    /**
     * The parameter is split on commas together with any surrounding whitespace, and each part is
     * trimmed. For example, "123 , 456 " becomes ["123", "456"].
     */
    internal fun sendNoUsersSMS() {
        val message = "Det finns ingen ansluten enhet som kan ta emot larm från servern."

        var dbApi: DbApi? = null
        try {
            dbApi = DbApi()
            val smsPhonesString = dbApi.SystemParameter(SystemParameter.String.SendSmsOnLastAvailableGprsClient)
            val mobilePhoneNumbers = smsPhonesString
                    .split(Regex("\\s*,\\s*"))
                    .map { it.trim() }
            // An unset parameter splits into a single blank entry, which the check on the first
            // element catches.
            if (mobilePhoneNumbers.isNotEmpty() && mobilePhoneNumbers[0].isNotEmpty()) {
                val smsDto = LekabSmsDTOBuilder.sendSmsDTO(fromName, mobilePhoneNumbers, message, "")
                // The next reminder is scheduled before this SMS is sent, so the chain continues
                // even if the send fails. The interval is given in seconds.
                val intervalString = dbApi.SystemParameter(SystemParameter.String.SendSmsReminderInterval)
                if (intervalString.isNotEmpty()) {
                    val intervalSeconds = intervalString.toLong()
                    scheduleSmsReminder(intervalSeconds)
                } else {
                    logger.info("SMS reminders not configured.")
                }
                val response = smsService.sendSms(smsDto).execute()
                if (response.isSuccessful) {
                    if (response.body()!!.rejected.isEmpty()) {
                        logger.debug("Successfully sent Warning SMS to all recipients:"+ mobilePhoneNumbers +  " response=" +response.body()!!.accepted.toString())
                    } else {
                        response.body()!!.rejected.forEach {
                            logger.debug("Failed sending Alarm SMS to: ${it.to}")
                        }
                    }
                } else {
                    logger.error("Failed sending Alarm SMS! Error code is ${response.code()}")
                }
            } else {
                logger.debug("No numbers available to notify about the last user.")
            }
        } catch (ioe: IOException) {
            logger.error(ioe)
        } catch (se1: SQLException) {
            logger.error(se1)
        } finally {
            if (dbApi != null) dbApi.shutdown()
        }
    }

    /**
     * Synchronized on the object, the same monitor as the counter reset and the task's cleanup.
     * Each call below the cap counts one reminder and cancels the pending one without interrupting
     * it. It then schedules a single check after delaySeconds. That check sends another warning
     * only while there are no active users, and the warning schedules the next reminder, so the
     * chain stops at MAX_SMS_REMINDERS or once users return.
     */
    @Synchronized
    private fun scheduleSmsReminder(delaySeconds: Long) {
        logger.debug("Scheduling SMS reminder for $delaySeconds seconds from now.")
        if (smsReminderCounter < MAX_SMS_REMINDERS) {

            smsReminderCounter++

            // Cancel any previously scheduled task. A running reminder is not interrupted, since
            // it may be the caller, and its SMS is sent after this.
            currentReminder?.cancel(false)

            // Schedule a new task
            var reminder: ScheduledFuture<*>? = null
            // reminder is declared before schedule returns so that the task can compare itself
            // with currentReminder.
            reminder = reminderService.schedule(Runnable {
                val activeUsers = checkActiveUsers()
                if (activeUsers < 1) {
                    logger.debug("Still no active users, sending SMS reminder.")
                    sendNoUsersSMS()
                } else {
                    logger.info("Active users detected again.")
                }
                // If the task sent a warning, that send has already stored a newer reminder here,
                // and the identity check keeps it.
                synchronized(this) {
                    if (currentReminder === reminder) currentReminder = null
                }
            }, delaySeconds, TimeUnit.SECONDS)
            currentReminder = reminder
        } else {
            logger.debug("Maximum SMS reminders have been sent")
        }
    }

    /**
     * Reads both credential parameters on every call rather than caching them. Clearing either
     * parameter therefore stops the sends that check this, while LekabSmsDTOBuilder keeps the
     * values it read when it initialized.
     */
    fun isSMSAlarmFeatureEnabled(): Boolean {
        DbApi().use { dbApi ->
            val smsServiceUserName = dbApi.SystemParameter(SystemParameter.String.LekabSmsServerUserName)
            val smsServicePassword = dbApi.SystemParameter(SystemParameter.String.LekabSmsServerPassword)
            return (!smsServiceUserName.isNullOrEmpty()) && (!smsServicePassword.isNullOrEmpty())
        }
    }
}
