/*
 * Holds a personnel record plus a message id and a client row id, given directly or read from a
 * database row.
 */
package se.dravavia.dm80.common

import java.sql.ResultSet

@Suppress("unused", "MemberVisibilityCanBePrivate")
data class GprsClientPushedData(val personnelId: String, val personnelName: String, val departmentId: String,
                                val phoneNumber: String, val messageId: String, val gprsClientId: String) {

    /**
     * messageId is supplied by the caller rather than the row, while gprsClientId comes from the
     * row's ID column.
     */
    constructor(resultSet: ResultSet, messageId: String) : this(
            resultSet.getString("PersonnelId"),
            resultSet.getString("PersonnelName"),
            resultSet.getString("Department"),
            resultSet.getString("PhoneNumber"),
            messageId,
            resultSet.getString("ID")
    )
}
