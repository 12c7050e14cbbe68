/*
 * Once a minute, takes the AlarmRepository from the servlet context and asks it to remove old
 * accepted alarms; the repository decides which alarms count as old.
 */
package se.dravavia.dm80.rest.jobs;

import java.util.concurrent.TimeUnit;

import org.knowm.sundial.Job;
import org.knowm.sundial.SundialJobScheduler;
import org.knowm.sundial.annotations.SimpleTrigger;
import org.knowm.sundial.exceptions.JobInterruptException;

import se.dravavia.dm80.rest.repositories.AlarmRepository;

@SimpleTrigger(repeatInterval = 1, timeUnit = TimeUnit.MINUTES)
public class AcceptedAlarmCleaner extends Job {

    @Override
    public void doRun() throws JobInterruptException {
        AlarmRepository alarmRepository = (AlarmRepository) SundialJobScheduler.getServletContext().getAttribute("AlarmRepository");
        alarmRepository.removeOldAcceptedAlarm();
    }
}
