/*
 * Ties alarms in RestLog to the departments of a TES alarm sequence and updates RestLog state for
 * them. Departments and step SortOrders are read from the sequence tables, and the step count is
 * compared with the alarm's current step to tell whether the chain is done. That result picks the
 * marker appended to alarmTypeDescription. Department rows go into RestLog2Department through one
 * multi-row INSERT IGNORE. The read helpers log an SQLException and return whatever they
 * collected, and alarmHandled is set after a delay on a separate thread.
 */
package se.dravavia.dm80.common.database

import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import se.dravavia.dm80.common.AlarmUtilDb
import se.dravavia.dm80.common.logger.SttLogger

object InsightHelper {

    private const val RESTLOG_TO_DEPARTMENT_TABLE = "RestLog2Department"

    /**
     * IN(?) with one bound value matches a single SequenceId. On an SQLException the departments
     * read so far are returned, which may be none.
     */
    fun getDepartmentsFromTesSequence(tesSequenceId: String, dbApi: DbApi, logger: SttLogger): List<String> {
        val departmentList = ArrayList<String>()

        val query = "select stt.TesAlarmSequenceStepDepartments.Department from stt.TesAlarmSequenceStepDepartments " +
                "where stt.TesAlarmSequenceStepDepartments.SequenceId IN(?)"
        try {
            dbApi.testConAndPrepareStatement(query).use { preparedStatement ->
                preparedStatement.setString(1, tesSequenceId)
                preparedStatement.executeQuery().use { resultSet ->
                    while (resultSet.next()) {
                        val department = resultSet.getString("Department")
                        departmentList.add(department)
                    }
                }
            }
        } catch (exception: SQLException) {
            logger.error("Error fetching departments by tesSequenceId: $tesSequenceId")
        }
        return departmentList
    }

    /**
     * Only the size of this list is used, by isTesChainCompleted; the SortOrder values themselves
     * are not compared.
     */
    private fun getStepsFromTesSequence(tesSequenceId: String, dbApi: DbApi, logger: SttLogger) : List<Int> {
        val steps = ArrayList<Int>()
        val query = "SELECT * from TesAlarmSequenceStep where SequenceId = ?"
        try {
            dbApi.testConAndPrepareStatement(query).use { statement ->
                statement.setString(1, tesSequenceId)
                statement.executeQuery().use { resultSet ->
                    while (resultSet.next()) {
                        steps.add(resultSet.getInt("SortOrder"))
                    }
                }
            }
        } catch (exception: SQLException) {
            logger.error("Error fetching sequenceId steps for tesSequenceId: $tesSequenceId")
        }
        return steps
    }


    /**
     * Done when the current step equals the number of step rows: with 3 steps, currentStep 3 gives
     * true and currentStep 2 gives false. An alarm that is not found, or that has a null
     * currentStep, gives false.
     */
    fun isTesChainCompleted(sequenceFromTes: String, alarmId: UUID, dbApi: DbApi, logger: SttLogger): Boolean {
        val totalNumberOfSteps = getStepsFromTesSequence(sequenceFromTes, dbApi, logger).size
        val currentStep = AlarmUtilDb.getAlarmByAlarmId(alarmId.toString())?.currentStep
        if (currentStep != null) {
            return currentStep == totalNumberOfSteps
        }
        return false
    }

    // Adds alarm and department rows to RestLog2Department in db
    fun addAlarmAndDepartmentWithTesSequence(alarmId: String, tesSequenceId: String, dbApi: DbApi, logger: SttLogger) {
        val departments = getDepartmentsFromTesSequence(tesSequenceId, dbApi, logger)
        addAlarmAndDepartment(alarmId, departments, dbApi, logger)
    }

    /**
     * Each department adds a (?, ?) group; department i binds alarmId at 2i+1 and its name at
     * 2i+2, so two departments fill parameters 1 to 4. INSERT IGNORE skips rows that clash with an
     * existing key.
     */
    fun addAlarmAndDepartment(alarmId: String, departments: List<String>, dbApi: DbApi, logger: SttLogger) {
        val departmentValues = departments.joinToString(",") { "(?, ?)" }
        try {
            val insertDepartmentSql =
                "INSERT IGNORE INTO $RESTLOG_TO_DEPARTMENT_TABLE (AlarmId,  DepartmentId) values $departmentValues"

            dbApi.testConAndPrepareStatement(insertDepartmentSql).use { statement ->
                departments.forEachIndexed { index, department ->
                    statement.setString(index * 2 + 1, alarmId)
                    statement.setString(index * 2 + 2, department)
                }
                statement.executeUpdate()
            }
        } catch (ex: SQLException) {
            // Only a fixed message is logged; the exception is neither rethrown nor shown.
            logger.error("Error adding department into $RESTLOG_TO_DEPARTMENT_TABLE")
        }
    }

    fun addExtraInfoToDescription(alarmId: UUID, isChainCompleted: Boolean, dbApi: DbApi, logger: SttLogger) {
        var currentAlarmTypeDescription = ""
        val query = "SELECT alarmTypeDescription FROM $RESTLOG_TABLE_NAME WHERE alarmId = ?"
        try {
            dbApi.testConAndPrepareStatement(query).use { statement ->
                statement.setString(1, alarmId.toString())
                statement.executeQuery().use { rs ->
                    if (rs.next()) {
                        // Without a matching row the description stays empty, and the update below
                        // then matches no row.
                        currentAlarmTypeDescription = rs.getString("alarmTypeDescription")
                    }
                }
            }
            // A completed chain gets the (!) marker and an unfinished one gets (-).
            val extraInfo: String = if (isChainCompleted) {
                INSIGHT_ALARM_HAS_NOT_BEEN_TAKEN
            } else {
                INSIGHT_NO_USERS_AVAILABLE_SUFFIX
            }
            // The contains check keeps repeated calls from adding the same marker twice: "Fire"
            // becomes "Fire (!)" and stays that way on a second call. If the chain state changes
            // between calls, both markers can end up in the description.
            if (!currentAlarmTypeDescription.contains(extraInfo)) {
                currentAlarmTypeDescription += INSIGHT_ALARM_DESCRIPTION_SPACE_SEPARATOR + extraInfo
                val updateDescription = "UPDATE $RESTLOG_TABLE_NAME SET alarmTypeDescription = ? where alarmId = ?"
                dbApi.testConAndPrepareStatement(updateDescription).use { stmt ->
                    stmt.setString(1, currentAlarmTypeDescription)
                    stmt.setString(2, alarmId.toString())
                    stmt.execute()
                }
            }
        } catch (ex: SQLException) {
            logger.error(ex)
        }
    }

    fun setAlarmHandledFlagWithDelay(alarmId: UUID, delay: Long, dbApi: DbApi, logger: SttLogger) {
        // A new single-thread scheduler is made on each call. Shutting it down below still lets
        // the already scheduled update run after delay seconds, and then the thread ends.
        val executor = Executors.newSingleThreadScheduledExecutor()
        executor.schedule({
            val query = "UPDATE $RESTLOG_TABLE_NAME SET alarmHandled = 1 where alarmId = ?"
            try {
                dbApi.testConAndPrepareStatement(query).use { stmt ->
                    stmt.setString(1, alarmId.toString())
                    stmt.execute()
                }
            } catch (e: SQLException) {
                logger.error(e.message)
            }
        },
            delay,
            TimeUnit.SECONDS)

        // Returns at once; the caller is never told whether the later update worked, because its
        // errors are only logged.
        executor.shutdown()
    }

    /**
     * True when at least one department has a GPRS client ID. After the first hit, ||
     * short-circuits, so later departments are not queried even though the loop keeps going. An
     * empty list gives false.
     */
    fun areGprsClientsAvailableInDepartments(departments: List<String>, dbApi: DbApi): Boolean {
        var areGprsClientsAvailable = false
        for (department in departments) {
            areGprsClientsAvailable = areGprsClientsAvailable ||
                    dbApi.getGprsClientIdsForDepartment(department).isNotEmpty()
        }
        return areGprsClientsAvailable
    }

     // Number of seconds to revoke an alarm from a user
    const val INSIGHT_REVOKE_TIMEOUT_IN_SEC = 300 // 5 min

    // Number of seconds to set alarm as handled
    const val INSIGHT_ALARM_HANDLED_TIMOUT_IN_SEC = (5 * 60).toLong() // 5 min

    private const val RESTLOG_TABLE_NAME = "RestLog"
    private const val INSIGHT_ALARM_DESCRIPTION_SPACE_SEPARATOR = " "

    /**
     * addExtraInfoToDescription appends this marker while the chain is not completed, and the (!)
     * marker below once it is.
     */
    private const val INSIGHT_NO_USERS_AVAILABLE_SUFFIX = "(-)"
    private const val INSIGHT_ALARM_HAS_NOT_BEEN_TAKEN = "(!)"
}
