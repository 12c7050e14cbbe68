/*
 * Callbacks that report alarm receiver outcomes and the callback actions to the code that
 * implements it.
 */
package se.dravavia.dm80.callmanager.everything;

public interface CommonAlarmHandlingListener {
    void anAlarmReceiverTookTheAlarm(String alarmReceiverName);
    void AlarmReceiverReached();
    void AlarmReceiverNotReached();
    void executePreCallbackAction();
    void executeCallbackFailedAction();
}
