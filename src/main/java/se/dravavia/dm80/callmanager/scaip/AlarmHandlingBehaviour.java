/*
 * Holds the per-alarm handling settings: a mode that says whether a found receiver is called, and
 * with which callback, plus a callback number and phone line ID. Callers set the values before
 * alarm handling starts. BridgeToCommonAlarmHandler reads only the mode.
 */
package se.dravavia.dm80.callmanager.scaip;

public class AlarmHandlingBehaviour {

    /**
     * Each mode finds a receiver. They differ in whether the receiver is called and which callback
     * follows. The bridge maps only MOBILE_CALLBACK to a distinct numeric mode.
     */
    public enum AlarmHandlingBehaviourMode {
        FIND_RECEIVER_BUT_DO_NOT_CALL_THE_RECEIVER,
        FIND_RECEIVER_AND_CALL_RECEIVER,
        FIND_RECEIVER_AND_CALL_RECEIVER_AND_CALLBACK_TO_LUC,
        FIND_RECEIVER_AND_CALL_RECEIVER_AND_MOBILE_CALLBACK
    };

    /**
     * Starts empty rather than null, so callers can compare it with equals without a null check.
     */
    private String callbackNumber = "";
    private String callbackPhoneLineID = "";
    /**
     * New instances default to calling the receiver with no callback.
     */
    private AlarmHandlingBehaviourMode alarmHandlingBehaviourMode = AlarmHandlingBehaviourMode.FIND_RECEIVER_AND_CALL_RECEIVER; // Default


    public void setAlarmHandlingBehaviour(AlarmHandlingBehaviourMode alarmHandlingBehaviourMode) {
        this.alarmHandlingBehaviourMode = alarmHandlingBehaviourMode;
    };

    public AlarmHandlingBehaviourMode getAlarmHandlingBehaviour() {
        return this.alarmHandlingBehaviourMode;
    }

    public void setCallbackNumber(String callbackNumber) {
        this.callbackNumber = callbackNumber;
    }

    public String getCallbackNumber() {
        return this.callbackNumber;
    }

    public void setCallbackPhonelineID(String callbackPhoneLineID) {
        this.callbackPhoneLineID = callbackPhoneLineID;
    }

    public String getCallbackPhonelineID() {
        return this.callbackPhoneLineID;
    }

}
