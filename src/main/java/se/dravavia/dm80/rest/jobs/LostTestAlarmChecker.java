/*
 * Takes the timeout in minutes from a system parameter and asks AlarmRepository for the lost test
 * alarms past it. Each returned request is wrapped in a RegisterAlarmAction and handed to
 * ActionWrapper together with the current TES connection state and the TESRest instance. The sends
 * are spaced out by a fixed pause that blocks the job thread.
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

import se.dravavia.dm80.common.ActionWrapper;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.rest.repositories.AlarmRepository;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.persistence.RegisterAlarmAction;
import se.dravavia.dm80.rest.tes.requests.AlarmMessageRequest;

/**
 * This job ticks every 10 minutes. Lost test alarms older than the configured timeout are
 * removed from the lost test alarm records and resent.
 */
@SimpleTrigger(repeatInterval = 10, timeUnit = TimeUnit.MINUTES)
public class LostTestAlarmChecker extends Job {
    /**
     * Pause after each resend; with four lost alarms one run blocks for at least 4 * 2000 = 8000
     * ms.
     */
    private static final long SENDING_DELAY_MILLIS = 2000;

    private final Logger logger = LoggerFactory.getLogger(LostTestAlarmChecker.class);


    @Override
    public void doRun() throws JobInterruptException {
        logger.debug("Checking if there are persisted messages that need to be resent");
        checkLostAlarms();
    }

    private void checkLostAlarms() {
        TESRest tesRest = (TESRest) SundialJobScheduler.getServletContext().getAttribute("TESRest");
        AlarmRepository alarmRepository = (AlarmRepository) SundialJobScheduler.getServletContext().getAttribute("AlarmRepository");
        // Read on every run, so a changed timeout takes effect at the next tick.
        int minutes = alarmRepository.getSystemParameter(SystemParameter.Int.TimeoutLostTestAlarmInMinutes);
        List<AlarmMessageRequest> alarmMessageRequestList = alarmRepository.getLostTestAlarm(minutes);
        for (AlarmMessageRequest alarmMessageRequest : alarmMessageRequestList) {
            RegisterAlarmAction registerAlarmAction = new RegisterAlarmAction();
            registerAlarmAction.setData(alarmMessageRequest);
            // The lost record is deleted before the resend is queued, so later runs do not return
            // the same alarm again.
            alarmRepository.deleteFromLostTestAlarm(alarmMessageRequest.getAlarmCode());
            // hasTesConnection is asked once per alarm, so a connection change during the loop
            // affects the remaining sends.
            ActionWrapper actionWrapper = new ActionWrapper(registerAlarmAction, alarmRepository.hasTesConnection(), tesRest);
            actionWrapper.enqueue();
            sleep(SENDING_DELAY_MILLIS);
        }
    }

    private void sleep(long milliSeconds) {
        try {
            Thread.sleep(milliSeconds);
        } catch (InterruptedException e) {
            logger.debug("Interrupted in sending delay");
        }
    }
}
