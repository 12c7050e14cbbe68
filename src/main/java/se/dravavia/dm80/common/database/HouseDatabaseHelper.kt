/*
 * Collects the house settings that apply to a user, found by auth token, and to a department. The
 * token is first resolved to a phone number by joining GprsClients with AuthToken. Type 29 Actions
 * rows are then pre-filtered with LIKE and checked again against exact list entries. The phones
 * and departments of every matching row are merged into one HouseData, or null if nothing matches.
 * The caller owns the connection, and this code closes only the statements and result sets.
 */
package se.dravavia.dm80.common.database

import java.sql.Connection

object HouseDatabaseHelper {
    fun getUserHouseData(token: String, department: String, connection: Connection): HouseData? {
        val houseMobilePhones = ArrayList<String>()
        val departments = ArrayList<String>()

        val phoneNumber = getPhoneNumberFromToken(token, connection)

        var getUserHouseSettingsSql = ("SELECT * FROM Actions WHERE ActionTypeID=29 " +
                "AND (HouseMobilePhones LIKE ? OR HouseDepartments LIKE ?);")

        // Without a phone number for the token, only the department is matched
        if (phoneNumber == null) {
            getUserHouseSettingsSql = ("SELECT * FROM Actions WHERE ActionTypeID=29 AND " +
                    "(HouseDepartments LIKE ?);")
        }

        // LIKE does substring matching, so department 12 also finds rows listing 123; the contains
        // check below keeps only exact entries.
        connection.prepareStatement(getUserHouseSettingsSql).use { stmt ->
            if (phoneNumber == null) {
                stmt.setString(1, "%$department%")
            } else {
                stmt.setString(1, "%$phoneNumber%")
                stmt.setString(2, "%$department%")
            }
            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    val mobilePhones = rs.getString("HouseMobilePhones")?.split(",") ?: emptyList()
                    val departmentIdList =
                        rs.getString("HouseDepartments")?.split(",") ?: emptyList()

                    // A row that matches on either the department or the user's phone adds all of
                    // its phones and departments, and duplicates across rows are kept.
                    if (departmentIdList.contains(department)
                        || phoneNumber != null && mobilePhones.contains(phoneNumber)
                    ) {
                        houseMobilePhones.addAll(mobilePhones)
                        departments.addAll(departmentIdList)
                    }
                }
            }
        }

        return if (departments.isEmpty() && houseMobilePhones.isEmpty()) {
            null
        } else
            HouseData(houseMobilePhones, departments)
    }

    private fun getPhoneNumberFromToken(token: String, connection: Connection): String? {
        val getGprsClientsSql = ("SELECT * FROM GprsClients as clients " +
                "JOIN AuthToken as token ON token.userName=clients.UserName " +
                "WHERE AuthToken=?;")

        connection.prepareStatement(getGprsClientsSql).use { stmt ->
            stmt.setString(1, token)
            stmt.executeQuery().use { rs ->
                if (rs.next()) {
                    // Only the first matching row is used; if its PhoneNumber is null, matching
                    // falls back to the department alone.
                    return rs.getString("PhoneNumber")
                }
            }
        }

        return null
    }

}
