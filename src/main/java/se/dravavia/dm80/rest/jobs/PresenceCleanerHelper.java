/*
 * Removes Presence entries older than a timeout given in seconds, together with the wlrAlocation
 * rows of the patients they belong to. Expired rows are selected first, and each row's patient is
 * looked up. Every alarm code of that patient has its allocation deleted, and only then are the
 * old presence rows themselves deleted.
 */
package se.dravavia.dm80.rest.jobs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.rest.tes.models.PersonInfo;

public class PresenceCleanerHelper {

    private final Logger logger = LoggerFactory.getLogger(PresenceCleanerHelper.class);

    void removeOldPresence(DbApi dbApi, int presenceTimeoutLimit) throws SQLException {
        // The corrected time is read once and reused for both the select and the delete, so both
        // statements judge expiry against the same moment.
        String correctedCurrentDateTimeFormat = dbApi.getCorrectedCurrentDateTimeFormat();

        // A row is expired when the corrected time is later than PresenceTime plus the limit in
        // seconds; with a limit of 600, a presence stamped 10:00:00 counts as expired after
        // 10:10:00.
        final String sqlQuery = "SELECT * FROM Presence WHERE '" + correctedCurrentDateTimeFormat + "' > TIMESTAMPADD(SECOND, '" + presenceTimeoutLimit + "', PresenceTime)";

        try (final PreparedStatement preparedStatement = dbApi.testConAndPrepareStatement(sqlQuery);
             final ResultSet rs = preparedStatement.executeQuery()) {
            while (rs.next()) {
                final String patientId = rs.getString("PatientId");
                final PersonInfo personInfo = dbApi.getPatientInfoById(patientId);
                // Patients without info are skipped here, but their presence rows are still
                // removed by the delete below.
                if (null != personInfo) {
                    for (String alarmCode : personInfo.getAlarmCodes()) {
                        logger.info(String.format("Remove alarmCode %s from wlrAlocation", alarmCode));
                        removeWlrAllocationByCode(dbApi, alarmCode);
                    }
                }
            }
            // Reached only after the whole result set has been walked; an SQLException earlier
            // jumps to the catch and skips this delete, leaving the presence rows for the next
            // run.
            dbApi.deleteOldPrecense(presenceTimeoutLimit, correctedCurrentDateTimeFormat);
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Each alarm code gets its own statement, and an error on one code is only logged, so the
     * other codes are still processed.
     */
    private void removeWlrAllocationByCode(DbApi dbApi, String alarmCode) {
        final String str = "DELETE FROM wlrAlocation WHERE wlrAlocation.AlarmCode = ?";
        try (final PreparedStatement preparedStatement = dbApi.testConAndPrepareStatement(str)) {
            preparedStatement.setString(1, alarmCode);
            preparedStatement.execute();
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
        }
    }
}
