/*
 * Public-field pair of a department UUID and its name; DepartmentAlarmResponse holds a list of
 * these.
 */
package se.dravavia.dm80.rest.tes.responses;

import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class AlarmDepartment {
    public UUID guid;
    public String name;
}
