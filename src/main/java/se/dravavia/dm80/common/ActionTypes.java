/*
 * Integer codes that identify kinds of action, held as public int constants so they can be stored
 * and compared directly as numbers.
 */
package se.dravavia.dm80.common;

public class ActionTypes {
    /**
     * The codes are not contiguous: 21, 23 and 26 are absent, and the sequence looper jumps to
     * 100. Code must not assume that every number in a range is a defined type.
     */
    public static final int ACTIONTYPE_ALARMLOG = 9;
    public static final int ACTIONTYPE_PRINTER = 10;
    public static final int ACTIONTYPE_POCKETTRIGGER = 11;
    public static final int ACTIONTYPE_POT = 12;
    public static final int ACTIONTYPE_OPERATOR = 13;
    public static final int ACTIONTYPE_SUMMER = 14;
    public static final int ACTIONTYPE_TELEPHONE = 15;
    public static final int ACTIONTYPE_PC_IP = 16;
    public static final int ACTIONTYPE_COBS_CENTRAL = 17;
    public static final int ACTIONTYPE_CALLING_LIST = 18;
    public static final int ACTIONTYPE_COBS_TEXTMESSAGE = 19;
    public static final int ACTIONTYPE_NIGHT_TRANSFER = 20;
    public static final int ACTIONTYPE_GATEWAY = 22;
    public static final int ACTIONTYPE_MCU = 24;
    public static final int ACTIONTYPE_DEPARTMENT = 25;
    public static final int ACTIONTYPE_MOBILE_PHONE = 27;
    public static final int ACTIONTYPE_TES = 28;
    public static final int ACTIONTYPE_HOUSE = 29;
    public static final int ACTIONTYPE_SMS = 30;
    public static final int ACTIONTYPE_PNC = 31;
    public static final int ACTIONTYPE_SEQUENCE_LOOPER = 100;
}
