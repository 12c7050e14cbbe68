/*
 * Action with the fixed type code 13 carrying operator settings: beep count, outgoing slot number,
 * a speach-control flag, a speaking time and a time-out mode flag. Each setting is a plain field
 * with a getter and a setter and no range checks. Until set, the numbers read as 0 and the flags
 * as false.
 */
package se.dravavia.dm80.common.actions;

public class ActionOperator extends ActionGeneric {
    private int numberOfBeeps;
    private int outgoingSlotNr;
    private boolean speachControl;
    private int speakingTime;
    private boolean timeOutMode;

    public ActionOperator() {
        this.actionType = 13;
    }

    /**
     * No validation is done, so negative or zero values are stored as given.
     */
    public int getNumberOfBeeps() {
        return this.numberOfBeeps;
    }

    public int getOutgoingSlotNr() {
        return this.outgoingSlotNr;
    }

    public int getSpeakingTime() {
        return this.speakingTime;
    }

    public boolean isSpeachControl() {
        return this.speachControl;
    }

    public boolean isTimeOutMode() {
        return this.timeOutMode;
    }

    public void setNumberOfBeeps(int numberOfBeeps) {
        this.numberOfBeeps = numberOfBeeps;
    }

    public void setOutgoingSlotNr(int outgoingSlotNr) {
        this.outgoingSlotNr = outgoingSlotNr;
    }

    public void setSpeachControl(boolean speachControl) {
        this.speachControl = speachControl;
    }

    public void setSpeakingTime(int speakingTime) {
        this.speakingTime = speakingTime;
    }

    public void setTimeOutMode(boolean timeOutMode) {
        this.timeOutMode = timeOutMode;
    }
}
