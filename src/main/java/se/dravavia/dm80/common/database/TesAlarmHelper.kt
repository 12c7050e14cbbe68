/*
 * Checks whether any TesAlarmSequenceStep row has the given SequenceId, using a caller-supplied
 * JDBC connection that it leaves open.
 */
package se.dravavia.dm80.common.database

import java.sql.Connection

object TesAlarmHelper {
    fun sequenceHasSteps(sequenceId: String, connection: Connection): Boolean{
        val getStepsSql = "SELECT * FROM TesAlarmSequenceStep WHERE SequenceId=?;"
        connection.prepareStatement(getStepsSql).use { getStatement ->
            getStatement.setString(1, sequenceId)
            getStatement.executeQuery().use { resultSet ->
                if(resultSet.next()){
                    return true
                }
            }
        }
        return false
    }
}
