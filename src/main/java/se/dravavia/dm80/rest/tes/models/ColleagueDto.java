/*
 * A colleague's contact details, presence, state and department.
 */
package se.dravavia.dm80.rest.tes.models;

import java.util.Date;

public class ColleagueDto {
    /**
     * Named values for the int state field. A fresh object has state 0, which equals
     * PRESENCE_UNKNOWN.
     */
    public static final int PRESENCE_UNKNOWN = 0;
    public static final int PRESENCE_START = 1;
    public static final int ALARM_START = 3;

    public String personnelCode;
    public String name;
    public String phone;
    public String presence;
    public Date presenceTime;
    public int state;
    public String departmentUuid;
    public String departmentName;
}
