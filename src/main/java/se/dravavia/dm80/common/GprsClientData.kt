/*
 * Carries one person's id, name, department and phone number, given directly or read from a
 * database row.
 */
package se.dravavia.dm80.common

import java.sql.ResultSet

data class GprsClientData(val personnelId: String, val personnelName: String, val departmentId: String,
                          val phoneNumber: String) {

    /**
     * Reads the result set's current row, with column Department filling departmentId.
     */
    constructor(resultSet: ResultSet) : this(
            resultSet.getString("PersonnelId"),
            resultSet.getString("PersonnelName"),
            resultSet.getString("Department"),
            resultSet.getString("PhoneNumber")
    )
}
