/*
 * Every 10 minutes, loads all persisted actions and resends at most 30 of them to TES through
 * ActionWrapper. The TESRest client and DiverseRepository are taken from the servlet context. An
 * action is removed after a successful response, or after an unsuccessful one whose status code
 * ActionPersister.shouldPersistMessage rejects. Transport failures and other error codes leave it
 * stored for a later run. Each send is followed by a two second pause.
 */
package se.dravavia.dm80.rest.jobs;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.knowm.sundial.Job;
import org.knowm.sundial.SundialJobScheduler;
import org.knowm.sundial.annotations.SimpleTrigger;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import se.dravavia.dm80.common.ActionWrapper;
import se.dravavia.dm80.common.database.ActionPersister;
import se.dravavia.dm80.rest.repositories.DiverseRepository;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.persistence.BaseAction;
import se.dravavia.dm80.rest.tes.responses.AlarmResponse;

@SimpleTrigger(repeatInterval = 10, timeUnit = TimeUnit.MINUTES)
public class ResendPersistedMessages extends Job {

    /**
     * With the 30-message cap this adds up to 60 seconds of pausing per run, well under the
     * 10-minute trigger interval.
     */
    private static final long SENDING_ACTION_DELAY_MILLIS = 2000L;
    /**
     * Actions beyond the first 30, in the order getAllPersistedActions returns them, wait for
     * later runs.
     */
    private static final int MAX_NUMBER_OF_MESSAGES_TO_SEND_AT_ONE_TIME = 30;

    private final Logger logger = LoggerFactory.getLogger(ResendPersistedMessages.class);

    private ActionPersister actionPersister;

    public ResendPersistedMessages() {

        try {
            this.actionPersister = ActionPersister.getInstance();
        } catch (SQLException e) {
            logger.error("Could not create instance of ActionPersister!");
        }
    }

    @Override
    public void doRun() throws JobInterruptException {

        logger.debug("Checking if there are persisted messages that need to be resent");

        // Same retry as in RemoveOldPersistedMessages: a failed constructor lookup is attempted
        // again, and the run stops if it still fails.
        if(actionPersister == null) {
            try {
                actionPersister = ActionPersister.getInstance();
            } catch (SQLException e) {
                logger.error("Could not create instance of ActionPersister!");
                return;
            }
        }

        List<BaseAction> actionList = actionPersister.getAllPersistedActions();

        if(actionList.isEmpty()) {
            logger.debug("No persisted messages to send");
        }
        else {
            sendPersistedActions(actionList);
        }
    }

    private void sendPersistedActions(List<BaseAction> actionList) {

        // Both objects are looked up once per run and shared by every action in the batch.
        TESRest tesRest = (TESRest) SundialJobScheduler.getServletContext().getAttribute("TESRest");
        DiverseRepository diverseRepository = (DiverseRepository) SundialJobScheduler.getServletContext().getAttribute("DiverseRepository");

        actionList.stream().limit(MAX_NUMBER_OF_MESSAGES_TO_SEND_AT_ONE_TIME).forEach(action -> {

            // hasTesConnection is read per action, so a change in the connection state partway
            // through the batch affects only the actions after it.
            ActionWrapper actionWrapper = new ActionWrapper(action, diverseRepository.hasTesConnection(), tesRest);

            actionWrapper.resend(new Callback<AlarmResponse>() {
                @Override
                public void onResponse(Call<AlarmResponse> call, Response<AlarmResponse> response) {

                    // Only a successful response both logs success and removes the action from the
                    // persister.
                    if(response.isSuccessful()) {
                        success(action);
                        removeAction(action);
                    }
                    else {
                        logger.debug("Failed resend action errorCode: " + response.code());
                        fail(action);

                        // An action is kept for another attempt only when shouldPersistMessage
                        // accepts the status code; otherwise it is dropped so it is not resent
                        // again.
                        if(!ActionPersister.shouldPersistMessage(response.code())) {
                            removeAction(action);
                        }
                    }
                }

                @Override
                public void onFailure(Call<AlarmResponse> call, Throwable t) {
                    // The action stays persisted and is tried again on the next run, until
                    // RemoveOldPersistedMessages deletes it after 24 hours.
                    fail(action);
                }
            });

            // The pause comes after every action, successful or not, including the last one in the
            // batch.
            sleep(SENDING_ACTION_DELAY_MILLIS);
        });
    }

    private void sleep(long milliSeconds) {
        try {
            Thread.sleep(milliSeconds);
        } catch (InterruptedException e) {
            logger.debug("Interrupted in sending delay");
        }
    }

    private void success(BaseAction action) {
        logger.debug("Successfully sent persisted action class=" + action.getPersistedClassName() + " id=" + action.getId());
    }

    private void fail(BaseAction action) {
        logger.debug("Failed sending persisted action class=" + action.getPersistedClassName() + " id=" + action.getId());
    }

    private void removeAction(BaseAction action) {
        actionPersister.removePersistedAction(action.getId());
    }
}
