/*
 * Retrofit callback for an action sent asynchronously, created by ActionWrapper.enqueue. A
 * successful (2xx) response is only logged. A non-success response is logged and is also stored
 * through ActionPersister when its status code qualifies. A transport failure is always stored.
 * Each log line names the action's persisted class and id.
 */
package se.dravavia.dm80.common;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import se.dravavia.dm80.common.database.ActionPersister;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.rest.tes.persistence.BaseAction;
import se.dravavia.dm80.rest.tes.responses.AlarmResponse;

public class AlarmActionCallback implements Callback<AlarmResponse> {

    private final BaseAction action;
    private final SttLogger logger = SttLogger.getLogger(AlarmActionCallback.class);

    public AlarmActionCallback(BaseAction action) {
        this.action = action;
    }

    @Override
    public void onResponse(Call<AlarmResponse> call, Response<AlarmResponse> response) {
        if (response.isSuccessful()) {
            success();
        } else {
            fail();
            // ActionPersister.shouldPersistMessage decides which codes are stored, and
            // ActionWrapper.execute uses the same test for synchronous sends.
            if (ActionPersister.shouldPersistMessage(response.code())) {
                persistAction();
            }
        }
    }

    @Override
    public void onFailure(Call<AlarmResponse> call, Throwable t) {
        fail();
        persistAction();
    }

    private void success() {
        logger.debug("Successfully sent action class=" + action.getPersistedClassName() + " id=" + action.getId());
    }

    private void fail() {
        logger.debug("Failed sending action class=" + action.getPersistedClassName() + " id=" + action.getId());
    }

    private void persistAction() {
        logger.debug("Persisting action class=" + action.getPersistedClassName() + " id=" + action.getId());
        ActionPersister.persistAction(action);
    }
}
