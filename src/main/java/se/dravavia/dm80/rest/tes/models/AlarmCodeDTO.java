/*
 * Alarm code settings: type and priority, day schedule ids, presence flags, zone filters,
 * wandering zones and hazardous positions.
 */
package se.dravavia.dm80.rest.tes.models;

import java.util.ArrayList;
import java.util.List;

public class AlarmCodeDTO {

    public String alarmCode;
    public String alarmTypeCode;
    public String alarmTypeName;
    public int alarmTypePriority;
    public String alarmText;
    public String dayScheduleId;
    public String assistanceDayScheduleId;
    public String wanderingDayScheduleId;
    /**
     * This flag is boxed, so it can be null, unlike the primitive presence flags.
     */
    public Boolean wanderingAlarm;
    public boolean blockByPresence;
    public boolean assistanceOnPresence;
    public String[] excludedZones;
    public String[] allowedZones;
    public List<TesAlarmZoneDTO> wanderingAlarmZones;
    /**
     * This list starts empty, so callers can iterate it without a null check. The arrays and other
     * lists start null.
     */
    public List<HazardousPositionDto> hazardousPositions = new ArrayList<>();
}
