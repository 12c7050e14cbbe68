/*
 * Jackson body naming the sender and receiver personnel ids, as strings, for marking chat messages
 * seen.
 */
package se.dravavia.dm80.rest.tes.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SeenChatMessage {

    @JsonProperty
    public String toPersonnelId;

    @JsonProperty
    public String fromPersonnelId;

}
