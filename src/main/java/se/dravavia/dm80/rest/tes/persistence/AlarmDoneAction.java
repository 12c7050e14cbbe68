/*
 * Builds the Retrofit call that marks an alarm done, sending alarm id, request and department;
 * department stays null unless setDataWithDepartment was used.
 */
package se.dravavia.dm80.rest.tes.persistence;

import retrofit2.Call;

import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.responses.AlarmResponse;

public class AlarmDoneAction extends GeneralAlarmAction {

    @Override
    public Call<AlarmResponse> call(TESRest tesRest) {
        return tesRest.registerAlarmDone(getAlarmId(), getAlarmRequest(), getDepartment());
    }

}
