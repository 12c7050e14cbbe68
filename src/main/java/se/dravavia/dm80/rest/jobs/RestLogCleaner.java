/*
 * Once a day, takes the AlarmRepository registered in the servlet context and calls cleanRestLog,
 * which decides what is removed.
 */
package se.dravavia.dm80.rest.jobs;

import java.util.concurrent.TimeUnit;

import org.knowm.sundial.Job;
import org.knowm.sundial.SundialJobScheduler;
import org.knowm.sundial.annotations.SimpleTrigger;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.dravavia.dm80.rest.repositories.AlarmRepository;

@SimpleTrigger(repeatInterval = 1, timeUnit = TimeUnit.DAYS)
public class RestLogCleaner extends Job {
    private final Logger logger = LoggerFactory.getLogger(RestLogCleaner.class);

    @Override
    public void doRun() throws JobInterruptException {
        // If the attribute is missing the cast gives null and the call below throws a
        // NullPointerException.
        AlarmRepository alarmRepository = (AlarmRepository) SundialJobScheduler.getServletContext().getAttribute("AlarmRepository");
        
        alarmRepository.cleanRestLog();
    }
}
