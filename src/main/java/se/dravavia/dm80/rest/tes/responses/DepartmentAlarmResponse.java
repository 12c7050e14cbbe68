/*
 * Wraps a list of AlarmDepartment entries as a single response object.
 */
package se.dravavia.dm80.rest.tes.responses;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class DepartmentAlarmResponse {
    public List<AlarmDepartment> departments;
}
