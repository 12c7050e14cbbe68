/*
 * Values of the function element, which select the message subclass. UNKNOWN, with a null
 * identifier, means absent or unrecognised.
 */
package se.dravavia.dm80.callmanager.pncip.types;

public enum MessageFunction {
    UNKNOWN(null),
    ALARM("alarm"),
    HEARTBEAT("heartbeat"),
    LOG("log"),
    CONTROL("control"),
    PROGRAM("program"),
    ACK("ack"),
    ;

    MessageFunction(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    private String identifier;
}
