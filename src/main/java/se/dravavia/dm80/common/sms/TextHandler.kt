/*
 * Builds the Swedish SMS texts for new alarms, already-taken and already-handled replies, and
 * accept confirmations. Where an alarm code is given, the patient for that code is looked up in
 * the database, and the patient's name is added when found. A failed lookup only leaves the name
 * out.
 */
package se.dravavia.dm80.common.sms

import java.sql.SQLException
import se.dravavia.dm80.common.database.DbApi
import se.dravavia.dm80.common.logger.SttLogger
import se.dravavia.dm80.common.messages.GenericMessage
import se.dravavia.dm80.rest.tes.models.PersonInfo

/**
 * Produce text for SMS based on information from the database.
 *
 * This class will fetch patient names to match alarm messages coming into DM80.
 */
object TextHandler {

    private val logger = SttLogger.getLogger(TextHandler::class.java.simpleName)

    private val languageCode = getLanguageCodeFromDb()

    private fun getLanguageCodeFromDb(): LanguageCode {
        // Only Swedish texts are provided
        return LanguageCode.SV
    }

    /**
     * Opens its own DbApi for each call. An SQLException is logged and yields null, which the
     * texts treat as an unknown patient.
     */
    private fun getLocalPersonInfo(alarmCode: String): PersonInfo? {
        DbApi().use {
            return try {
                it.testConnection()
                it.getPatientInfoByAlarmCode(alarmCode)
            }
            catch (ex: SQLException) {
                logger.error(ex.message)
                null
            }
        }
    }

    /**
     * The last two lines ask for a reply of 1 or 0, which SmsPoller matches exactly as accept and
     * reject.
     */
    fun getNewAlarmText(message: GenericMessage): String {
        val alarmCode = message.alarmCode
        val personInfo = getLocalPersonInfo(alarmCode)
        val languageCode = TextHandler.languageCode
        val strBldr = StringBuilder()

        strBldr.append("Nytt larm!\n")
        personInfo?.let {
            strBldr.append("Från: ${it.firstName} ${it.lastName}\n")
        }
        strBldr.append("Larmkod: ${message.alarmCode}\n")
                .append("Typ av larm: ${message.alarmTypeDescription}\n")
                .append("Du får detta SMS eftersom det inte gick att kontakta din TES-app.\n")
                .append("Acceptera genom att svara: 1\n")
                .append("Avvisa genom att svara: 0")
        return strBldr.toString()
    }

    /**
     * Produces four variants, depending on whether the patient is known and whether personnelName
     * is given. For example, with no patient and a null name the text has the header, the alarm
     * code line and the line saying someone else took the alarm.
     */
    fun getAlarmAlreadyTakenText(alarmCode: String, personnelName: String?): String {
        val personInfo = getLocalPersonInfo(alarmCode)
        val languageCode = TextHandler.languageCode
        return "Larmet har redan tagits\n" + when (personInfo) {
            null -> "Larmkod: $alarmCode\n" +
                    (if (personnelName != null) "Togs av: $personnelName" else "Togs av någon annan")
            else -> "Brukare: ${personInfo.firstName} ${personInfo.lastName}\nLarmkod: $alarmCode\n" +
                    (if (personnelName != null) "Togs av: $personnelName" else "Togs av någon annan")
        }
    }

    /**
     * Takes no alarm code, so no database lookup is made.
     */
    fun getAlarmAlreadyHandledText(): String {
        val languageCode = TextHandler.languageCode
        return "Larmet har redan tagits.\nNågon annan tog larmet."
    }

    /**
     * Unlike the other alarm texts, this one ends with a newline after the alarm code line.
     */
    fun getAlarmAcceptedConfirmationText(alarmCode: String): String {
        val personInfo = getLocalPersonInfo(alarmCode)
        val languageCode = TextHandler.languageCode
        return "Du har tilldelats larmet\n" + when (personInfo) {
            null -> "Larmkod: $alarmCode\n"
            else -> "Brukare: ${personInfo.firstName} ${personInfo.lastName}\nLarmkod: $alarmCode\n"
        }
    }
}
