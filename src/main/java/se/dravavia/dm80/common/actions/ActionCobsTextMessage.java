/*
 * Action with the fixed type code 19 holding one phone number, which stays null until
 * setPhoneNumber is called.
 */
package se.dravavia.dm80.common.actions;

public class ActionCobsTextMessage extends ActionGeneric {
    private String phoneNumber;

    public ActionCobsTextMessage() {
        this.actionType = 19;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
