/*
 * Fetches the day schedules from TES and writes them to the database when the asynchronous
 * response arrives. Because AUpdateSchedulerIntervals also manages this job, at runtime its period
 * follows the configured update interval in minutes rather than the 23 hours in the annotation.
 * When no TESRest is present in the servlet context, the run only logs an error.
 */
package se.dravavia.dm80.rest.jobs;

import java.sql.SQLException;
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

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.rest.tes.RestUtil;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.models.DaySchedule;

@SimpleTrigger(repeatInterval = 23, timeUnit = TimeUnit.HOURS) // Run this every 23rd hour
public class GetTesDaySchedules extends Job {

    private final Logger logger = LoggerFactory.getLogger(GetTesDaySchedules.class);

    @Override
    public void doRun() throws JobInterruptException {
        logger.debug("Requesting TES day schedules");
        TESRest tesRest = (TESRest) SundialJobScheduler.getServletContext().getAttribute("TESRest");
        if (tesRest != null) {
            RestUtil.INSTANCE.enqueue(
                    tesRest.getDaySchedules(), new Callback<List<DaySchedule>>() {
                        @Override
                        public void onResponse(Call<List<DaySchedule>> call, Response<List<DaySchedule>> response) {
                            // One DbApi per response, closed automatically when the block ends,
                            // including when saveTesDaySchedules throws.
                            try (DbApi dbApi = new DbApi()) {
                                // No status check here: an unsuccessful response hands a null body
                                // to saveTesDaySchedules.
                                dbApi.saveTesDaySchedules(response.body());
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<List<DaySchedule>> call, Throwable t) {
                            logger.error("Could not get day schedules from TES. Error:" + t.getMessage());
                        }
                    }
            );
        } else {
            logger.error("TESRest is null");
        }
    }
}
