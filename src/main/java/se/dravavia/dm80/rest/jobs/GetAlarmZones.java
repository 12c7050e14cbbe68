/*
 * Once a day, requests all alarm zones from TES and stores them in the local database. doRun only
 * enqueues the HTTP call through RestUtil and returns. Later, the anonymous Callback either saves
 * the list through a fresh DbApi and TesAlarmZoneHelper or logs the failure. When no TESRest is
 * stored in the servlet context, nothing is requested.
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

import se.dravavia.dm80.common.TesAlarmZoneHelper;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.rest.tes.RestUtil;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.models.TesAlarmZoneDTO;

@SimpleTrigger(repeatInterval = 1, timeUnit = TimeUnit.DAYS)
public class GetAlarmZones extends Job {
    private final Logger logger = LoggerFactory.getLogger(GetAlarmZones.class);

    @Override
    public void doRun() throws JobInterruptException {
        logger.debug("Getting alarm zones from Tes");
        TESRest tesRest = (TESRest) SundialJobScheduler.getServletContext().getAttribute("TESRest");
        if (tesRest != null) {
            RestUtil.INSTANCE.enqueue(
                    tesRest.getAllAlarmZones(), new Callback<List<TesAlarmZoneDTO>>() {
                        @Override
                        public void onResponse(Call<List<TesAlarmZoneDTO>> call, Response<List<TesAlarmZoneDTO>> response) {
                            // A non-2xx status or a missing body is logged and nothing is written,
                            // so the stored zones stay as they were.
                            if (!response.isSuccessful() || response.body() == null) {
                                logger.error("Error geting alarm zones from TES, HTTP status: " + response.code());
                                return;
                            }
                            // Declared outside the try so the finally block can shut down a DbApi
                            // that was opened even when saving fails.
                            DbApi dbApi = null;
                            TesAlarmZoneHelper tesAlarmZoneHelper = null;
                            try {
                                dbApi = new DbApi();
                                tesAlarmZoneHelper = new TesAlarmZoneHelper();
                                tesAlarmZoneHelper.saveTesAlarmZoneList(response.body(),dbApi);

                            } catch (SQLException e) {
                                // SQL errors from opening the connection or saving are only
                                // logged; the next scheduled run requests the zones again.
                                logger.error("Error creating dbApi" + e.getMessage());

                            }finally {
                                if (dbApi !=null)
                                    dbApi.shutdown();
                            }
                        }

                        @Override
                        public void onFailure(Call<List<TesAlarmZoneDTO>> call, Throwable t) {
                            // Called when no HTTP response arrived at all, so only the exception
                            // message can be logged.
                            logger.error("Error geting alarm zones from TES " + t.getMessage());
                        }
                    }
            );
        }else{
            logger.error("tesRest is null");
        }
    }
}
