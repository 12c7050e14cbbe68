/*
 * Builds the Retrofit call that registers an alarm as rejected, sending the alarm id and request
 * without a department.
 */
package se.dravavia.dm80.rest.tes.persistence;

import retrofit2.Call;

import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.responses.AlarmResponse;

public class RejectAlarmAction extends GeneralAlarmAction {

    @Override
    public Call<AlarmResponse> call(TESRest tesRest) {
        return tesRest.registerAlarmRejected(getAlarmId(), getAlarmRequest());
    }

}
