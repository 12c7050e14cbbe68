/*
 * Wraps a list of alarm schedules, each reduced to an id and a name.
 */
package se.dravavia.dm80.rest.tes.models;

import java.util.List;

public class AlarmSchedulesList {
    public List<IdNameDto> alarmSchedules;
}
