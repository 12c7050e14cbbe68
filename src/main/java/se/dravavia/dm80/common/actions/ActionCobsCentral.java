/*
 * Action with the fixed type code 17. It holds a main phone number and its pmid value, a flag for
 * group numbers, and two arrays of group numbers with matching pmid values. All of these are set
 * once in the constructor and only read afterwards.
 */
package se.dravavia.dm80.common.actions;

public class ActionCobsCentral extends ActionGeneric {
    private String phoneNumber;
    private String phoneNumberPmid;
    private boolean groupNumberEnabled;
    private String[] groupPhoneNumbers;
    private String[] groupPhoneNumbersPmid;

    public ActionCobsCentral(String phoneNumber, String phoneNumberPmid, boolean groupNumberEnabled, String[] groupPhoneNumbers, String[] groupPhoneNumbersPmid) {
        this.actionType = 17;

        this.phoneNumber = phoneNumber;
        this.phoneNumberPmid = phoneNumberPmid;
        this.groupNumberEnabled = groupNumberEnabled;
        // Both arrays are cloned, so later changes to the caller's arrays do not reach this
        // object. A null array throws NullPointerException here.
        this.groupPhoneNumbers = groupPhoneNumbers.clone();
        this.groupPhoneNumbersPmid = groupPhoneNumbersPmid.clone();
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoneNumberPmid() {
        return phoneNumberPmid;
    }

    public boolean isGroupNumber() {
        return groupNumberEnabled;
    }

    /**
     * Only groupPhoneNumbers is counted. The index getters below throw
     * ArrayIndexOutOfBoundsException outside their array's range.
     */
    public int groupNumberCount() {
        return groupPhoneNumbers.length;
    }

    public String getGroupNumber(int index) {
        return groupPhoneNumbers[index];
    }

    public String getGroupNumberPmid(int index) {
        return groupPhoneNumbersPmid[index];
    }
}
