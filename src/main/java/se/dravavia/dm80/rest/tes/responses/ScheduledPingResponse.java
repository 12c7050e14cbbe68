/*
 * Pairs a HealthyInfo with a list of AlarmViewModel; both private fields are set only by the
 * constructor, which keeps the given references.
 */
package se.dravavia.dm80.rest.tes.responses;

import java.util.List;

import se.dravavia.dm80.rest.tes.models.HealthyInfo;

@SuppressWarnings("CanBeFinal")
public class ScheduledPingResponse {
    private HealthyInfo healthyInfo;
    private List<AlarmViewModel> alarmsList;

    public ScheduledPingResponse(HealthyInfo healthyInfo, List<AlarmViewModel> alarmsList) {
        this.healthyInfo = healthyInfo;
        this.alarmsList = alarmsList;
    }
}
