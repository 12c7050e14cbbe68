/*
 * Reads ADAM output relay settings, an IP address plus an output number, from the AdamOutConf
 * table by alarm code and type. Each lookup opens its own DbApi, checks the connection, runs one
 * prepared query and collects every row into a new list. The use blocks close the result set, the
 * statement and the DbApi. An SQLException is printed, and the rows read before it are returned,
 * so callers get an empty or partial list rather than an exception.
 */
package se.dravavia.dm80.common.database

import java.sql.SQLException

/**
 * Helper class for fetching  configurated Adam out relays from database
 */
object AdamOutHelper {

    /**
     * Fetch configurated output from the input alarm code and the position within the alarm type
     */
    fun getAdamOutConfigurationFromPosition(alarmCode: String, pos: Int, alarmType: Short): List<AdamOutConfiguration> {
        val mAdamConfList = ArrayList<AdamOutConfiguration>()

        try {
            val mDbApi = DbApi()
            mDbApi.use { dbApi ->
                dbApi.testConnection()
                // Rows with Pos '0' apply to every position, so position 3 returns rows whose Pos
                // is 0 or 3.
                val sql = "select IPaddress, Output from AdamOutConf where Id=? and Type=? and Pos in ('0', ?)"
                dbApi.con.prepareStatement(sql).use { statement ->
                    statement.setString(1, alarmCode)
                    // The type is bound as text here, while the type lookup below binds it as an
                    // int.
                    statement.setString(2, alarmType.toString())
                    statement.setString(3, pos.toString())
                    statement.executeQuery().use { rs ->

                        while (rs.next()) {
                            mAdamConfList.add(AdamOutConfiguration(rs.getString("IPaddress"),
                                    rs.getInt("Output")))
                        }
                    }
                }
            }
        } catch (e: SQLException) {
            // Only SQLException is caught; any other exception still reaches the caller.
            e.printStackTrace()
        }

        return mAdamConfList
    }

    /**
     * Fetch configurated output from the input alarm code and the config id
     */
    fun getAdamOutConfigurationFromType(alarmCode: String, type: Int): List<AdamOutConfiguration> {
        val mAdamConfList = ArrayList<AdamOutConfiguration>()

        try {
            val mDbApi = DbApi()
            mDbApi.use { dbApi ->
                dbApi.testConnection()
                val sql = "select IPaddress, Output from AdamOutConf where Id=? and Type=?"
                dbApi.con.prepareStatement(sql).use { statement ->
                    statement.setString(1, alarmCode)
                    statement.setInt(2, type)
                    statement.executeQuery().use { rs ->
                        while (rs.next()) {
                            mAdamConfList.add(AdamOutConfiguration(rs.getString("IPaddress"),
                                    rs.getInt("Output")))
                        }
                    }
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return mAdamConfList
    }

}
