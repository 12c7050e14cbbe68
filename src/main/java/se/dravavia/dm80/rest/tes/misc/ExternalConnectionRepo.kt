/*
 * Reads values from the first row of the ExternalConnection table over a caller-supplied JDBC
 * connection, which stays open; each query closes only its statement. Every method catches any
 * exception, including the one raised by reading with no current row when the table is empty, and
 * returns a fallback instead: false, an empty string, or a pair of empty strings.
 */
package se.dravavia.dm80.rest.tes.misc

import java.sql.Connection

class ExternalConnectionRepo(private val con: Connection) {
    fun checkExternalConnection(): Boolean {
        val query = "SELECT Enable from ExternalConnection"
        return try {
            con.prepareStatement(query).use { stmt ->
                val resultSet = stmt.executeQuery()
                resultSet.next()
                resultSet.getBoolean("Enable")
            }
        } catch (e: Exception) {
            false
        }
    }

    fun getExternalConnectionValidationServer(): String {
        val query = "SELECT TokenAddress from ExternalConnection"
        return try {
            con.prepareStatement(query).use { stmt ->
                val resultSet = stmt.executeQuery()
                resultSet.next()
                resultSet.getString("TokenAddress")
            }
        } catch (e: Exception) {
            ""
        }
    }

    fun getServerAndToken(): Pair<String, String> {
        val query = "SELECT * from ExternalConnection"
        return try {
            con.prepareStatement(query).use { stmt ->
                val resultSet = stmt.executeQuery()
                resultSet.next()
                val server = resultSet.getString("ServerAddress")
                val token = resultSet.getString("Token")

                // Null columns become empty strings, matching the error fallback below.
                server.orEmpty() to token.orEmpty()
            }
        } catch (e: Exception) {
            "" to ""
        }
    }
}
