package se.dravavia.dm80.common.sms

import se.dravavia.dm80.common.database.DbApi
import se.dravavia.dm80.common.database.systemparameter.SystemParameter

/**
 * Helper class to assemble JSON POST bodies for the Lekab SMS service.
 *
 * Retrieves the server login credentials for the Lekab SMS service from the database on init.
 */
object LekabSmsDTOBuilder {

    /**
     * Read once, on first access to this object; later changes to the system parameters are not
     * seen until the process restarts.
     */
    val userName: String
    val password: String

    init {
        val dbApi = DbApi()
        userName = dbApi.SystemParameter(SystemParameter.String.LekabSmsServerUserName)
        password = dbApi.SystemParameter(SystemParameter.String.LekabSmsServerPassword)
    }

    /**
     * Get a DTO instance for sending SMS.
     *
     * @param [from] The sender of the SMS.
     * @param [to] The recipients of the SMS. Each number is converted to international format.
     * @param [message] Contents of the SMS.
     * @param [conversation] Binds the SMS to a conversation.
     * @return [LekabSendSmsDTO]
     */
    fun sendSmsDTO(from: String, to: List<String>, message: String, conversation: String): LekabSendSmsDTO {
        // Every recipient is converted, so callers pass national numbers and must not pre-convert
        // them.
        val internationalRecipients = to.map { SmsNumberTransformer.getInternationalNumberFromNational(it) }
        return LekabSendSmsDTO(from, internationalRecipients, message, conversation, userName, password)
    }

    /**
     * Create a POST DTO to JSON serialize for retrieving replies to messages sent earlier.
     */
    fun getIncomingSmsDTO(): LekabGetIncomingSmsDTO {
        // The credentials travel in the request body, not in headers.
        return LekabGetIncomingSmsDTO(userName, password)
    }
}
