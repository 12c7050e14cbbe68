/*
 * Keeps per-person alarm-code position zones in the TesAllowedZone and TesExcludedZone tables and
 * answers whether a given position falls inside them. updateAlarmZones replaces a person's zones:
 * it clears both tables for that person, then inserts one row per zone string.
 * ignoreBasedOnAlarmZone later resolves the person from the alarm code through
 * DbApi.getPatientInfoByAlarmCode and checks the matching rows. Each statement first calls
 * dbApi.testConnection, then runs on dbApi.con. Any SQLException is logged and swallowed, so
 * callers get no error signal.
 */
package se.dravavia.dm80.callmanager.everything

import java.sql.SQLException
import se.dravavia.dm80.common.database.DbApi
import se.dravavia.dm80.common.logger.SttLogger
import se.dravavia.dm80.rest.tes.models.AlarmCodeDTO

object AlarmZonesRepository {
    private val logger = SttLogger.getLogger(AlarmZonesRepository::class.java.simpleName)

    /**
     * The deletes come first so that new zones replace the old ones instead of merging with them.
     * A delete that fails is only logged, so old rows can remain next to the new ones.
     */
    fun updateAlarmZones(dbApi: DbApi, alarmCodeDTOs: List<AlarmCodeDTO>, peronsId: String) {
        exucuteQuery(dbApi, "DELETE FROM TesAllowedZone WHERE PersonId = ?", peronsId)
        exucuteQuery(dbApi, "DELETE FROM TesExcludedZone WHERE PersonId = ?", peronsId)

        alarmCodeDTOs.forEach { alarmCodeDTO ->
            saveZone(dbApi, peronsId, alarmCodeDTO, "TesAllowedZone", alarmCodeDTO.allowedZones)
            saveZone(dbApi, peronsId, alarmCodeDTO, "TesExcludedZone", alarmCodeDTO.excludedZones)
        }
    }

    private fun saveZone(dbApi: DbApi, peronsId: String, alarmCodeDTO: AlarmCodeDTO, tableName: String, zones: Array<String>?) {
        zones?.forEach {
            try {
                // A zone is written as "start" or "start-end"
                val zonesBorders = it.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val startPos = zonesBorders[0].toInt()

                // An end of 0 marks a single-position zone. The lookups match it through their
                // StartPosition = ? branch.
                var endPos = 0
                if (zonesBorders.size > 1) {
                    endPos = zonesBorders[1].toInt()
                }

                // The table name is concatenated into the SQL, not bound. Here it is only ever one
                // of the two fixed zone table names.
                var query = "INSERT INTO " + tableName + "  (AlarmCode, StartPosition, EndPosition, PersonId) VALUES (?, ?, ?, ?)"
                try {
                    dbApi.testConnection()
                    dbApi.con.prepareStatement(query).use { stmt ->
                        stmt.setString(1, alarmCodeDTO.alarmCode)
                        stmt.setInt(2, startPos)
                        stmt.setInt(3, endPos)
                        stmt.setString(4, peronsId)
                        stmt.execute()
                    }
                } catch (e: SQLException) {
                    logger.error(e.message)
                }
            } catch (e: Exception) {
                logger.error(e)
            }

        }
    }

    /**
     * Allowed zones take precedence: excluded zones are checked only when the alarm code has no
     * allowed rows for its person. With allowed 3-7, position 5 gives 1 and position 9 gives 0.
     * With neither kind of row, the result is -1.
     */
    fun ignoreBasedOnAlarmZone(dbApi: DbApi, alarmCode: String, position: Int): Byte {
        if (hasRecords(dbApi, "TesAllowedZone", alarmCode)) {
            return isInAllowedZone(dbApi, alarmCode, position)
        } else if (hasRecords(dbApi, "TesExcludedZone", alarmCode)) {
            return isOutOfExcludedZone(dbApi, alarmCode, position)
        } else {
            return -1
        }
    }

    fun deleteFromWlrIgnoreAlarmCodePosREST(dbApi: DbApi, alarmCode: String) {
        val sqlQuery = "DELETE FROM wlrIgnoreAlarmCodePosREST WHERE alarmCode = ?"

        try {
            dbApi.testConnection()
            dbApi.con.prepareStatement(sqlQuery).use { stmt ->
                stmt.setString(1, alarmCode)
                stmt.execute()
            }
        } catch (e: SQLException) {
            logger.error(e.message)
        }

    }

    /**
     * alarmCode is bound first to match the SQL, even though it is the second parameter of this
     * method.
     */
    fun deleteFromWlrAllocation(dbApi: DbApi, alarmType: String, alarmCode: String) {
        val sqlQuery = "DELETE FROM wlrAlocation WHERE AlarmCode = ? AND AlarmType = ?"

        try {
            dbApi.testConnection()
            dbApi.con.prepareStatement(sqlQuery).use { stmt ->
                stmt.setString(1, alarmCode)
                stmt.setString(2, alarmType)
                stmt.execute()
            }
        } catch (e: SQLException) {
            logger.error(e.message)
        }

    }


    /**
     * Returns true only if at least one row exists. A null person id is bound as SQL NULL, which
     * never satisfies PersonId = ?, so the result is then false.
     */
    private fun hasRecords(dbApi: DbApi, tableName: String, alarmCode: String): Boolean {
        val sqlQuery = "Select * from $tableName WHERE AlarmCode = ? AND PersonId = ?"
        val personId = getPersonIdByAlarmCode(dbApi, alarmCode)

        try {
            dbApi.testConnection()
            dbApi.con.prepareStatement(sqlQuery).use { stmt ->
                stmt.setString(1, alarmCode)
                stmt.setString(2, personId)
                // Returning inside use closes the result set and statement before the value leaves
                // the method.
                stmt.executeQuery().use { rs -> return rs.next() }
            }
        } catch (e: SQLException) {
            logger.error(e.message)
        }
        return false
    }

    private fun isInAllowedZone(dbApi: DbApi, alarmCode: String, position: Int): Byte {
        // Row (3,7) matches position 5 through the range test. Row (5,0) matches position 5 only
        // through StartPosition = ?.
        val sqlQuery = "Select * from TesAllowedZone WHERE AlarmCode = ? AND ((StartPosition <= ? AND EndPosition >= ? ) OR  StartPosition = ? ) AND PersonId = ?"
        val personId = getPersonIdByAlarmCode(dbApi, alarmCode)

        try {
            dbApi.testConnection()
            dbApi.con.prepareStatement(sqlQuery).use { stmt ->
                stmt.setString(1, alarmCode)
                stmt.setInt(2, position)
                stmt.setInt(3, position)
                stmt.setInt(4, position)
                stmt.setString(5, personId)
                stmt.executeQuery().use { rs -> return if (rs.next()) 1.toByte() else 0 }
            }
        } catch (e: SQLException) {
            logger.error(e.message)
        }
        // A database error falls through to here and is treated as outside every allowed zone.
        return 0

    }

    private fun isOutOfExcludedZone(dbApi: DbApi, alarmCode: String, position: Int): Byte {
        val sqlQuery = "Select * from TesExcludedZone WHERE AlarmCode = ? AND  ((StartPosition <= ? AND EndPosition >= ? ) OR StartPosition = ? ) AND PersonId = ?"
        val personId = getPersonIdByAlarmCode(dbApi, alarmCode)

        try {
            dbApi.testConnection()
            dbApi.con.prepareStatement(sqlQuery).use { stmt ->
                stmt.setString(1, alarmCode)
                stmt.setInt(2, position)
                stmt.setInt(3, position)
                stmt.setInt(4, position)
                stmt.setString(5, personId)
                // The result is inverted compared with the allowed-zone check: a matching excluded
                // row gives 0.
                stmt.executeQuery().use { rs -> return if (rs.next()) 0.toByte() else 1 }
            }
        } catch (e: SQLException) {
            logger.error(e.message)
        }

        // A database error is treated as outside every excluded zone and gives 1.
        return 1
    }

    private fun exucuteQuery(dbApi: DbApi, sqlQuery: String, personId: String) {
        try {
            dbApi.testConnection()
            dbApi.con.prepareStatement(sqlQuery).use { stmt ->
                stmt.setString(1, personId)
                stmt.execute()
            }
        } catch (e: SQLException) {
            logger.error(e.message)
        }

    }

    /**
     * Returns null when no patient is found for the alarm code.
     */
    private fun getPersonIdByAlarmCode(dbApi: DbApi, alarmCode: String): String? {
        val patientInfo = dbApi.getPatientInfoByAlarmCode(alarmCode)
        return patientInfo?.id
    }
}
