/*
 * Builds the Retrofit call that reports an alarm call ended, sending the alarm id and request but
 * no department.
 */
package se.dravavia.dm80.rest.tes.persistence;

import retrofit2.Call;

import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.responses.AlarmResponse;

public class CallEndedAction extends GeneralAlarmAction {

    @Override
    public Call<AlarmResponse> call(TESRest tesRest) {
        return tesRest.registerAlarmCallEnded(getAlarmId(), getAlarmRequest());
    }
}
