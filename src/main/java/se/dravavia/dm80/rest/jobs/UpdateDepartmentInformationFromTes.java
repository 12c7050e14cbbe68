/*
 * Every 23 hours, asks TES for the departments that have the alarm module and saves them through
 * DiverseRepository.updateDepartments. The call is queued through RestUtil.INSTANCE with a
 * callback, so the update may happen after doRun has returned. Only a successful response with a
 * body changes stored departments, and each other outcome is logged. When the TESRest client is
 * missing no request is made.
 */
package se.dravavia.dm80.rest.jobs;

import java.util.concurrent.TimeUnit;

import org.knowm.sundial.Job;
import org.knowm.sundial.SundialJobScheduler;
import org.knowm.sundial.annotations.SimpleTrigger;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import se.dravavia.dm80.rest.repositories.DiverseRepository;
import se.dravavia.dm80.rest.tes.RestUtil;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.responses.DepartmentAlarmResponse;

@SimpleTrigger(repeatInterval = 23, timeUnit = TimeUnit.HOURS)
public class UpdateDepartmentInformationFromTes extends Job {

    private final Logger logger = LoggerFactory.getLogger(UpdateDepartmentInformationFromTes.class);

    @Override
    public void doRun() throws JobInterruptException {

        logger.debug("Requesting departments from TES.");

        TESRest tesRest = (TESRest) SundialJobScheduler.getServletContext().getAttribute("TESRest");
        // Only tesRest is checked; diverseRepository is first used inside the callback.
        DiverseRepository diverseRepository = (DiverseRepository) SundialJobScheduler.getServletContext().getAttribute("DiverseRepository");

        if (tesRest != null) {
            Call<DepartmentAlarmResponse> responseCall = tesRest.getDepartmentsWithAlarmModule();

            RestUtil.INSTANCE.enqueue(responseCall, new Callback<DepartmentAlarmResponse>() {
                @Override
                public void onResponse(Call<DepartmentAlarmResponse> call, Response<DepartmentAlarmResponse> response) {
                    logger.debug("get result to update departments from TES.");
                    // A non-success status and an empty body are both treated as failures, and the
                    // previously stored departments stay as they were.
                    if (!response.isSuccessful() || response.body() == null) {
                        logger.error("Failed to get department information from TES. HTTP status: " + response.code());
                        return;
                    }
                    diverseRepository.updateDepartments(response.body().departments);
                }

                @Override
                public void onFailure(Call<DepartmentAlarmResponse> call, Throwable t) {
                    // The departments are left unchanged, and the next attempt is the next run 23
                    // hours later.
                    logger.error("Failed to get department information from TES.");
                }
            });
        } else {
            logger.error("TESRest is null");
        }
    }
}
