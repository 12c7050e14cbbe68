package se.dravavia.dm80.common.sms

import se.dravavia.dm80.common.database.DbApi
import se.dravavia.dm80.common.database.systemparameter.SystemParameter

/**
 * Phone numbers from customers come in national format with leading zeroes,
 * while the SMS gateway needs the international format with the country code.
 * This handles the conversion.
 */
object SmsNumberTransformer {
    /**
     * Read once, on first use of this object.
     */
    private val countryPrefix: String
    private const val generalPrefix = "0"

    init {
        val dbApi = DbApi()
        countryPrefix = dbApi.SystemParameter(SystemParameter.String.SmsCountryCode)
    }

    /**
     * @return The phone number in international format.
     * I.e. the given [number] will get all leading zeroes replaced with
     * the international prefix.
     */
    fun getInternationalNumberFromNational(number: String): String {
        // "^0*" also matches the empty start, so the prefix is added even without a leading zero:
        // "0701" becomes prefix + "701", and "701" becomes prefix + "701".
        val exp = Regex("^$generalPrefix*")
        return exp.replace(number, countryPrefix)
    }

    /**
     * @return The phone number in national format.
     * I.e. the given [number] will get the international prefix replaced
     * with a single zero.
     */
    fun getNationalNumberFromInternational(number: String): String {
        // A number not starting with the prefix is returned unchanged.
        val exp = Regex("^${Regex.escape(countryPrefix)}")
        return exp.replace(number, generalPrefix)
    }
}
