/*
 * Every 23 hours, or at whatever interval AUpdateSchedulerIntervals sets from the configured
 * update parameter, asks TES for the persons that have an alarm code. The list is handed to
 * DiverseRepository. The request is enqueued through RestUtil and the result is handled in the
 * callback, so doRun itself never writes to the repository.
 */
package se.dravavia.dm80.rest.jobs;

import java.util.List;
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
import se.dravavia.dm80.rest.tes.models.PersonInfo;

@SimpleTrigger(repeatInterval = 23, timeUnit = TimeUnit.HOURS)
public class PatientsWithAlarmCodeFromTes extends Job {
    private final Logger logger = LoggerFactory.getLogger(PatientsWithAlarmCodeFromTes.class);

    @Override
    public void doRun() throws JobInterruptException {
        logger.debug("Requesting Patients info backup information.");
        TESRest tesRest = (TESRest) SundialJobScheduler.getServletContext().getAttribute("TESRest");
        // Looked up before the null check and captured by the callback, which runs after doRun has
        // returned.
        DiverseRepository diverseRepository = (DiverseRepository) SundialJobScheduler.getServletContext().getAttribute("DiverseRepository");
        if (tesRest != null) {
            RestUtil.INSTANCE.enqueue(
                    tesRest.getPatientsWitAlarmCode(), new Callback<List<PersonInfo>>() {
                        @Override
                        public void onResponse(Call<List<PersonInfo>> call, Response<List<PersonInfo>> response) {
                            // Non-2xx statuses and empty bodies are logged with the HTTP code and
                            // leave the stored person information unchanged.
                            if (!response.isSuccessful() || response.body() == null) {
                                logger.error("Could not get PatientsInfo information from TES. HTTP status: " + response.code());
                                return;
                            }
                            diverseRepository.updatePersonInfoWithAlarmCode(response.body());
                        }

                        @Override
                        public void onFailure(Call<List<PersonInfo>> call, Throwable t) {
                            // Reached when the request itself failed, so there is no status code
                            // to report.
                            logger.error("Could not get PatientsInfo information from TES. Error:" + t.getMessage());
                        }
                    }
            );
        } else {
            logger.error("TESRest is null");
        }
    }
}
