/*
 * Element names the parser recognises, matched ignoring case. Names with no case in the parser's
 * characters switch, such as callerid or payload, are accepted but their text is ignored.
 */
package se.dravavia.dm80.callmanager.pncip.types;

/**
 * Constant values for XML message tag identifiers
 */
public enum MessageTag {
    /**
     * Has a null identifier, so no element name matches it; the parser uses it for every
     * unrecognised name.
     */
    UNKNOWN(null),
    MESSAGE("message"),
    VERSION("version"),
    FUNCTION("function"),
    SUBFUNCTION("subfunction"),
    PARAMETER("parameter"),
    SERVERID("serverid"),
    CENTREID("centreid"),
    CALLERID("callerid"),
    IMEI("imei"),
    SESSION("session"),
    PABXNUMBER("pabxnumber"),
    CALLBACK("callback"),
    PROTOCOL("protocol"),
    PAYLOAD("payload"),
    LOGDATA("logdata"),
    TAG("tag"),
    RESPONSE("response"),
    VALUE("value"),
    REASON("reason");


    MessageTag(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    private final String identifier;
}
