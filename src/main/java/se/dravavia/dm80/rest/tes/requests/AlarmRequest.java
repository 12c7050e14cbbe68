/*
 * JSON body that the GeneralAlarmAction subclasses send for alarm events: when it happened, the
 * phone number, how the user was verified, a reason id and the acting personnel.
 */
package se.dravavia.dm80.rest.tes.requests;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.dravavia.dm80.rest.tes.misc.VerificationMethod;
import se.dravavia.dm80.rest.tes.models.ActionDTO;

public class AlarmRequest {

    /**
     * Same string format as the other request dates: second precision with a numeric offset.
     */
    @JsonProperty
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ssZ")
    public Date time;

    @JsonProperty
    public String phoneNumber;

    @JsonProperty
    public VerificationMethod verificationMethod;

    @JsonProperty
    public UUID reasonId;

    @JsonProperty
    public UUID personnelId;

    /**
     * Not set by the constructor, so it stays null unless assigned directly or read from JSON.
     */
    @JsonProperty
    public List<ActionDTO> actions;

    @JsonProperty
    public String personnelName;


    /**
     * The empty constructor lets Jackson create the object before it fills the public fields.
     */
    public AlarmRequest() {
    }

    /**
     * The timeStamp argument becomes time; actions is left untouched.
     */
    public AlarmRequest(
            Date timeStamp,
            String phoneNumber,
            VerificationMethod verificationMethod,
            UUID reasonId,
            UUID personnelId,
            String personnelName
    ) {
        this.time = timeStamp;
        this.phoneNumber = phoneNumber;
        this.verificationMethod = verificationMethod;
        this.reasonId = reasonId;
        this.personnelId = personnelId;
        this.personnelName = personnelName;
    }

    public Date getTime() {
        return time;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public UUID getReasonId() {
        return reasonId;
    }

    public String getPersonnelName() {
        return personnelName;
    }

    public UUID getPersonnelId() {
        return personnelId;
    }
}
