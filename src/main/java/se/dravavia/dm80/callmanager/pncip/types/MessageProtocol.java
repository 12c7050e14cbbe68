/*
 * Protocol names accepted in the protocol element; the parser matches them ignoring case.
 */
package se.dravavia.dm80.callmanager.pncip.types;

public enum MessageProtocol {
    UNKNOWN(null),
    SCAIP("SC"),
    IPACS("SI"),
    ;

    MessageProtocol(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    private final String identifier;
}
