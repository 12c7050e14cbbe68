/*
 * Jackson body that starts a presence record for personnel and a person, with start time,
 * verification method, alarm code and identifier.
 */
package se.dravavia.dm80.rest.tes.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.UUID;

import se.dravavia.dm80.rest.tes.misc.VerificationMethod;

public class StartPresenceRequest {

    @JsonProperty
    public UUID personnelId;

    @JsonProperty
    public String personId;

    @JsonProperty
    public Date startTime;

    /**
     * defaultValue does not assign the field, which has no initializer and stays null until set.
     */
    @JsonProperty(defaultValue = "RFID")
    public VerificationMethod startVerification;

    @JsonProperty
    public String alarmCode;

    @JsonProperty
    public String identifier;

    @JsonProperty
    public String personnelName;

    @JsonProperty
    public String phoneNumber;

    @JsonProperty
    public String personName;

}
