/*
 * Action with the fixed type code 27 holding a mobile phone number, which is null until
 * setMobilePhoneNumber is called.
 */
package se.dravavia.dm80.common.actions;

public class ActionMobilePhone extends ActionGeneric {
    private String mobilePhoneNumber;

    public ActionMobilePhone() {
        actionType = 27;
    }

    public String getMobilePhoneNumber() {
        return this.mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }
}
