/*
 * Shared constants for alarm handling: Asterisk channel state numbers, general alarm type codes
 * and an enum of message kinds. It also has a helper that renders a byte buffer as text for
 * logging.
 */
package se.dravavia.dm80.common;

public class AlarmSwitch 
{
  //Defines for AGI channel state
  //The twelve possible states for an Asterisk channel are:
  //  AST_STATE_DOWN       = 0
  //  AST_STATE_RESERVED   = 1
  //  AST_STATE_OFFHOOK    = 2
  //  AST_STATE_DIALING    = 3
  //  AST_STATE_RING       = 4
  //  AST_STATE_RINGING    = 5
  //  AST_STATE_UP         = 6
  //  AST_STATE_BUSY       = 7
  //  AST_STATE_DIALING_OFFHOOK    = 8
  //  AST_STATE_PRERING    = 9
  public static final int AGI_CHANNEL_STATE_DOWN           = 0;
  /**
   * Values 0 to 7 follow the Asterisk state list above, and states 8 and 9 have no constant here.
   */
  public static final int AGI_CHANNEL_STATE_DOWN_RESERVED  = 1;
  public static final int AGI_CHANNEL_STATE_OFF_HOOK       = 2;
  public static final int AGI_CHANNEL_STATE_DIAL           = 3;
  public static final int AGI_CHANNEL_STATE_RING           = 4;
  public static final int AGI_CHANNEL_STATE_REMOTE_RING    = 5;
  public static final int AGI_CHANNEL_STATE_UP             = 6;
  public static final int AGI_CHANNEL_STATE_BUSY           = 7;

  public static final int   GENERAL_ALARMTYPE_MEDICAL = 1;
  public static final int   GENERAL_ALARMTYPE_PRESENCE = 6;
  public static final int   GENERAL_ALARMTYPE_READY    = 7;
  public static final int   GENERAL_ALARMTYPE_TEST     = 14;
  public static final int   GENERAL_ALARMTYPE_ACTION = 40;

  public enum AlarmSwitchMessageType  {
    ACKNOWLEDGE,
    ALARM_MESSAGE,
    ALARM_MESSAGE_WITH_DATA,
    EMPTY_MESSAGE,
    MESSAGE_REQUEST,
    NEG_ACKNOWLEDGE,
    NON_EXISTING_FUNCTION,
    UNKNOWN_TYPE,
    VERSION_RESPONSE
  }

  public static String getHumanReadableString(byte[] inputBytes, int length)
  {
    int index;
    String outputString="";

    for(index=0; index<length; index++)
    {
      // Each byte is printed as a signed decimal followed by " : ", so {1, -2} with length 2 gives
      // "1 : -2 : ", and a byte 0xFE shows as -2. Length 0 returns an empty string, and length
      // must not exceed the array length.
      outputString = outputString + inputBytes[ index ] + " : ";
    }
    return outputString;
  }

}
