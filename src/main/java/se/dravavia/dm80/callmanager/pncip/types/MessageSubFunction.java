/*
 * Values of the subfunction element in control messages. UNKNOWN, with a null identifier, marks an
 * absent or unrecognised value.
 */
package se.dravavia.dm80.callmanager.pncip.types;

/**
 * Constant values for sub function tags
 */
public enum MessageSubFunction {
    UNKNOWN(null),
    TALK("talk"),
    CLEAR("clear");


    MessageSubFunction(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    private final String identifier;
}
