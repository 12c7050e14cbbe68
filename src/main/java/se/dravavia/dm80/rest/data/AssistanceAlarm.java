package se.dravavia.dm80.rest.data;

import java.util.List;

/**
 * A personnel alarm asking for assistance; the beacons are optional and stay null when the app
 * sends none.
 */
public class AssistanceAlarm extends PersonnalAlarm {
    public List<EmergencyAlarm.Beacon> beacons;
    public String alarmCode;
    /**
     * Type 1 also logs the alarm at TES.
     */
    public int assistanceType;

    @Override
    public String toString() {
        return "AssistanceAlarm{" +
                "username='" + username + '\'' +
                ", name='" + name + '\'' +
                ", personnelId='" + personnelId + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", alarmCode='" + alarmCode + '\'' +
                ", assistanceType=" + assistanceType +
                ", beacons=" + beacons +
                '}';
    }
}
