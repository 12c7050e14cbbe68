/*
 * Holds the list of alarm reasons, each with an id and a name.
 */
package se.dravavia.dm80.rest.tes.models;

import java.util.ArrayList;
import java.util.List;

public class AlarmReasons {

    /**
     * This list starts empty and stays non-null unless it is reassigned.
     */
    public List<AlarmReason> parameters = new ArrayList<>();
    public static class AlarmReason {
        public String id;
        public String name;
    }
}
