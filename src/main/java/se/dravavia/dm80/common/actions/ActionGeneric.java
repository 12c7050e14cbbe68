/*
 * Abstract base shared by every action class here. It holds the action's id, name, numeric type
 * code, sequence step and sequence timeout. Only actionType has no public setter: each subclass
 * constructor assigns it, either as a fixed code or from an argument. The other fields default to
 * zero or null until their setters are called.
 */
package se.dravavia.dm80.common.actions;

public abstract class ActionGeneric {
    protected int actionId;
    protected String actionName;
    /**
     * Protected fields are also writable from any class in this package, not only from subclasses.
     */
    protected int actionType;
    protected int sequenceStep;
    protected int sequenceTimeout;

    public int getActionId() {
        return actionId;
    }

    public String getActionName() {
        return actionName;
    }

    public int getActionType() {
        return actionType;
    }

    public int getSequenceStep() {
        return sequenceStep;
    }

    public int getSequenceTimeout() {
        return sequenceTimeout;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setSequenceStep(int sequenceStep) {
        this.sequenceStep = sequenceStep;
    }

    public void setSequenceTimeout(int timeout) {
        this.sequenceTimeout = timeout;
    }

    @Override
    public String toString() {
        // The label is always "ActionGeneric" whatever the subclass, and subclass fields are left
        // out.
        return "ActionGeneric{" +
                "actionId=" + actionId +
                ", actionName='" + actionName + '\'' +
                ", actionType=" + actionType +
                ", sequenceStep=" + sequenceStep +
                ", sequenceTimeout=" + sequenceTimeout +
                '}';
    }
}
