/*
 * Sends one BaseAction over TESRest, or stores it with ActionPersister instead. execute blocks and
 * returns whether the response was successful, enqueue hands the result to AlarmActionCallback,
 * and resend enqueues with a callback supplied by the caller. When there is no connection or no
 * TESRest instance, execute and enqueue store the action instead of sending it, while resend does
 * nothing.
 */
package se.dravavia.dm80.common;

import java.io.IOException;

import retrofit2.Callback;
import retrofit2.Response;

import se.dravavia.dm80.common.database.ActionPersister;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.persistence.BaseAction;

public class ActionWrapper {

    private final BaseAction baseAction;
    private final boolean hasConnection;
    private final TESRest tesRest;

    public ActionWrapper(BaseAction baseAction, boolean hasConnection, TESRest tesRest) {
        this.baseAction = baseAction;
        this.hasConnection = hasConnection;
        this.tesRest = tesRest;
    }

    public boolean execute() {
        if (hasConnection && tesRest != null) {
            try {
                Response response = baseAction.call(tesRest).execute();
                // Whether the action is stored depends only on what shouldPersistMessage says
                // about the status code, independent of the isSuccessful result returned below.
                if (ActionPersister.shouldPersistMessage(response.code())) {
                    ActionPersister.persistAction(baseAction);
                }
                return response.isSuccessful();
            } catch (IOException e) {
                ActionPersister.persistAction(baseAction);
                return false;
            }
        } else {
            ActionPersister.persistAction(baseAction);
            return false;
        }
    }

    public void enqueue() {
        if (hasConnection && tesRest != null) {
            baseAction.call(tesRest).enqueue(new AlarmActionCallback(baseAction));
        } else {
            ActionPersister.persistAction(baseAction);
        }
    }

    public void resend(Callback callback) {
        if (hasConnection && tesRest != null) {
            // This method does no fallback storing, so the supplied callback alone decides what
            // happens when the send fails.
            baseAction.call(tesRest).enqueue(callback);
        }
    }
}
