/*
 * Jackson body naming who forwards an alarm and to whom: the sender's user name plus the
 * receiver's personal id and name, as public fields with getters.
 */
package se.dravavia.dm80.rest.tes.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AlarmForwardRequest {

    @JsonProperty
    public String alarmSenderUserName;

    @JsonProperty
    public String alarmReceiverPersonalId;

    @JsonProperty
    public String alarmReceiverPersonalName;

    public String getAlarmSenderUserName() {
        return alarmSenderUserName;
    }

    public String getalarmReceiverPersonalId() {
        return alarmReceiverPersonalId;
    }

    public String getAlarmReceiverPersonalName() {
        return alarmReceiverPersonalName;
    }
}
