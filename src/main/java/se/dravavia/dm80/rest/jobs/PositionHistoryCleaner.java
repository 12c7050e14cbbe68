/*
 * Every hour, opens a DbApi connection and reads the PositionHistoryCleanIntervalHour system
 * parameter. It then passes that value to deletePositionHistory. An SQLException is logged, not
 * rethrown, and the connection is shut down once it was created.
 */
package se.dravavia.dm80.rest.jobs;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.knowm.sundial.Job;
import org.knowm.sundial.annotations.SimpleTrigger;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;

@SimpleTrigger(repeatInterval = 1, timeUnit = TimeUnit.HOURS)
public class PositionHistoryCleaner extends Job {
    private final Logger logger = LoggerFactory.getLogger(PositionHistoryCleaner.class);

    @Override
    public void doRun() throws JobInterruptException {
        DbApi dbApi = null;
        try {
            dbApi = new DbApi();
            dbApi.testConnection();
            int cleanInterval = dbApi.SystemParameter(SystemParameter.Int.PositionHistoryCleanIntervalHour);

            dbApi.deletePositionHistory(cleanInterval);
        } catch (SQLException e) {
            logger.error("failed to clean PositionHistory", e);
        } finally {
            // dbApi is still null only when the constructor threw, and then there is nothing to
            // shut down.
            if (null != dbApi)
                dbApi.shutdown();
        }

    }
}
