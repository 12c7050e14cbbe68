/*
 * Keeps the repeat intervals of several scheduled jobs in line with system parameters that can
 * change at runtime. Every 59 seconds doRun reads two minute values through the
 * AuthenticationRepository held in the servlet context and converts them to milliseconds. For each
 * target job it compares that value with the interval of the job's existing simple triggers. Only
 * when they differ are the job's triggers removed and one new trigger added, so unchanged settings
 * cause no rescheduling.
 */
package se.dravavia.dm80.rest.jobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.knowm.sundial.Job;
import org.knowm.sundial.SundialJobScheduler;
import org.knowm.sundial.annotations.SimpleTrigger;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.rest.repositories.AuthenticationRepository;

@SimpleTrigger(repeatInterval = 59, timeUnit = TimeUnit.SECONDS)
public class AUpdateSchedulerIntervals extends Job {
    private final Logger logger = LoggerFactory.getLogger(AUpdateSchedulerIntervals.class);
    /**
     * Jobs that share the PhoneNoAndAlarmCodeUpdateInterval setting; each entry must match the
     * simple class name the job is registered under.
     */
    private static final List<String> jobNames = new ArrayList<>(Arrays.asList(
            PatientsWithAlarmCodeFromTes.class.getSimpleName(),
            UpdateDepartmentInformationFromTes.class.getSimpleName(),
            UserInformationToBackupFromTes.class.getSimpleName(),
            GetTesAlarmSequences.class.getSimpleName(),
            GetTesDaySchedules.class.getSimpleName()
    ));

    @Override
    public void doRun() throws JobInterruptException {
        AuthenticationRepository authenticationRepository = (AuthenticationRepository) SundialJobScheduler.getServletContext().getAttribute("AuthenticationRepository");
        // Minutes to milliseconds: a parameter of 5 gives 60000 * 5 = 300000 ms.
        long tesBackupIntervalMillis = 60000 * Integer.valueOf(
                authenticationRepository.getSystemParameter(SystemParameter.Int.PhoneNoAndAlarmCodeUpdateInterval)
        );
        // Jobs the scheduler does not know are skipped, because the trigger lookups below index
        // the job-to-triggers map by job name.
        jobNames.stream()
                .filter(jobName -> SundialJobScheduler.getAllJobNames().contains(jobName))
                .forEach(jobName -> updateIntervalForTriggers(jobName, tesBackupIntervalMillis));

        long pollForPeripheralsIntervalMillis = 60000 * Integer.valueOf(
                authenticationRepository.getSystemParameter(SystemParameter.Int.PeripheralPollIntervalMinute)
        );
        // Unlike the list above, this job gets no membership check, so it must already be
        // registered.
        updateIntervalForTriggers(PollForPeripheralsThatAreNotAlive.class.getSimpleName(), pollForPeripheralsIntervalMillis);

    }

    private void updateIntervalForTriggers(String jobName, long intervalMillis) {
        // Removing before adding leaves the job with exactly one trigger at the new interval, not
        // two running side by side.
        if (hasIntervalChanged(jobName, intervalMillis)) {
            removeTriggersForJob(jobName);
            addTriggerForJob(jobName, intervalMillis);
        }
    }

    private void addTriggerForJob(String simpleName, long intervalMillis) {
        // A repeat count of -1 repeats without end; the trigger is named after the job plus
        // "-Trigger".
        SundialJobScheduler.addSimpleTrigger(simpleName + "-Trigger", simpleName, -1, intervalMillis);
    }

    private void removeTriggersForJob(String simpleName) {
        SundialJobScheduler.getAllJobsAndTriggers().get(simpleName).stream()
                .forEach(trigger -> {SundialJobScheduler.removeTrigger(trigger.getName());});
    }

    private boolean hasIntervalChanged(String simpleName, long newInterval) {
        // True as soon as any simple trigger of the job has another interval; a job with no simple
        // triggers yields false and is left untouched.
        boolean result = SundialJobScheduler.getAllJobsAndTriggers().get(simpleName).stream()
                .filter(trigger -> trigger instanceof org.quartz.triggers.SimpleTrigger)
                .map(trigger -> (org.quartz.triggers.SimpleTrigger)trigger)
                .anyMatch(simpleTrigger -> simpleTrigger.getRepeatInterval() != newInterval);
        if (result) {
            logger.debug("hasIntervalChanged(" + simpleName + "): " + result);
        }
        return result;
    }

}
