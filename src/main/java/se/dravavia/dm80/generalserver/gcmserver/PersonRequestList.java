/*
 * A synchronized map of pending person requests keyed by message id. A lookup removes the entry,
 * so each request is returned once.
 */
package se.dravavia.dm80.generalserver.gcmserver;

import java.util.HashMap;
import java.util.Map;

import se.dravavia.dm80.generalserver.PersonRequest;

public class PersonRequestList {

    private Map<String, PersonRequest> personRequestContainer = new HashMap<>();

    public synchronized void addPersonRequest(String messageId, String personnelId, String alarmNr, String alarmCode) {
        // Adding the same messageId again replaces the earlier request.
        personRequestContainer.put(messageId, new PersonRequest(personnelId, alarmNr, alarmCode));
    }

    /**
     * Calling this function will also remove the request from the PersonRequestList
     */
    public synchronized PersonRequest getPersonRequest(String messageId) {
        // A second call with the same id, or an unknown id, returns null.
        return personRequestContainer.remove(messageId);
    }

}
