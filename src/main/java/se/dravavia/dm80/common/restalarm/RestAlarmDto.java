/*
 * Alarm payload with a code, numeric type and position; unknown JSON properties are skipped during
 * Jackson deserialisation.
 */
package se.dravavia.dm80.common.restalarm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RestAlarmDto
{
    public String alarmCode;

    public int alarmType;
    public GeoPositionDto geoPosition;
}
