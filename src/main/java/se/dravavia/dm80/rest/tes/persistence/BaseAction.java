/*
 * Base for a request built later: each instance gets a random UUID id and its creation time in
 * epoch milliseconds, and subclasses turn their data into a Retrofit call.
 */
package se.dravavia.dm80.rest.tes.persistence;

import java.util.UUID;

import retrofit2.Call;

import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.responses.AlarmResponse;

public abstract class BaseAction {

    private final String id = UUID.randomUUID().toString();
    private long timeStamp = System.currentTimeMillis();

    public abstract Call<AlarmResponse> call(TESRest tesRest);

    public String getId() {
        return id;
    }

    /**
     * Returns the runtime subclass's canonical name, for example the full name of AlarmDoneAction,
     * or null for an anonymous subclass.
     */
    public String getPersistedClassName() {
        return getClass().getCanonicalName();
    }

    public long getTimeStamp() {
        return timeStamp;
    }

}
