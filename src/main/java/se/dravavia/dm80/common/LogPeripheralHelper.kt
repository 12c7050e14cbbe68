/*
 * Logs a peripheral connection in the database under the name of the person tied to an alarm code.
 * The name is looked up in the local database first and, if that gives nothing, on the TES server,
 * trying the alarm-info call and then the person-info call. Any lookup failure is logged and
 * treated as no name, and then nothing is written.
 */
package se.dravavia.dm80.common

import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date

import se.dravavia.dm80.common.database.DbApi
import se.dravavia.dm80.common.logger.SttLogger
import se.dravavia.dm80.rest.tes.REST
import se.dravavia.dm80.rest.tes.models.PersonInfo

object LogPeripheralHelper {

    private val logger: SttLogger = SttLogger.getLogger(this::class.java)

    fun logPeripheralConnection(protocol: Int, alarmCode: String, dbApi: DbApi) {
        // If no name can be resolved, the connection is not logged at all.
        val personName = getPersonName(alarmCode, dbApi) ?: return
        dbApi.logPeripheralConnection(protocol, alarmCode, personName)
    }

    private fun getPersonName(alarmCode: String, dbApi: DbApi): String? {
        // The server is queried only when the local lookup returns null.
        val personInfo: PersonInfo = getLocalPersonInfo(dbApi, alarmCode)
                ?: getPersonInfoFromServer(dbApi, alarmCode) ?: return null
        return "${personInfo.firstName} ${personInfo.lastName}"
    }

    private fun getLocalPersonInfo(dbApi: DbApi, alarmCode: String): PersonInfo? {
        return try {
            // An SQLException from the connection test or the query is logged and turns into null.
            dbApi.testConnection()
            dbApi.getPatientInfoByAlarmCode(alarmCode)
        } catch (e: SQLException) {
            logger.error(e.message)
            null
        }
    }

    private fun getPersonInfoFromServer(dbApi: DbApi, alarmCode: String): PersonInfo? {
        return try {
            if (!dbApi.hasTesConnection()) {
                logger.info("No TES connection when trying to get person info!")
                return null
            }
            val time = getCurrentTimeString()
            val tesRest = REST.getInstance(dbApi.con)!!.getAlarmInfo(alarmCode, time)
            val alarmInfoResponse = tesRest.execute()
            if (alarmInfoResponse.isSuccessful) {
                return alarmInfoResponse.body()!!.personInfo
            } else {
                logger.info("Failed fetching alarm info from server for alarmCode: $alarmCode, trying old person info endpoint")
                val personInfoResponse = REST.getInstance(dbApi.con)!!
                        .personInfoByAlarmCode(null, alarmCode).execute()
                if (personInfoResponse.isSuccessful) {
                    return personInfoResponse.body()
                }
            }
            null
        } catch (e: Exception) {
            logger.error(e.message)
            logger.info("Failed executing getPersonInfoFromServer")
            null
        }
    }

    /**
     * Gives the local clock time as 24-hour hours and minutes, such as 14:05.
     */
    private fun getCurrentTimeString(): String {
        val dateFormat = SimpleDateFormat("HH:mm")
        return dateFormat.format(Date())
    }
}
