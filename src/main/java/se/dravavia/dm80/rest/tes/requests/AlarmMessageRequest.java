/*
 * JSON body for a new alarm message with id, code, receive time, type and protocol, filled by the
 * constructor or by Jackson through the empty constructor.
 */
package se.dravavia.dm80.rest.tes.requests;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class AlarmMessageRequest {

    @JsonProperty
    public String AlarmId;
    @JsonProperty
    public String AlarmCode;
    /**
     * Written as a string with second precision and a numeric offset such as +0100; milliseconds
     * are dropped.
     */
    @JsonProperty
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ssZ")
    public Date Received;
    @JsonProperty
    public Integer AlarmType;
    @JsonProperty
    public String Protocol;

    public AlarmMessageRequest() {
    }

    public AlarmMessageRequest(
            String alarmId,
            String alarmCode,
            Date recieved,
            Integer alarmType,
            String protocol
    ) {
        AlarmId = alarmId;
        AlarmCode = alarmCode;
        Received = recieved;
        AlarmType = alarmType;
        Protocol = protocol;
    }

    public String getAlarmId() {
        return AlarmId;
    }

    public String getAlarmCode() {
        return AlarmCode;
    }

    public Date getRecieved() {
        return Received;
    }

    /**
     * Unboxes AlarmType, so it throws NullPointerException when the field is null.
     */
    public int getAlarmType() {
        return AlarmType;
    }

    public String getProtocol() {
        return Protocol;
    }
}
