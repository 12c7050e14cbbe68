/*
 * Immutable value holder pairing a parent alarm id with a child alarm id and a flag for whether
 * the forward timed out; all three are set once in the constructor and only read afterwards.
 */
package se.dravavia.dm80.common.restalarm;

public class ForwardAlarm {

    private final String parentAlarmId;
    private final String childAlarmId;
    private final boolean isForwardTimedOut;

    /**
     * No argument is checked, so null ids are stored and returned unchanged by the getters.
     */
    public ForwardAlarm(String parentAlarmId, String childAlarmId, boolean isForwardTimedOut) {
        this.parentAlarmId = parentAlarmId;
        this.childAlarmId = childAlarmId;
        this.isForwardTimedOut = isForwardTimedOut;
    }

    public String getParentAlarmId() {
        return parentAlarmId;
    }

    public String getChildAlarmId() {
        return childAlarmId;
    }

    public boolean isForwardTimedOut() {
        return isForwardTimedOut;
    }
}
