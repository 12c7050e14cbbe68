package se.dravavia.dm80.common.sms

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * REST interface for Lekab's SMS service.
 *
 * Instances may be retrieved via [INSTANCE]. POST of messages and so forth are made via this
 * instance.
 */
interface LekabSmsService {

    /**
     * Send an SMS
     */
    @POST("send")
    fun sendSms(@Body smsDTO: LekabSendSmsDTO): Call<LekabSendSmsResultDTO>

    /**
     *  Fetch replies to earlier sent SMS
     */
    @POST("incoming")
    fun getIncomingSms(@Body incomingDTO: LekabGetIncomingSmsDTO): Call<LekabGetIncomingSmsResultDTO>

    companion object {
        // Retrofit requires the base URL to end with "/"; the relative paths "send" and "incoming"
        // resolve against it. The environment variable DM80_LEKAB_URL replaces the default.
        val INSTANCE: LekabSmsService = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(System.getenv("DM80_LEKAB_URL") ?: "https://secure.lekab.com/restsms/lekabrest/")
                .build().create(LekabSmsService::class.java)
    }
}
