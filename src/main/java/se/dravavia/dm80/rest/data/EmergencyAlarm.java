/*
 * Adds the beacons seen near an alarm, each with a distance, to the inherited personnel details;
 * toString prints both parts.
 */
package se.dravavia.dm80.rest.data;

import java.util.ArrayList;
import java.util.List;

public class EmergencyAlarm extends PersonnalAlarm {
    /**
     * Starts empty rather than null, so callers can add beacons straight away.
     */
    public List<Beacon> beacons = new ArrayList<>();

    @Override
    public String toString() {
        return "EmergencyAlarm{" +
                "username='" + username + '\'' +
                ", name='" + name + '\'' +
                ", personnelId='" + personnelId + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", beacons=" + beacons +
                '}';
    }

    public static class Beacon {
        public String id;
        public double distance;

        /**
         * No-argument constructor for JSON mapping; the two-argument one stores serialId as id.
         */
        public Beacon() {
        }

        public Beacon(String serialId, double distance) {
            this.id = serialId;
            this.distance = distance;
        }

        @Override
        public String toString() {
            return "Beacon{" +
                    "id='" + id + '\'' +
                    ", distance=" + distance +
                    '}';
        }

    }
}
