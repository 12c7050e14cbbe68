/*
 * Every hour, removes persisted actions from ActionPersister that are more than 24 hours old. The
 * persister is obtained in the constructor and, if that failed, again at the start of a run; a run
 * that still cannot get it ends early. All persisted actions are loaded and compared against one
 * current time, and each one past the limit is removed by id.
 */
package se.dravavia.dm80.rest.jobs;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.knowm.sundial.Job;
import org.knowm.sundial.annotations.SimpleTrigger;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.dravavia.dm80.common.database.ActionPersister;
import se.dravavia.dm80.rest.tes.persistence.BaseAction;

@SimpleTrigger(repeatInterval = 1, timeUnit = TimeUnit.HOURS)
public class RemoveOldPersistedMessages extends Job {

    private static final long HOUR_IN_MILLIS = 3600000L;
    /**
     * 3,600,000 ms per hour times 24 gives 86,400,000 ms.
     */
    private static final long MAX_TIME_TO_RESEND_MESSAGES_TO_TES_MILLIS = HOUR_IN_MILLIS * 24L;

    private final Logger logger = LoggerFactory.getLogger(RemoveOldPersistedMessages.class);

    private ActionPersister actionPersister;

    public RemoveOldPersistedMessages() {

        try {
            this.actionPersister = ActionPersister.getInstance();
        } catch (SQLException e) {
            logger.error("Could not create instance of ActionPersister!");
        }
    }

    @Override
    public void doRun() throws JobInterruptException {

        logger.debug("Checking if there are old persisted messages that should be removed");

        // Covers a failed constructor lookup; once obtained, the instance is kept in the field for
        // later runs.
        if(actionPersister == null) {
            try {
                actionPersister = ActionPersister.getInstance();
            } catch (SQLException e) {
                logger.error("Could not create instance of ActionPersister!", e);
                return;
            }
        }

        List<BaseAction> actionList = actionPersister.getAllPersistedActions();

        if(actionList.isEmpty()) {
            logger.debug("No old persisted messages to remove");
        }
        else {
            removeOldPersistedMessages(actionList);
        }
    }

    private void removeOldPersistedMessages(List<BaseAction> actionList) {

        // Read once, so every action in the loop is aged against the same moment.
        long currentEpochTimeMillis = System.currentTimeMillis();

        for(BaseAction action : actionList) {
            // getTimeStamp is subtracted from System.currentTimeMillis, so it is treated as epoch
            // milliseconds.
            long diff = currentEpochTimeMillis - action.getTimeStamp();
            // The test is strict: an action stored 25 hours ago has a diff of 90,000,000 and is
            // removed, while one exactly 86,400,000 ms old stays until a later run.
            if(diff > MAX_TIME_TO_RESEND_MESSAGES_TO_TES_MILLIS) {
                logger.debug("Removing old persisted message action class=" + action.getPersistedClassName() + " id=" + action.getId() + " diff=" + diff);
                actionPersister.removePersistedAction(action.getId());
            }
        }
    }
}
