package se.dravavia.dm80.ipacs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

/**
 * Different helping methods to be used with the IpacsWlrXXX classes
 */
public class IpacsWlrHelper {
    /**
     * Find prefix for a serial number in the database.
     * The prefixes are stored in the table TapsLightPrefix,
     * this function finds the prefix and returns it, an empty Optional if nothing was found.
     * @param dbApi used to test the connection and prepare a statement
     * @param serialNumber is the item we are searching for
     * @param logger used for additional information in case of SQL exceptions
     * @return the first prefix found
     */
    static Optional<String> getTapsLightPrefix(String serialNumber, DbApi dbApi, SttLogger logger) {
        // Only the first matching row is read; if the table holds several prefixes for one serial
        // number, the one returned depends on the row order the database gives.
        String findPrefixQuery = "SELECT * FROM TapsLightPrefix WHERE SerialNumber = ?";

        // Closing the statement at the end of the try also closes the result set it produced.
        try (PreparedStatement statement = dbApi.testConAndPrepareStatement(findPrefixQuery); ) {
            statement.setString(1, serialNumber);

            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return Optional.of(resultSet.getString("Prefix"));
            }
        } catch (SQLException e) {
            // A database error is only logged, so the caller gets the same empty result as when no
            // prefix exists.
            logger.error(e);
        }

        return Optional.empty();
    }
}
