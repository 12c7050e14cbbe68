/*
 * Pairs a login request and its response in one JSON body under the keys sentData and
 * receivedData.
 */
package se.dravavia.dm80.rest.tes.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import se.dravavia.dm80.rest.tes.responses.LoginResponse;

public class FederatedLoginRequest {
    @JsonProperty(value = "sentData")
    public LoginRequest loginRequest;

    @JsonProperty(value = "receivedData")
    public LoginResponse loginResponse;
}
