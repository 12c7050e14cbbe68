/*
 * Alarm priority values, where a lower number means a more urgent alarm.
 */
package se.dravavia.dm80.common;

public class AlarmConstants {
    /**
     * The highest priority is 0.
     */
    public static final int EMERGENCY_ALARM_PRIORITY = 0;

    public static final int DEFAULT_ALARM_PRIORITY = 2;
}
