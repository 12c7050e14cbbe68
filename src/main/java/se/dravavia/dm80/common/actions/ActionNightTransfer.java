/*
 * Night-transfer action whose type code comes from the constructor argument.
 */
package se.dravavia.dm80.common.actions;

public class ActionNightTransfer extends ActionGeneric {
    public ActionNightTransfer(int actionType) {
        this.actionType = actionType;
    }
}
