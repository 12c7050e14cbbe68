/*
 * Keeps phone number to call manager subscriptions, with at most one call manager per number.
 * addSubscribingCallmanager creates a SubscriberPhoneNumber entry the first time a number is seen,
 * and claims the number for the given call manager only if it is free.
 * findSubscribingCallmanagerID reads the owner back. removeSubscriber and
 * keepOnlyThisSubsciberPhoneNumber release the claims a call manager holds. Entries stay in the
 * map once created and hold an empty subscriber after release. The HashMap has no locking of its
 * own.
 */
package se.dravavia.dm80.generalserver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import se.dravavia.dm80.common.logger.SttLogger;

public class SubscriberRegister {
    /**
     * Key is the phone number; the value's phoneNumber holds the same string, since both come from
     * the same array element.
     */
    Map<String, SubscriberPhoneNumber> subscribers = new HashMap<String, SubscriberPhoneNumber>();
    private SttLogger logger;


    public SubscriberRegister(SttLogger logger) {
        this.logger = logger;
    }

    /**
     * Adds one Callmanagers-ID to a list of subscriba phonenumbers.
     * <p/>
     * Returns the part that could be added as a comma-separated strings.
     */
    public String addSubscribingCallmanager(String valueCallmanagerID, String[] keyPhoneNumbers) {
        // Returns an empty string for a null or empty id, a null array, or when no number could be
        // claimed; otherwise it returns the newly claimed numbers joined by commas. Example: {111,
        // "", 222} with 222 already held gives 111.
        System.out.println("addSubCallm()");
        boolean result = false;
        if (valueCallmanagerID == null) {
            logger.error("addSubscribingCallmanager: valueCallmanagerID was null");
            return "";
        }
        if (valueCallmanagerID.equals("")) {
            logger.error("addSubscribingCallmanager: valueCallmanagerID was empty");
            return "";
        }
        if (keyPhoneNumbers == null) {
            logger.error("addSubscribingCallmanager: keyPhoneNumbers[] was null");
            return "";
        }

        System.out.println("f\u00f6rbi alla checkar");
        System.out.println("Antal phonenumbers att addera:" + keyPhoneNumbers.length);
        System.out.println("CallmanagerID " + valueCallmanagerID + " ska kopplas till alla nummer som \u00e4r m\u00f6jliga.");
        String s = "";// comma-separated list of the phone numbers that got this callmanager

        for (int i = 0; i < keyPhoneNumbers.length; i++) {
            String k = keyPhoneNumbers[i];
            System.out.println("Nummer: " + keyPhoneNumbers[i]);
            // Null and empty entries are logged and skipped; the remaining numbers are still
            // processed.
            if (k != null) {
                System.out.println(" \u00e4r inte null");
                if (!k.equals("")) {
                    System.out.println("\u00e4r inte heller tom str\u00e4ng");

                    // If a number appears twice in the array, the second occurrence finds it
                    // already claimed by this id, so it is listed only once in the result.
                    SubscriberPhoneNumber phonenumberObject = subscribers.get(k);
                    if (phonenumberObject == null)
                    {
                        System.out.println("Fanns inget phonenumberObject med key: " + k);
                        phonenumberObject = new SubscriberPhoneNumber(keyPhoneNumbers[i]);
                        subscribers.put(keyPhoneNumbers[i], phonenumberObject);
                    }
                    // addSubscriber returns false whenever the number already has a subscriber,
                    // even when it is this same call manager, so re-adding a held number is not
                    // listed.
                    result = phonenumberObject.addSubscriber(valueCallmanagerID);
                    if (result == true) {
                        logger.debug("Added mapping from phoneNumber: " + keyPhoneNumbers[i] + " to CallmanagerId: " + valueCallmanagerID);
                        s += phonenumberObject.phoneNumber + ",";
                    } else {
                        System.out.println("Kunde inte mappa phoneNum=" + keyPhoneNumbers[i] + " to CallmanagerID=" + valueCallmanagerID + " eftersom det redan finns en mapping till detta telefonnummer. Endast 1 i taget till\ufffdts.");
                    }
                } else {
                    logger.error("addSubscribingCallmanager: keyPhoneNumber was empty");
                    System.out.println("var tom str\ufffdng");
                }
            } else {
                logger.error("addSubscribingCallmanager: keyPhoneNumber was null");
                System.out.println(" var null");
            }
        }

        // Drops the trailing comma, so 111,222, becomes 111,222.
        if (s.length() > 0)
            s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Return the Callmanager with the corresponding phoneNumber.
     */
    public String findSubscribingCallmanagerID(String phoneNumber) {
        System.out.println("findSubscriberCallmanagerID: s\ufffdker phoneNumber=" + phoneNumber);
        // Returns an empty string both for an unknown or null number and for a known number whose
        // subscriber was released, because released entries hold an empty subscriber.
        SubscriberPhoneNumber subs = subscribers.get(phoneNumber);
        if (subs != null) {
            System.out.println("hittade ett subscriberPhoneNumber-objekt");
            System.out.println("Subscriberphonenumber.phoneNumber=" + subs.phoneNumber);
            return subs.getSubscriber();
        } else {
            System.out.println("hittade inte detta nr i interna listan");

        }
        return "";//no callmanager found for this number.
    }

    /**
     * removeSubscriber - Remove the association between the callmanagerID and the mapped phoneNumber.
     */
    public boolean removeSubscriber(String callmanagerID) {
        if (callmanagerID == null) {
            logger.error("removeSubscriber: Oops, null");
            return false;
        }
        if (callmanagerID.equals("")) {
            logger.error("removeSubscriber: Oops, tom str\ufffdng");
            return false;
        }

        // The map is keyed by number, so every entry is scanned, and each one held by this id is
        // cleared; the result is true if at least one was cleared. Cleared entries stay in the
        // map.
        boolean status = false;
        Set s = subscribers.keySet();
        if (s.isEmpty()) {
            System.out.println("Keyset is empty");
        }

        System.out.println("size of keyset=" + s.size());
        Iterator i = s.iterator();
        while (i.hasNext()) {
            String st = (String) i.next();

            System.out.println("string=" + st);
            SubscriberPhoneNumber phoneObj = subscribers.get(st);
            if (phoneObj.removeSubscriber(callmanagerID)) {
                status = true;
            }

        }
        return status;
    }

    /**
     * Keep one phoneNumber mapped and remove the rest of the mappings.
     *
     * @param callmanagerID
     * @param keepThisNumber
     * @return
     */
    public boolean keepOnlyThisSubsciberPhoneNumber(String callmanagerID, String keepThisNumber) {
        if (callmanagerID == null) {
            logger.error("removeSubscriber: Oops, 1st parameter null");
            return false;
        }
        if (callmanagerID.equals("")) {
            logger.error("removeSubscriber: Oops, 1st parameter empty string");
            return false;
        }
        if (keepThisNumber == null) {
            logger.error("removeSubscriber: Oops, 2nd parameter null");
            return false;
        }
        if (keepThisNumber.equals("")) {
            logger.error("removeSubscriber: Oops, 2nd parameter empty string");
            return false;
        }

        // Same scan as removeSubscriber, but the entry whose number equals keepThisNumber is
        // skipped, so that claim stays. Example: C holds 111 and 222; keeping 222 releases 111 and
        // returns true. If keepThisNumber is not held by C, it is not claimed by this call.
        boolean status = false;
        Set s = subscribers.keySet();
        if (s.isEmpty()) {
            System.out.println("Keyset is empty");
        }

        System.out.println("size of keyset=" + s.size());
        Iterator i = s.iterator();
        while (i.hasNext()) {
            String st = (String) i.next();

            System.out.println("string=" + st);
            SubscriberPhoneNumber phoneObj = subscribers.get(st);
            // Compares the stored phoneNumber, which holds the same string as the map key.
            if (!phoneObj.phoneNumber.equals(keepThisNumber)) {
                if (phoneObj.removeSubscriber(callmanagerID)) {
                    status = true;
                }
            }

        }
        return status;
    }
}
