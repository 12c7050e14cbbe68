/*
 * A day schedule identified by id and split into time slots.
 */
package se.dravavia.dm80.rest.tes.models;

import java.util.List;

public class DaySchedule {
    public String id;
    public List<ScheduleTime> times;
}
