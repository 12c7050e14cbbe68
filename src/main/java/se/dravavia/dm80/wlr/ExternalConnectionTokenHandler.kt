/*
 * Runs a caller's action only while an external-connection token is considered valid, caching a
 * successful check in two shared fields for one day. When the cache is stale, a background thread
 * reads the validation server from the database and asks it asynchronously through Retrofit to
 * validate the token. A 200 refreshes the cache and runs the action, other codes clear it, and a
 * 502 or network failure still runs the action if the last success is under thirty days old.
 */
package se.dravavia.dm80.wlr

import java.net.HttpURLConnection
import java.util.Calendar
import java.util.Date

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import se.dravavia.dm80.common.database.DbApi
import se.dravavia.dm80.common.logger.SttLogger
import se.dravavia.dm80.rest.tes.REST
import se.dravavia.dm80.rest.tes.misc.ExternalConnectionRepo

object ExternalConnectionTokenHandler {
    private val logger: SttLogger = SttLogger.getLogger(ExternalConnectionTokenHandler::class.java.simpleName)
    /**
     * Grace window for unreachable-server and 502 cases, measured from the last successful check.
     */
    private const val stopIfNotValidDays = 30

    private var lastValidCheckedDate = Date()
    /**
     * Starts false, so the first call always goes through checkToken.
     */
    private var lastValidityCheck = false

    fun executeIfValid(runThis: () -> Unit) {
        val lastCheckBeforeYesterday = isDateBeforeDays(lastValidCheckedDate, 1)
        // Example: last success at noon yesterday and now 11:00 gives noon today, still after now,
        // so the action runs without a network call; at 13:00 it rechecks.
        if (lastValidityCheck && lastCheckBeforeYesterday) {
            runThis()
        } else {
            checkToken(runThis)
        }
    }

    // True while [date] plus [days] days still lies in the future.
    private fun isDateBeforeDays(date: Date, days: Int): Boolean {
        val now = Calendar.getInstance()
        val dateToCheckAfterDays = calenderAfterDays(date, days)
        return dateToCheckAfterDays.after(now)
    }

    private fun calenderAfterDays(date: Date, days: Int): Calendar {
        val dateToCheck = Calendar.getInstance()
        dateToCheck.time = date
        // Calendar.add rolls over month and year boundaries, so December 31 plus one day becomes
        // January 1.
        dateToCheck.add(Calendar.DAY_OF_YEAR, days)
        return dateToCheck
    }

    private fun checkToken(runThis: () -> Unit) {
        Thread(object : Runnable {
            override fun run() {
                var dbApi: DbApi? = null
                try {
                    dbApi = DbApi()
                    val tesRest = REST.getInstance(dbApi.con)

                    val sttTESTokenHeader = REST.DM80TOKEN
                    val con = dbApi.con
                    val externalConnectionRepo = ExternalConnectionRepo(con)
                    var validationURL = externalConnectionRepo.getExternalConnectionValidationServer()
                    // An empty URL makes last() throw, which is caught and logged below, and the
                    // action is not run.
                    if (validationURL.last() != '/') {
                        validationURL = "$validationURL/"
                    }
                    // The token is sent both as a trailing path segment and as the header value.
                    val validationURLWithToken = validationURL + sttTESTokenHeader

                    val headers = mapOf(Pair("x-evity-fw-apikey", sttTESTokenHeader))

                    val call = tesRest?.checkToken(validationURLWithToken, headers)
                    // enqueue returns at once, so the callbacks, including runThis, run later on
                    // Retrofit's callback thread; a null call silently skips the action.
                    call?.enqueue(object : Callback<Void?> {
                        override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                            when (response.code()) {
                                HttpURLConnection.HTTP_OK -> {
                                    lastValidityCheck = true
                                    lastValidCheckedDate = Date()
                                    runThis()
                                    logger.info("Token is valid")
                                }
                                HttpURLConnection.HTTP_BAD_GATEWAY -> handleConnectionFailure(runThis)
                                else -> {
                                    // Clearing the flag forces the next call to recheck and also
                                    // disables the grace window.
                                    lastValidityCheck = false
                                    logger.error("Token is NOT valid")
                                }
                            }
                        }

                        override fun onFailure(call: Call<Void?>, t: Throwable) {
                            handleConnectionFailure(runThis)
                        }
                    })
                } catch (e: Exception) {
                    logger.error("Sending Token faild: ${e.message}", e)
                } finally {
                    dbApi?.shutdown()
                }
            }

        }).start()
    }

    private fun handleConnectionFailure(runThis: () -> Unit) {
        // Example: a success twenty days ago plus 30 days is still ahead of now, so the action
        // runs.
        val lastCheckBeforeLastMonth = isDateBeforeDays(lastValidCheckedDate, stopIfNotValidDays)
        if (lastValidityCheck && lastCheckBeforeLastMonth) {
            runThis()
            logger.error("Connection failure")
        }
    }
}
