/*
 * Builds the Retrofit call that registers an alarm as paged, sending the alarm id and request
 * without a department.
 */
package se.dravavia.dm80.rest.tes.persistence;

import retrofit2.Call;

import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.responses.AlarmResponse;

public class RegisterAlarmPaged extends GeneralAlarmAction {

    @Override
    public Call<AlarmResponse> call(TESRest tesRest) {
        return tesRest.registerAlarmPaged(getAlarmId(), getAlarmRequest());
    }

}
