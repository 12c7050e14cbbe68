/*
 * Action with the fixed type code 24 storing one IP number string, which is null until setIPNumber
 * is called.
 */
package se.dravavia.dm80.common.actions;

public class ActionMCU extends ActionGeneric {
    private String IPNumber;

    public ActionMCU() {
        this.actionType = 24;
    }

    public String getIPNumber() {
        return this.IPNumber;
    }

    public void setIPNumber(String setIPNumber) {
        this.IPNumber = setIPNumber;
    }
}
