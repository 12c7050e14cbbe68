/*
 * Jackson model of one chat message between personnel or to a phone number, with its send time,
 * body, id, sequence number and a seen flag.
 */
package se.dravavia.dm80.rest.tes.requests;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.UUID;

public class ChatMessage {

    @JsonProperty
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ssZ")
    public Date time;

    @JsonProperty
    public String toPersonPhoneNumber;

    @JsonProperty
    public UUID fromPersonnelId;

    @JsonProperty
    public UUID toPersonnelId;

    @JsonProperty
    public String messageBody;

    @JsonProperty
    public String id;

    @JsonProperty
    public String sequenceNumber;

    /**
     * Primitive, so it reads as false when absent.
     */
    @JsonProperty
    public boolean seen;

    public ChatMessage() {

    }

    /**
     * Leaves out messageBody, id and seen, so logging it does not print the message text.
     */
    @Override
    public String toString() {
        return "ChatMessage{" +
                "time=" + time +
                ", toPersonPhoneNumber='" + toPersonPhoneNumber + '\'' +
                ", fromPersonnelId=" + fromPersonnelId +
                ", toPersonnelId=" + toPersonnelId +
                ", sequenceNumber=" + sequenceNumber +
                '}';
    }
}
