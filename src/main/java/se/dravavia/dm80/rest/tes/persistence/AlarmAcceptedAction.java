/*
 * Builds the Retrofit call that registers an alarm as accepted, sending the alarm id, request body
 * and department held by the superclass.
 */
package se.dravavia.dm80.rest.tes.persistence;

import retrofit2.Call;

import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.responses.AlarmResponse;

public class AlarmAcceptedAction extends GeneralAlarmAction {

    @Override
    public Call<AlarmResponse> call(TESRest tesRest) {
        return tesRest.registerAlarmAccepted(getAlarmId(), getAlarmRequest(), getDepartment());
    }

}
