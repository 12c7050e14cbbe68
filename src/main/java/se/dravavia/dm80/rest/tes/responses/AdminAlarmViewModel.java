/*
 * Extends an alarm view model with a department name by copying every value out of an existing
 * AlarmViewModel through its getters and then adding the name.
 */
package se.dravavia.dm80.rest.tes.responses;

public class AdminAlarmViewModel extends AlarmViewModel {
    private String departmentName;

    public AdminAlarmViewModel(AlarmViewModel alarmViewModel, String departmentName) {
        // The copy goes through the getters, so null Boolean fields arrive as false and a null
        // priority or revokeTimeout as 0. The result can therefore differ from the source object,
        // and the list and other references are shared with it.
        super(alarmViewModel.getAlarmId(),
                alarmViewModel.getAlarmCode(),
                alarmViewModel.getAlarmTypeDescription(),
                alarmViewModel.getVoiceAlarm(),
                alarmViewModel.getPersonInfo(),
                alarmViewModel.getLatestAlarmList(),
                alarmViewModel.getIpacs(),
                alarmViewModel.getPriority(),
                alarmViewModel.getRequiresPresence(),
                alarmViewModel.getRequiresAction(),
                alarmViewModel.getRequiresReason(),
                alarmViewModel.getRevokeTimeout(),
                alarmViewModel.getVideoURL(),
                alarmViewModel.getResponsePerson(),
                alarmViewModel.getTimestamp(),
                alarmViewModel.getColor(),
                alarmViewModel.getAlarmType(),
                alarmViewModel.getProtocol(),
                alarmViewModel.getAlarmText(),
                alarmViewModel.getWlrPositionName(),
                alarmViewModel.getCurrentStep(),
                alarmViewModel.getGeoCoordinates(),
                alarmViewModel.getGeoAddress());
        this.departmentName = departmentName;
    }

    @Override
    public String toString() {
        // Nests the parent's toString output inside this one, followed by the department name.
        return "AdminAlarmViewModel{" +
                "AlarmViewModel='" + super.toString() + '\'' +
                "departmentName='" + departmentName + '\'' +
                '}';
    }
}
