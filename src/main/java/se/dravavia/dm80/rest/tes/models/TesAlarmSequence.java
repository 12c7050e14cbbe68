/*
 * A named alarm sequence with an overall duration and a list of steps.
 */
package se.dravavia.dm80.rest.tes.models;

import java.util.List;

public class TesAlarmSequence {
    public String id;
    public String name;
    public Integer duration;
    public List<TesAlarmSequenceStep> steps;
}
