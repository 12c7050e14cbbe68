/*
 * Runs once a day under the Sundial scheduler, fetches the alarm repository from the servlet
 * context and tells it to remove old accepted alarms.
 */
package se.dravavia.dm80.rest.jobs;

import java.util.concurrent.TimeUnit;

import org.knowm.sundial.Job;
import org.knowm.sundial.SundialJobScheduler;
import org.knowm.sundial.annotations.SimpleTrigger;
import org.knowm.sundial.exceptions.JobInterruptException;

import se.dravavia.dm80.rest.repositories.AlarmRepository;

@SimpleTrigger(repeatInterval = 1, timeUnit = TimeUnit.DAYS)
public class AcceptedAlarmCleaner extends Job {

    @Override
    public void doRun() throws JobInterruptException {
        // The servlet context must already hold this attribute when the job fires, or the null
        // result makes the call below throw a NullPointerException.
        AlarmRepository alarmRepository =
                (AlarmRepository)SundialJobScheduler.getServletContext().getAttribute("AlarmRepository");

        alarmRepository.removeOldAcceptedAlarm();
    }
}
