/*
 * Links an alarm to the departments and phone numbers of a set of GPRS clients, and checks whether
 * a RestLog alarm has been taken. The insert method first reads distinct Department and
 * PhoneNumber pairs for the given client IDs. It then builds two multi-row INSERT IGNORE
 * statements, with one (?, ?) group per row, binding the alarm serial number and the value. Any
 * exception in that method is logged, not thrown. alarmIsTaken reads the takenBy column of one
 * RestLog row.
 */
package se.dravavia.dm80.common.database

import se.dravavia.dm80.common.logger.SttLogger

object RestLogHelper {

    fun insertDepartmentsAndPhoneNumbersConnectedToRestLog(
        actionIDsOnlineForSearch: List<String>,
        alarmSerialNumber: String,
        dbApi: DbApi,
        logger: SttLogger
    ) {
        try {
            val departmentList = ArrayList<String>()
            val phoneNumberList = ArrayList<String>()
            // One ? placeholder per ID, bound in list order below; for IDs [a, b] the clause is IN
            // (?,?) and a becomes parameter 1.
            val query = "SELECT DISTINCT Department, PhoneNumber from GprsClients where ID in (" +
                    actionIDsOnlineForSearch.joinToString(",") { "?" } + ")"
            dbApi.testConAndPrepareStatement(query).use {
                actionIDsOnlineForSearch.forEachIndexed { index, id -> it.setString(index + 1, id) }
                it.executeQuery().use { resultSet ->
                    while (resultSet.next()) {
                        // Both lists grow together, one entry per distinct pair, so a department
                        // or number can repeat when paired with different values; INSERT IGNORE
                        // skips rows that clash with a unique key.
                        departmentList.add(resultSet.getString("Department"))
                        phoneNumberList.add(resultSet.getString("PhoneNumber"))
                    }
                }
            }
            val insertDepartmentValues = departmentList.map {
                "(?, ?)"
            }.joinToString(",")
            val insertPhoneNumberValues = phoneNumberList.map {
                "(?, ?)"
            }.joinToString(",")

            val insertDepartmentSql = "INSERT IGNORE INTO RestLog2Department (AlarmId,  DepartmentId) values $insertDepartmentValues"

            dbApi.testConAndPrepareStatement(insertDepartmentSql).use {
                departmentList.forEachIndexed { index, department ->
                    it.setString(index * 2 + 1, alarmSerialNumber)
                    it.setString(index * 2 + 2, department)
                }
                it.executeUpdate()
            }
            val insertPhoneNumberSql = "INSERT IGNORE INTO RestLog2PhoneNumber (AlarmId,  PhoneNumber) values $insertPhoneNumberValues"

            dbApi.testConAndPrepareStatement(insertPhoneNumberSql).use {
                phoneNumberList.forEachIndexed { index, phoneNumber ->
                    it.setString(index * 2 + 1, alarmSerialNumber)
                    it.setString(index * 2 + 2, phoneNumber)
                }
                it.executeUpdate()
            }

            logger.info("Inserted RestLog extra: $insertDepartmentSql $insertPhoneNumberSql")

        } catch (exception: Exception) {
            // Every exception is caught here, so the caller carries on even when the phone number
            // insert fails after the department insert already ran.
            logger.error(exception)
        }
    }

    fun alarmIsTaken(alarmId: String, dbApi: DbApi): Boolean {
        val query = "SELECT takenBy FROM RestLog WHERE alarmId = ?"
        dbApi.con.prepareStatement(query).use { stmt ->
            stmt.setString(1, alarmId)
            stmt.executeQuery().use { rs ->
                if (rs.next()) {
                    // A row with a non-null takenBy returns true; no row, or a null takenBy, falls
                    // through to false.
                    rs.getString("takenBy")?.let {
                        return true
                    }
                }
            }
        }
        return false
    }

}
