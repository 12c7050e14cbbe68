/*
 * Runs every five minutes and sends a one-time SMS warning when no active users remain. Until
 * GprsClients holds a row, each run only counts rows and returns; after a nonzero count a
 * companion flag skips that count for the rest of the process. Later runs read the phone-number
 * parameter, ask SmsManager for active users, and warn once per drop to zero.
 */
@file:JvmName("HeartbeatCheckerKt")

package se.dravavia.dm80.rest.jobs

import org.knowm.sundial.Job
import org.knowm.sundial.annotations.SimpleTrigger
import org.slf4j.LoggerFactory
import se.dravavia.dm80.common.database.DbApi
import se.dravavia.dm80.common.database.systemparameter.SystemParameter
import se.dravavia.dm80.common.sms.SmsManager
import java.sql.SQLException
import java.util.concurrent.TimeUnit

const val COUNT_QUERY = "SELECT COUNT(*) FROM GprsClients"

@SimpleTrigger(repeatInterval = 5L, timeUnit = TimeUnit.MINUTES)
class HeartbeatChecker : Job() {

    companion object {
        /**
         * Companion fields keep their values across runs within the process, and usersDetected is
         * never set back to false.
         */
        private var usersDetected: Boolean = false
        private var hasSentWarning = false
    }

    private val logger = LoggerFactory.getLogger(HeartbeatChecker::class.java)

    override fun doRun() {
        var dbApi: DbApi? = null

        if (!usersDetected) {
            // Stays 0 if the connection or query fails, so an error ends the run like an empty
            // table.
            var users = 0
            try {
                dbApi = DbApi()
                dbApi.testConnection()

                dbApi.use { db ->
                    db.con.createStatement().use { statement ->
                        statement.executeQuery(COUNT_QUERY).use { resultSet ->
                            users = if (resultSet.next()) resultSet.getInt(1) else 0
                        }
                    }
                }
            } catch (e: Exception) {
                logger.error("Could not count users.", e)
            } finally {
                dbApi?.close()
            }

            if (users <= 0) {
                logger.info("No users detected yet.")
                return
            }
            usersDetected = true
            logger.debug("Users detected. HeartbeatChecker active.")
        }

        try {
            dbApi = DbApi()
            dbApi.testConnection()
            val phoneNumbers = dbApi.SystemParameter(SystemParameter.String.SendSmsOnLastAvailableGprsClient)
            // A null or empty parameter ends the run before SmsManager is consulted.
            if (phoneNumbers.isNullOrEmpty()) {
                logger.info("No phone numbers configured in database.")
                return
            }

            val activeUsers = SmsManager.checkActiveUsers()

            if (activeUsers < 1) {
                logger.info("No active users!")
                // Example: active counts 0, 0, 2, 0 over four runs send a warning on the first and
                // fourth only.
                if (!hasSentWarning) {
                    logger.debug("Sending SMS warning")
                    SmsManager.sendWarningAboutLastUserSms()
                    hasSentWarning = true
                }
            } else {
                logger.info("Active users: $activeUsers")
                hasSentWarning = false
            }
        } catch (e: SQLException) {
            logger.error("Failed to check heartbeats.", e)
        } finally {
            // Only SQLException is caught above, so other exceptions propagate after this shutdown
            // runs.
            dbApi?.shutdown()
        }
    }
}
