/*
 * Declares one operation that sends an alarm with the caller's details and reports success as a
 * boolean.
 */
package se.dravavia.dm80.callmanager;

public interface PncAlarmHandler {

    public boolean sendAlarm(String adressCode,
            String alarmNr,
            String name,
            String adr,
            String city,
            String phoneNumber,
            String ulfData);
}
