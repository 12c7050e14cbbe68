/*
 * One DaySchedule slot: start and end times as strings, plus a sequence id.
 */
package se.dravavia.dm80.rest.tes.models;

public class ScheduleTime {
    public String startTime;
    public String endTime;
    public String sequenceId;
}
