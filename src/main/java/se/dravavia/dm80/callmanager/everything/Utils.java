/*
 * Checks whether a message is an alarm with code "98765" and protocol alarm type 20.
 */
package se.dravavia.dm80.callmanager.everything;

import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.GenericMessage;

public class Utils {
    public static boolean shouldApplyFilter(GenericMessage message) {
        // The instanceof test runs first, and && stops there for other message types, so the cast
        // in isTypeOfMessage cannot fail from here.
        return message instanceof AlarmMessage && isTypeOfMessage(message, "98765", 20);
    }

    public static boolean isTypeOfMessage(GenericMessage message, String alarmCode, int alarmType) {
        // The message must be an AlarmMessage, or the cast throws. The type is compared as text,
        // so 20 matches only "20".
        return alarmCode.equals(message.getAlarmCode()) && String.valueOf(alarmType).equals(((AlarmMessage)message).getAlarmTypeInProtocol());
    }
}
