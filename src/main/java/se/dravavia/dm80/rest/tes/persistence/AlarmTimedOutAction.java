/*
 * Builds the Retrofit call that reports an alarm as timed out, sending only the alarm id and
 * request and never the department.
 */
package se.dravavia.dm80.rest.tes.persistence;

import retrofit2.Call;

import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.responses.AlarmResponse;

public class AlarmTimedOutAction extends GeneralAlarmAction {

    @Override
    public Call<AlarmResponse> call(TESRest tesRest) {
        return tesRest.registerAlarmTimedOut(getAlarmId(), getAlarmRequest());
    }
}
