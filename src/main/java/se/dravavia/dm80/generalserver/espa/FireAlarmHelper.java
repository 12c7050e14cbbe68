/*
 * Stores one fire alarm payload row per IP address in the FireAlarmPayload table, reads per-IP
 * configuration columns from that same table, and extracts the alarm text from raw bytes. Saving a
 * payload first looks up the existing row Id for the IP, then updates that row or inserts a new
 * one. The configuration getters read one named column from the first row matching the IP and give
 * an empty string when no row matches or the query fails. Text extraction takes the bytes between
 * a configured start marker and end marker and decodes them with a given charset.
 */
package se.dravavia.dm80.generalserver.espa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Optional;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.utility.StringUtils;

class FireAlarmHelper {

    static void insertFireAlarmPayload(DbApi api, SttLogger logger, String ipAddress, String payload) {

        String updateQuery = "UPDATE FireAlarmPayload SET Payload = ? where Id = ?";
        String insertQuery = "INSERT INTO FireAlarmPayload(Payload, IpAddress) values (?, ?)";

        Optional<Integer> payloadId = getPayloadIdForIpAddress(api, logger, ipAddress);

        // An existing row means update by Id; otherwise a new row is inserted with the IP.
        // Parameter 2 differs between the two queries (Id versus IpAddress), so the `update` flag
        // below must match the query chosen here.
        var operationId = payloadId.map(integer -> updateQuery).orElse(insertQuery);
        final boolean update = payloadId.isPresent();

        try (PreparedStatement statement = api.testConAndPrepareStatement(operationId)) {
            statement.setString(1, payload);

            if(update) {
                statement.setInt(2, payloadId.get());
            } else {
                statement.setString(2, ipAddress);
            }

            statement.execute();
        } catch (SQLException throwables) {
            // SQL failures are only logged, so the caller cannot tell whether the payload was
            // stored.
            logger.error(throwables);
        }

    }

    private static Optional<Integer> getPayloadIdForIpAddress(DbApi api, SttLogger logger, String ipAddress) {
        String findPayloadIdQuery = "SELECT Id FROM FireAlarmPayload where IpAddress = ?;";

        try (PreparedStatement statement = api.testConAndPrepareStatement(findPayloadIdQuery)) {

            statement.setString(1, ipAddress);
            ResultSet resultSet = statement.executeQuery();

            // Only the first matching row is used, so if several rows share an IP, only that one
            // Id is returned and updated.
            if(resultSet.next())
                return Optional.of(resultSet.getInt("Id"));

        } catch (SQLException throwables) {
            logger.error(throwables);
        }

        return Optional.empty();

    }

    /**
     * `what` is used as a column label of the selected row, so it must name a real column of
     * FireAlarmPayload or getString throws and the empty result is returned.
     */
    private static Optional<String> getFireAlarmConfiguration(DbApi api, SttLogger logger, String what, String ipAddress) {
        String findConfigValueQuery = "SELECT * FROM FireAlarmPayload WHERE IpAddress = ?;";
        try (PreparedStatement statement = api.testConAndPrepareStatement(findConfigValueQuery)) {

            statement.setString(1, ipAddress);
            ResultSet resultSet = statement.executeQuery();

            if(resultSet.next())
                return Optional.of(resultSet.getString(what));

        } catch (SQLException throwables) {
            logger.error("Couldn't get the fire alarm configuration from the FireAlarmPayload table", throwables);
        }

        return Optional.empty();
    }

    static String getFireAlarmTextConfiguration(DbApi api, SttLogger logger, String ipAddress) {
        // Returns "" both when no row exists for the IP and when the lookup fails.
        return getFireAlarmConfiguration(api, logger, "AlarmTextConfiguration", ipAddress).orElse("");
    }

    static String getFireAlarmCodeConfiguration(DbApi api, SttLogger logger, String ipAddress) {
        return getFireAlarmConfiguration(api, logger, "AlarmCodeConfiguration", ipAddress).orElse("");
    }

    static String getFireAlarmTextCharset(DbApi api, SttLogger logger, String ipAddress) {
        return getFireAlarmConfiguration(api, logger, "Charset", ipAddress).orElse("");
    }

    static String getFromFireAlarmConfiguration(byte[] bytesArray, FireAlarmConfiguration fireAlarmConfiguration, String charSet) {
        int numberOfStartToSkip = fireAlarmConfiguration.getNumberOfStartToSkip();

        var textBytes = new ArrayList<Byte>();
        boolean parseText = false;
        for (byte b : bytesArray) {

            // Example: start 'S', end 'E', skip count 1, bytes "xSaSbcEd". The first 'S' lowers
            // the count to 0, the second starts parsing and is dropped, then "bc" is collected and
            // 'E' stops the scan. Once parsing has begun, later start bytes count as text.
            if (!parseText && fireAlarmConfiguration.getStart() == b) {
                if (numberOfStartToSkip == 0) {
                    parseText = true;
                    // the start marker itself is not part of the text
                    continue;
                } else {
                    numberOfStartToSkip--;
                }
            } else if (parseText && fireAlarmConfiguration.getEnd() == b) {
                // The end marker is excluded. With no end marker, collection runs to the end of
                // the array. With no start marker, the result decodes an empty array.
                break;
            }

            if (parseText) {
                textBytes.add(b);
            }
        }

        // Converts the boxed list to a primitive array for the decoder.
        byte[] textArr = new byte[textBytes.size()];
        for (int i = 0; i < textBytes.size(); i++) {
            textArr[i] = textBytes.get(i);
        }

        String parsedAlarmText = StringUtils.getDecodedStringValue(textArr, charSet);
        return parsedAlarmText;
    }

}
