/*
 * Holds the alarm request, alarm id and optional department shared by alarm actions; subclasses
 * read them through the getters when building their call.
 */
package se.dravavia.dm80.rest.tes.persistence;

import se.dravavia.dm80.rest.tes.requests.AlarmRequest;

public abstract class GeneralAlarmAction extends BaseAction {

    private AlarmRequest alarmRequest;
    private String alarmId;
    private String department;

    /**
     * Leaves department untouched, so it stays null on a fresh instance.
     */
    public void setData(AlarmRequest request, String alarmId) {
        this.alarmRequest = request;
        this.alarmId = alarmId;
    }

    public void setDataWithDepartment(AlarmRequest request, String alarmId, String department) {
        this.alarmRequest = request;
        this.alarmId = alarmId;
        this.department = department;
    }

    public AlarmRequest getAlarmRequest() {
        return alarmRequest;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public String getDepartment() {
        return department;
    }
}
