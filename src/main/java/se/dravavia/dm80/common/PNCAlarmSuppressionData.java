/*
 * Holds an outgoing alarm type and the number of minutes to suppress it, as two public fields.
 */
package se.dravavia.dm80.common;

public class PNCAlarmSuppressionData {
    public int minutesToSuppress;
    public String outgoingAlarmType;

    public PNCAlarmSuppressionData(String outgoingAlarmType, int minutesToSuppress) {
        this.outgoingAlarmType = outgoingAlarmType;
        this.minutesToSuppress = minutesToSuppress;
    }
}
