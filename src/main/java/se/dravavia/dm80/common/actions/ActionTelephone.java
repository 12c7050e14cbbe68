/*
 * Action with the fixed type code 15 holding a telephone number string, which stays null until
 * setTelephoneNumber is called.
 */
package se.dravavia.dm80.common.actions;

public class ActionTelephone extends ActionGeneric {
    private String telephoneNumber;

    public ActionTelephone() {
        actionType = 15;
    }

    public String getTelephoneNumber() {
        return this.telephoneNumber;
    }

    public void setTelephoneNumber(String telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }
}
