/*
 * Builds the Retrofit call that reports a call connected for an alarm, sending the alarm id and
 * request but no department.
 */
package se.dravavia.dm80.rest.tes.persistence;

import retrofit2.Call;

import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.responses.AlarmResponse;

public class CallConnectedAction extends GeneralAlarmAction {

    @Override
    public Call<AlarmResponse> call(TESRest tesRest) {
        return tesRest.registerCallConnected(getAlarmId(), getAlarmRequest());
    }
}
