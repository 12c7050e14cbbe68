/*
 * Immutable holder for a single alarm code string, set once in the constructor.
 */
package se.dravavia.dm80.rest.tes.misc;

public class Alarm {
    private final String alarmCode;

    public Alarm(String alarmCode) {
        this.alarmCode = alarmCode;
    }

    public String getAlarmCode() {
        return alarmCode;
    }
}
