/*
 * Jackson body carrying an identifier and the isPaused flag, which is false unless set.
 */
package se.dravavia.dm80.rest.tes.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PausePresenceRequest {

    @JsonProperty
    public String identifier;

    @JsonProperty
    public boolean isPaused;
}
