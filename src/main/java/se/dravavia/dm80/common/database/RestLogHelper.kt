/*
 * Reads and updates alarm records in an SQL database through DbApi, with every prepared statement
 * and result set closed by use. One function copies the departments and phone numbers of a set of
 * client IDs into two link tables keyed by the alarm serial number. The others report whether an
 * alarm is taken or still ongoing, change its stored position, and read forward records.
 * getLastChildsAlarmId calls getForwardedAlarm again and again to walk a chain of forwards.
 */
package se.dravavia.dm80.common.database

import java.util.Optional
import se.dravavia.dm80.common.logger.SttLogger
import se.dravavia.dm80.common.restalarm.ForwardAlarm

object RestLogHelper {
  /**
   * Any exception from the three statements goes to logger.error and is swallowed, so the caller
   * gets no failure signal and an earlier insert stays in place.
   */
  fun insertDepartmentsAndPhoneNumbersConnectedToRestLog(actionIDsOnlineForSearch: List<String>, alarmSerialNumber: String, dbApi: DbApi, logger: SttLogger) {
    try {
      val departmentList = ArrayList<String>()
      val phoneNumberList = ArrayList<String>()

      // One placeholder per ID: three IDs give "in (?,?,?)", bound in order from index 1.
      val sql = "SELECT DISTINCT Department, PhoneNumber from GprsClients where ID in (${actionIDsOnlineForSearch.joinToString(",") { "?" }})"
      dbApi.testConAndPrepareStatement(sql).use { statement ->
        actionIDsOnlineForSearch.forEachIndexed { index, id ->
          statement.setString(index + 1, id)
        }
        statement.executeQuery().use {
          while (it.next()) {
            // Both lists grow together, one entry per distinct (Department, PhoneNumber) pair, so
            // the same department or number can appear twice; repeats are left to INSERT IGNORE.
            departmentList.add(it.getString("Department"))
            phoneNumberList.add(it.getString("PhoneNumber"))
          }
        }
      }

      // One "(AlarmId, value)" placeholder pair per row
      val insertDepartmentValues = departmentList.map {
        "(?, ?)"
      }.joinToString(",")
      val insertDepartmentSql = "INSERT IGNORE INTO RestLog2Department (AlarmId,  DepartmentId) values $insertDepartmentValues"
      dbApi.testConAndPrepareStatement(insertDepartmentSql).use { statement ->
        departmentList.forEachIndexed { index, department ->
          statement.setString(2 * index + 1, alarmSerialNumber)
          statement.setString(2 * index + 2, department)
        }
        statement.executeUpdate()
      }

      val insertPhoneNumberValues = phoneNumberList.map {
        "(?, ?)"
      }.joinToString(",")
      val insertPhoneNumberSql = "INSERT IGNORE INTO RestLog2PhoneNumber (AlarmId,  PhoneNumber) values $insertPhoneNumberValues"
      dbApi.testConAndPrepareStatement(insertPhoneNumberSql).use { statement ->
        phoneNumberList.forEachIndexed { index, phoneNumber ->
          statement.setString(2 * index + 1, alarmSerialNumber)
          statement.setString(2 * index + 2, phoneNumber)
        }
        statement.executeUpdate()
      }

      logger.info("Inserted RestLog extra: $insertDepartmentSql $insertPhoneNumberSql")
    } catch (e: Exception) {
      logger.error(e)
    }
  }

  /**
   * Only the first row decides; a null takenBy or no matching row gives false.
   */
  fun alarmIsTaken(alarmId: String, dbApi: DbApi): Boolean {
    val takenAlarmQuery = "SELECT takenBy FROM RestLog WHERE alarmId = ?"
    dbApi.con.prepareStatement(takenAlarmQuery).use { statement ->
      statement.setString(1, alarmId)
      statement.executeQuery().use {
          while (it.next()) {
            return it.getString("takenBy") != null
          }
        }
      }
    return false
  }

  /**
   * True if an AlarmAccepted row has a non-null AlarmId or a RestLog row has alarmHandled = 0;
   * both queries always run.
   */
  fun alarmIsOngoing(alarmId: String, dbApi: DbApi): Boolean {
    var alarmIsOngoing = false
    var alarmIsUnHandled = false
    val acceptedAlarmQuery = "SELECT * FROM AlarmAccepted WHERE alarmId = ?"
    val unHandledAlarmQuery = "SELECT * FROM RestLog WHERE alarmId = ? AND alarmHandled = 0"

    dbApi.con.prepareStatement(acceptedAlarmQuery).use { statement ->
      statement.setString(1, alarmId)
      statement.executeQuery().use { resultSet ->
        if (resultSet.next()) {
          alarmIsOngoing = resultSet.getString("AlarmId") != null
        }
      }
    }

    dbApi.con.prepareStatement(unHandledAlarmQuery).use { statement ->
      statement.setString(1, alarmId)
      statement.executeQuery().use { resultSet ->
        alarmIsUnHandled = resultSet.next()
      }
    }
    return alarmIsUnHandled || alarmIsOngoing
  }

  fun updateAlarmPosition(alarmId: String?, position: String?, inDoor: Boolean, dbApi: DbApi): Int {
    // The column name is chosen from a fixed pair by inDoor, so only values are bound; the result
    // is the count of rows updated.
    val statement = "UPDATE RestLog set ${if (inDoor) "wlrPositionName" else "GeoCoordinates"} = ? where alarmId = ?"
    return dbApi.testConAndPrepareStatement(statement).use { preparedStatement ->
      preparedStatement.setString(1, position)
      preparedStatement.setString(2, alarmId)
      preparedStatement.executeUpdate()
    }
  }

  fun getForwardedAlarm(alarmId: String, dbApi: DbApi): Optional<ForwardAlarm> {
    // The subquery keeps only rows at this parent's latest Timestamp; if several share it, the
    // first row returned is used.
    val isForwardedQuery = "SELECT * FROM ForwardAlarm WHERE ParentAlarmid = ? AND " +
      "Timestamp = (SELECT MAX(Timestamp) FROM ForwardAlarm WHERE ParentAlarmid = ?)"
    dbApi.con.prepareStatement(isForwardedQuery).use { statement ->
      statement.setString(1, alarmId)
      statement.setString(2, alarmId)
      statement.executeQuery().use {
        if (it.next()) {
          return Optional.of(ForwardAlarm(it.getString("ParentAlarmId"),
            it.getString("ChildAlarmId"),
            it.getBoolean("ForwardTimedOut")))
        }
      }
    }
    return Optional.empty()
  }

  /**
   * If A was forwarded to B without timing out and B has no forward, the result is B; an absent or
   * timed-out forward stops at the current ID, so the result is never empty.
   */
  fun getLastChildsAlarmId(parentId: String, dbApi: DbApi): Optional<String> {
    val forwardedAlarm = getForwardedAlarm(parentId, dbApi)
    if (forwardedAlarm.isPresent && !forwardedAlarm.get().isForwardTimedOut) {
      return getLastChildsAlarmId(forwardedAlarm.get().childAlarmId, dbApi)
    }
    return Optional.of(parentId)
  }
}
