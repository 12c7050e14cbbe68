/*
 * Action with the fixed type code 11 holding one phone number, which is null until setPhoneNumber
 * is called.
 */
package se.dravavia.dm80.common.actions;

public class ActionPocketTrigger extends ActionGeneric {
    private String phoneNumber;

    public ActionPocketTrigger() {
        actionType = 11;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
