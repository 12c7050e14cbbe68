/*
 * Every minute, opens a DbApi, checks the connection and reads the presence timeout in seconds.
 * PresenceCleanerHelper then deletes presences older than that timeout. SQL errors are logged, and
 * the finally block shuts down the DbApi whenever one was created.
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

@SimpleTrigger(repeatInterval = 1, timeUnit = TimeUnit.MINUTES)
public class OldPresenceCleaner extends Job {
    private final Logger logger = LoggerFactory.getLogger(OldPresenceCleaner.class);
    @Override
    public void doRun() throws JobInterruptException {
        logger.debug("Cleaning old presence");
        DbApi dbApi = null;
        try{
            dbApi = new DbApi();
            dbApi.testConnection();
            // The 0 is replaced by the parameter read on the next line before it is used.
            int presenceTimeInSecs = 0;
            presenceTimeInSecs = dbApi.SystemParameter(SystemParameter.Int.PresenceTimeoutSec);
            PresenceCleanerHelper presenceCleanerHelper = new PresenceCleanerHelper();
            presenceCleanerHelper.removeOldPresence(dbApi,presenceTimeInSecs);

        }catch (SQLException e){
            logger.error("Error cleaning(deleting) old presences " + e.getMessage());
        }finally{
            if (dbApi!= null)
                dbApi.shutdown();
        }

    }
}
