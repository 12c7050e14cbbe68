/*
 * Every three days the Sundial trigger runs this job, which fetches the AuthenticationRepository
 * stored under that name in the servlet context and has it clean its login records, keeping no
 * state between runs.
 */
package se.dravavia.dm80.rest.jobs;

import java.util.concurrent.TimeUnit;

import org.knowm.sundial.Job;
import org.knowm.sundial.SundialJobScheduler;
import org.knowm.sundial.annotations.SimpleTrigger;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.dravavia.dm80.rest.repositories.AuthenticationRepository;

/**
 * Runs every three days.
 */
@SimpleTrigger(repeatInterval = 3, timeUnit = TimeUnit.DAYS)
public class LoginCleaner extends Job {
    private final Logger logger = LoggerFactory.getLogger(LoginCleaner.class);
    @Override
    public void doRun() throws JobInterruptException {
        // The repository is looked up in the servlet context on each run.
        AuthenticationRepository authenticationRepository = (AuthenticationRepository) SundialJobScheduler.getServletContext().getAttribute("AuthenticationRepository");
        // Which records are removed is decided by the repository, and this job only decides when
        // the cleanup runs.
        authenticationRepository.cleanLoginRecords();
    }
}
