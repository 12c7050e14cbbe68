/*
 * Alarm-log action whose type code is given by the caller, not fixed.
 */
package se.dravavia.dm80.common.actions;

public class ActionAlarmLog extends ActionGeneric {
    public ActionAlarmLog(int actionType) {
        this.actionType = actionType;
    }
}
