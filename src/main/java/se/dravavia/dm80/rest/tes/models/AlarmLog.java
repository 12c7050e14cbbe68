/*
 * Flat record of one alarm event: serial number, code, names, received and responded times, and a
 * handled flag.
 */
package se.dravavia.dm80.rest.tes.models;

import java.util.Date;

public class AlarmLog {
    public String alarmSerialNumber;
    public String alarmCode;
    public String careTaker;
    public String alarmRespondedName;
    public Date alarmReceivedTime;
    public Date alarmRespondedTime;
    public boolean alarmHandled;
    /**
     * The alarm type is carried twice, as a text value and as a number string.
     */
    public String alarmType;
    public String alarmTypeNumber;
}
