/*
 * Answers whether an AppFeature is switched on by reading the enabled feature strings from the
 * database through a new DbApi on each call. The DbApi is shut down afterwards in every case.
 */
package se.dravavia.dm80.common.appfeatures;

import java.sql.SQLException;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

public class AppFeatureHelper {
    private final static SttLogger logger = SttLogger.getLogger(AppFeatureHelper.class.getSimpleName());

    public static final String DISPLAY_ALARM_ACCEPTED = "DisplayAlarmAccepted";

    public static boolean isFeatureEnabled(AppFeature feature) {
        DbApi dbApi = null;

        try {
            // Matching is by exact string equality on the enum's stored string, so any difference
            // in case or spelling reads as disabled.
            dbApi = new DbApi();
            return dbApi.getEnabledAppFeatures().contains(feature.getStringValue());
        }
        catch (SQLException e) {
            logger.error(e.getMessage());
            // A database error is logged and treated as the feature being disabled.
            return false;
        }
        finally {
            // Runs after either return, so the connection object is shut down on success and on
            // SQLException alike.
            shutdownDbApi(dbApi);
        }
    }

    private static void shutdownDbApi(DbApi dbApi) {
        // dbApi is still null if the DbApi constructor threw, so no shutdown is attempted then.
        if (dbApi != null) {
            dbApi.shutdown();
            dbApi = null;
        }
    }
}
