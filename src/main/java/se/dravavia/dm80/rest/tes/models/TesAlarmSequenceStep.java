package se.dravavia.dm80.rest.tes.models;

import java.util.List;

/**
 * One sequence step: a sortOrder value, string lists of departments, personnel and phone numbers,
 * and a duration.
 */
public class TesAlarmSequenceStep {
    public Integer sortOrder;
    public List<String> departments;
    public List<String> personnel;
    public List<String> phoneNumbers;
    public Integer duration;
}
