/*
 * Jackson body pairing a token with its platform and app type, all plain strings.
 */
package se.dravavia.dm80.rest.tes.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RegisterTokenRequest {
    @JsonProperty
    public String platform;

    @JsonProperty
    public String token;

    @JsonProperty
    public String appType;
}
