package se.dravavia.dm80.common.actions;

/**
 * Fixed type code 22: a call to another alarm receiver, which gets the alarm over one of the DTMF
 * slave protocols (2 Antenna, 3 P100, 8 TTNew). Phone number stays null and protocol id 0 until
 * set.
 */
public class ActionGateway extends ActionGeneric {
    private String phoneNumber;
    private int protocolID;

    public ActionGateway() {
        this.actionType = 22;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getProtocolID() {
        return protocolID;
    }

    public void setProtocolID(int protocolID) {
        this.protocolID = protocolID;
    }
}
