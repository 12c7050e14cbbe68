/*
 * Reads DM80 client settings over a caller-supplied JDBC connection, closing only its own
 * statements and result sets. Each getter runs one query and takes the first row only. When a row
 * is missing or SQL fails, it returns an empty string, or false, instead of throwing. REST relies
 * on this to decide whether a URL is set.
 */
package se.dravavia.dm80.rest.tes.misc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemRepository {

    /**
     * Divided by 1000 in isConnectionValid because Connection.isValid takes seconds: 1000 ms gives
     * a 1 second timeout.
     */
    public static final int CONNECTION_VALID_TIMEOUT_MILLIS = 1000;
    public static final String SYSTEM_PARAMETER_ID_TES_URL = "75";
    public static final String SYSTEM_PARAMETER_ID_TES_TOKEN = "77";
    public static final String SYSTEM_PARAMETER_ID_LOG_HTTP_REST_CALLS = "94";
    private static Logger logger = LoggerFactory.getLogger(SystemRepository.class);


    public SystemRepository() {
    }

    public String getdm80Uuid(Connection connection) {
        // Stays empty when the table has no row or the query fails, while an SQL NULL in the first
        // row comes back as null through getString.
        String result = "";

        String query = "SELECT Dm80UUID from DM80Client";
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            if (rs.next()) {
                result = rs.getString(1);
            }

        } catch (SQLException ex) {
            logger.error("Could not get dm80ClientUUID, exception: " + ex.getMessage());
        }

        return result;
    }

    public String getTesUrl(Connection connection) {

        return getSystemParameter(connection, SYSTEM_PARAMETER_ID_TES_URL);
    }

    public String getDM80Token(Connection connection) {
        return getSystemParameter(connection, SYSTEM_PARAMETER_ID_TES_TOKEN);
    }

    public Boolean getLogRestCallsToTes(Connection connection) {
        // parseBoolean is true only for "true" in any letter case, so a missing parameter (empty
        // string) or any other text means false.
        return Boolean.parseBoolean(getSystemParameter(connection, SYSTEM_PARAMETER_ID_LOG_HTTP_REST_CALLS));
    }

    private String getSystemParameter(Connection connection, String id) {
        String result = "";

        String query = "SELECT Value, Description FROM SystemParameter WHERE Id = " + id;

        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            if (rs.next()) {
                result = rs.getString(1);
                // A NULL Value becomes an empty string, and the row's Description is logged so the
                // unset parameter can be identified.
                if (result == null) {
                    result = "";
                    logger.debug("No value for: |" + rs.getString(2) + "|");
                }
            }

        } catch (SQLException ex) {
            logger.error("Could not get System Parameter with id = " + id + " exception: " + ex.getMessage());
        }

        return result;
    }


    /**
     * Check if connection to database is ok.
     *
     * @return true if the connection is valid
     */
    public boolean isConnectionValid(Connection connection) {
        try {
            if (!connection.isValid(CONNECTION_VALID_TIMEOUT_MILLIS / 1000)) {
                return false;
            }

        } catch (SQLException ex) {
            logger.error("We got a broken connection to the database, exception: " + ex.getMessage());
            return false;
        }
        return true;
    }
}
