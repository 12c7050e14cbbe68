/*
 * Protocol identifier, name and numeric reply codes held as static fields of a final class.
 */
package se.dravavia.dm80.common.scaip;

public final class ScaipProtocol
{
    public static final int PROTOCOL_ID = 5;
    public static final String PROTOCOL_NAME = "SCAIP";

    public static final int OK = 0;
    public static final int HOLD = 4;
    public static final int NOT_TREATED = 5;

    /**
     * These codes and the string below are not final, so they are not compile-time constants and
     * cannot serve as switch case labels.
     */
    public static int MESSAGE_TOO_LONG = 1;
    public static int INVALID_FORMAT = 2;
    public static int WRONG_DATA_CONTENT = 3;
    public static int MANDATORY_TAG_MISSING = 7;
    public static int REFERENCE_MISSING = 10;
    public static int UNDEFINED_ERROR = 99;

    public static final int MEDIA_REPLY_NO_VOICE = 0;
    public static final int MEDIA_REPLY_VOICE    = 1;

    public static String CALLHANDLING_REPLY_SETUP_VOICE_CALL_TO_TRANSFERED_URI = "62";

}
