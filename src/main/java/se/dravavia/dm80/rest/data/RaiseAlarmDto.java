/*
 * The JSON body for the v1 alarm submit endpoint: the device code, the alarm id, a numeric alarm
 * type and a nested position.
 */
package se.dravavia.dm80.rest.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@SuppressWarnings({"squid:S00116", "squid:S00103", "squid:ClassVariableVisibilityCheck"})
public class RaiseAlarmDto implements Serializable {
    private static final long serialVersionUID = 4262986472194628479L;

    // Mapped to deviceId in JSON, as in PositionDto.
    @JsonProperty("deviceId")
    public String alarmCode;
    public String alarmId;
    public int alarmType;
    public PositionDto position;

}
