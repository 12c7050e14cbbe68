/*
 * Jackson body that ends a presence record, repeating the start data and adding stop time, stop
 * verification and a reason.
 */
package se.dravavia.dm80.rest.tes.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.UUID;

import se.dravavia.dm80.rest.tes.misc.VerificationMethod;

public class StopPresenceRequest {

    @JsonProperty
    public UUID personnelId;

    @JsonProperty
    public String personId;

    @JsonProperty
    public Date startTime;

    @JsonProperty
    public Date stopTime;

    /**
     * As with startVerification, defaultValue does not fill the field, which stays null until
     * assigned.
     */
    @JsonProperty(defaultValue = "RFID")
    public VerificationMethod stopVerification;

    @JsonProperty
    public String reason;

    @JsonProperty(defaultValue = "RFID")
    public VerificationMethod startVerification;

    @JsonProperty
    public String alarmCode;

    @JsonProperty
    public String identifier;

    @JsonProperty
    public String phoneNumber;

    @JsonProperty
    public String personnelName;

    @JsonProperty
    public String personName;
}
