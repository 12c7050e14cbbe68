/*
 * Values of the response element in ACK messages. UNKNOWN has no identifier and stands for a
 * missing or unrecognised response.
 */
package se.dravavia.dm80.callmanager.pncip.types;

/**
 * Constant values for ACK response tags
 */
public enum MessageAckResponse {
    UNKNOWN(null),
    OK("ok"),
    FAIL("fail");


    MessageAckResponse(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    private final String identifier;
}
