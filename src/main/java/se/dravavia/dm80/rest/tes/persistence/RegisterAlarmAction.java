/*
 * Wraps an alarm message request and builds the Retrofit call that registers it; unlike the alarm
 * actions it carries no alarm id.
 */
package se.dravavia.dm80.rest.tes.persistence;

import retrofit2.Call;

import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.requests.AlarmMessageRequest;
import se.dravavia.dm80.rest.tes.responses.AlarmResponse;

public class RegisterAlarmAction extends BaseAction {

    private AlarmMessageRequest alarmMessageRequest;

    public void setData(AlarmMessageRequest request) {
        this.alarmMessageRequest = request;
    }

    /**
     * Passes null when setData was never called.
     */
    @Override
    public Call<AlarmResponse> call(TESRest tesRest) {
        return tesRest.registerAlarmMessage(alarmMessageRequest);
    }

}
