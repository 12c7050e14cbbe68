/*
 * Every 23 hours, asks TES for the accounts with alarm departments to back up. The response body
 * is passed to AuthenticationRepository.updateBackupUserInformationFromTES, and then
 * AlarmSoundService.deleteOldUserUuids is called. The request is queued through RestUtil.INSTANCE,
 * so both steps run in the callback, possibly after doRun has returned. When TESRest is missing,
 * the backup update is skipped but deleteOldUserUuids still runs right away.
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

import se.dravavia.dm80.rest.repositories.AuthenticationRepository;
import se.dravavia.dm80.rest.services.AlarmSoundService;
import se.dravavia.dm80.rest.tes.RestUtil;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.responses.TESBackupAccountsResponse;

@SimpleTrigger(repeatInterval = 23, timeUnit = TimeUnit.HOURS)
public class UserInformationToBackupFromTes extends Job {

    private final Logger logger = LoggerFactory.getLogger(UserInformationToBackupFromTes.class);

    @Override
    public void doRun() throws JobInterruptException {

        logger.debug("Requesting TES user backup information.");

        TESRest tesRest = (TESRest) SundialJobScheduler.getServletContext().getAttribute("TESRest");
        AuthenticationRepository authenticationRepository
                = (AuthenticationRepository) SundialJobScheduler.getServletContext().getAttribute("AuthenticationRepository");
        // All three objects come from servlet context attributes; only tesRest is null-checked
        // before use.
        AlarmSoundService alarmSoundService = (AlarmSoundService) SundialJobScheduler.getServletContext().getAttribute("AlarmSoundService");

        if (tesRest != null) {

            Call<TESBackupAccountsResponse> accountsWithAlarmDepartmentsToBackupCall = tesRest.getAccountsWithAlarmDepartmentsToBackup();

            RestUtil.INSTANCE.enqueue(accountsWithAlarmDepartmentsToBackupCall, new Callback<TESBackupAccountsResponse>() {
                @Override
                public void onResponse(Call<TESBackupAccountsResponse> call, Response<TESBackupAccountsResponse> response) {
                    // The status is not checked; for an unsuccessful Retrofit response body()
                    // returns null, and that null is what the repository receives.
                    authenticationRepository.updateBackupUserInformationFromTES(response.body());

                    // Runs after the backup update, so old uuids are cleared once the user
                    // information has been refreshed.
                    alarmSoundService.deleteOldUserUuids();
                }

                @Override
                public void onFailure(Call<TESBackupAccountsResponse> call, Throwable t) {
                    // On a transport failure neither the backup update nor deleteOldUserUuids runs
                    // in this cycle.
                    logger.error("Could not get backup user information from TES. Error:" + t.getMessage());
                }
            });
        } else {
            logger.error("TESRest is null");
            // Try this function anyway
            alarmSoundService.deleteOldUserUuids();
        }
    }
}
