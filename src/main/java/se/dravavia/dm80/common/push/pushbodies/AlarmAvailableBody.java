/*
 * Plain data holder pairing a type string with an alarm identifier.
 */
package se.dravavia.dm80.common.push.pushbodies;

public class AlarmAvailableBody {
    public String type;
    public String alarmId;
}
