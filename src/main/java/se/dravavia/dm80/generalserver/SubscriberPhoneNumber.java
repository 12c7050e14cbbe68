package se.dravavia.dm80.generalserver;

/**
 * One phone number with at most one subscriber. An empty string means no subscriber.
 */
public class SubscriberPhoneNumber {
    private long REMOVAL_INTERVAL_MS = 1000L;
    public String phoneNumber;
    private String subscriber;									//Callmanager that subscribes this phone number
    long lastRemovalTime;

    public SubscriberPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        subscriber = "";
        lastRemovalTime = 0;
    }

    /**
     * addSubscriber adds a subscriberID to THIS phoneNumber. A phoneNumber can only have ONE subscriber at a time.
     * <p/>
     * return true if the subscriberID was added,
     * false if not.
     *
     * @param callmanagerID
     * @return
     */
    public boolean addSubscriber(String callmanagerID) {
        // A null id throws NullPointerException here, while removeSubscriber returns false for
        // null.
        if (callmanagerID.equals("")) {
            return false;
        }
        // An existing subscriber is never replaced, not even by the same id. It has to be removed
        // first.
        if (subscriber.length() > 0) {
            return false;
        }
        subscriber = callmanagerID;
        return true;
    }

    /**
     * removeSubscriber clears the subscriber if it matches callmanagerID.
     * <p/>
     * return true if the subscriber was removed,
     * false if not.
     */
    public boolean removeSubscriber(String callmanagerID) {
        if (callmanagerID == null) {
            return false;
        }
        if (callmanagerID.equals("")) {
            return false;
        }
        // Only the current subscriber can clear the slot.
        if (callmanagerID.equals(subscriber)) {
            subscriber = "";
            return true;
        }
        return false;
    }

    public String getSubscriber() {
        return subscriber;
    }
}
