/*
 * Action with the fixed type code 100 that stores a continuous-looping flag and a timeout in
 * minutes. Its accessors use names that differ from the field names.
 */
package se.dravavia.dm80.common.actions;

public class ActionSequenceLooper extends ActionGeneric {
    private boolean continousLooping;
    private int timeoutMinutes;

    public ActionSequenceLooper() {
        this.actionType = 100;
    }

    public void setLooperContinous(boolean mode) {
        this.continousLooping = mode;
    }

    /**
     * The value is stored as given; no minimum or maximum is enforced.
     */
    public void setLooperTimeoutMinutes(int minutes) {
        this.timeoutMinutes = minutes;
    }

    public int getLooperTimeoutMinutes() {
        return this.timeoutMinutes;
    }

    public boolean getContinousLoopingEnabled() {
        return this.continousLooping;
    }
}
