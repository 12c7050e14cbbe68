package se.dravavia.dm80.common.sms

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import se.dravavia.dm80.common.logger.SttLogger

/**
 * Class that polls SMS provider for replies to sent messages.
 *
 * Like most polling-based checkers, this needs to be initiated by the [start] method.
 * After invocation, there will be a periodical check for replies to sent messages.
 * This also needs to be shutdown at some point via the [stop] method.
 */
object SmsPoller {

    private val smsService: LekabSmsService = LekabSmsService.INSTANCE
    private var pollExecutor: ScheduledExecutorService? = Executors.newScheduledThreadPool(1)
    private val logger: SttLogger = SttLogger.getLogger(SmsPoller::class.java.simpleName)
    private const val POLLING_INTERVAL_SECONDS = 3L
    private const val ACCEPT_CODE = "1"
    private const val REJECT_CODE = "0"

    /**
     * Invoke this method to start scheduling checks for updates regarding sent SMS
     */
    fun start() {
        // A shut-down executor rejects new tasks, so a fresh one is created after stop. Each call
        // to start adds another polling task.
        pollExecutor?.apply { if (isShutdown) pollExecutor = Executors.newScheduledThreadPool(1) }
                ?: run { pollExecutor = Executors.newScheduledThreadPool(1) }
        logger.debug("Started checking for incoming sms")
        // First poll after 3 seconds, then every 3 seconds. Fixed-rate runs never overlap, so a
        // slow request delays the next poll.
        pollExecutor!!.scheduleAtFixedRate(
            {
                try {
                val incomingSmsDto = LekabSmsDTOBuilder.getIncomingSmsDTO()
                val incomingSmsRequest = smsService.getIncomingSms(incomingSmsDto)
                // Blocks the poll thread until the gateway answers.
                val incomingSmsResponse = incomingSmsRequest.execute()

                // An unsuccessful response is dropped, and the next poll asks again.
                if (incomingSmsResponse.isSuccessful) {
                    for (incomingSms in incomingSmsResponse.body()!!.incoming) {
                        // Senders arrive in international format and are passed on in national
                        // format.
                        val from = SmsNumberTransformer.getNationalNumberFromInternational(incomingSms.from)

                        // Only an exact "1" or "0" counts; any other reply text is ignored.
                        if (incomingSms.message == ACCEPT_CODE) {
                            logger.debug("Found alarm accepted sms from $from in response to ${incomingSms.resptoid}")
                            SmsManager.alarmAccepted(from, incomingSms.resptoid)
                        } else if (incomingSms.message == REJECT_CODE) {
                            logger.debug("Found alarm rejected sms from $from in response to ${incomingSms.resptoid}")
                            SmsManager.alarmRejected(from, incomingSms.resptoid)
                        }
                    }
                }
                } catch (e: Exception) {
                    // A failed poll is logged, and the next poll asks again.
                    logger.debug("Polling for incoming sms failed: ${e.message}")
                }
            }, POLLING_INTERVAL_SECONDS, POLLING_INTERVAL_SECONDS, TimeUnit.SECONDS
        )
    }

    /**
     * Call this when polling for replies is no longer desired. I.e. when shutting down the server.
     */
    fun stop() {
        // A running poll may finish, but no new one starts until start is called again.
        pollExecutor!!.shutdown()
    }
}
