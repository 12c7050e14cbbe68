/*
 * Holds full alarm sequences, while AlarmSequencesList holds only ids and names.
 */
package se.dravavia.dm80.rest.tes.models;

import java.util.List;

public class TesAlarmSequenceList {
    public List<TesAlarmSequence> alarmSequences;
}
