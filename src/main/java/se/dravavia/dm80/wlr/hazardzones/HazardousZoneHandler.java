/*
 * Schedules hazard-zone alarms per alarm code and cancels them when the reported position changes.
 * handleHazardZone is the entry point. It checks a concurrent map of ongoing work keyed by alarm
 * code and skips a zone whose position matches the queued one. Otherwise it cancels the old work
 * and schedules new jobs on a shared pool. When a job's delay ends, it decodes a fresh alarm
 * message and submits a WlrAlarmHandler built from it to the same pool. removeAndCancelIfNeeded is
 * public so callers can drop an alarm code's work directly.
 */
package se.dravavia.dm80.wlr.hazardzones;

import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.decoders.WlrDecoder;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.wlr.WlrAlarmHandler;

public class HazardousZoneHandler {
    private static final SttLogger logger = SttLogger.getLogger(HazardousZoneHandler.class.getName());
    /**
     * Passed as the alarm type to the decoder for the immediate job.
     */
    private static final int ALARM_TYPE_ON_DIRECT_ALARM_NOTIFICATION = 201;
    private static final int ALARM_TYPE_ON_DELAYED_ALARM = 200;
    /**
     * Holds at most one entry per alarm code, the last one put. An entry stays after its job has
     * run and is only removed by removeAndCancelIfNeeded.
     */
    private final Map<String, HazardousZoneHandler.OngoingWork> hazardousZones = new ConcurrentHashMap<>();
    /**
     * Ten threads run both the timed jobs and the alarm handlers those jobs submit.
     */
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(10);

    public void handleHazardZone(HazardousZone zone, int protocol) {
        HazardousZoneHandler.OngoingWork ongoingWork = hazardousZones.get(zone.getAlarmCode());
        if (ongoingWork != null) {
            // Same code and same position keeps the existing timer, so repeated reports do not
            // restart the delay. Because entries stay after running, this also skips a zone whose
            // alarm was already sent.
            if (ongoingWork.hazardousZone.getPosition() == zone.getPosition()) {
                // Zone already queued
                logger.debug(zone.toString() + " is already queued");
                return;
            } else {
                // Position changed, so the pending job for the old position is cancelled before
                // new ones are scheduled.
                removeAndCancelIfNeeded(zone.getAlarmCode());
            }
        }

       submitHazardZoneWorker(zone, protocol);
    }

    private void submitHazardZoneWorker(HazardousZone zone, int protocol) {
        // The immediate alarm is scheduled with a delay of zero. If the delayed branch below also
        // applies, its map entry replaces this one.
        if (zone.notifyOnDetection()) {
            createScheduleJob(zone, ALARM_TYPE_ON_DIRECT_ALARM_NOTIFICATION, protocol)
                    .ifPresent(runnable -> {
                        scheduledJob(zone, 0, runnable);
                        logger.debug("An alarm will be sent immediately");
                    });
        }

        // Zero or negative minutes schedules no delayed alarm. For example, 5 minutes schedules
        // the job to fire 5 minutes from now.
        if (zone.getMinutesBeforeNotification() > 0) {
            createScheduleJob(zone, ALARM_TYPE_ON_DELAYED_ALARM, protocol)
                    .ifPresent(runnable -> {
                        scheduledJob(zone, zone.getMinutesBeforeNotification(), runnable);
                        logger.debug("An alarm has been scheduled for: " + zone.toString());
            });
        }
    }

    private Optional<Runnable> createScheduleJob(HazardousZone zone, int alarmType, int protocol) {
        // Always present. Decoding is deferred into the runnable, so the message is built when the
        // timer fires rather than at scheduling time.
        return Optional.of(() -> getZoneRunnable(zone, alarmType, protocol).ifPresent(pool::submit));
    }

    /**
     * The delay is in minutes. The future is stored so that a later position change can cancel it.
     */
    private void scheduledJob(HazardousZone zone, int delay, Runnable runnable) {
        final ScheduledFuture<?> future =
                pool.schedule(runnable, delay, TimeUnit.MINUTES);

        hazardousZones.put(zone.getAlarmCode(),
                           new HazardousZoneHandler.OngoingWork(zone, future));
    }

    public void removeAndCancelIfNeeded(String alarmCode) {
        final HazardousZoneHandler.OngoingWork ongoingWork = hazardousZones.remove(alarmCode);
        if (ongoingWork != null) {
            // A job that has not started is stopped. A job already running is not interrupted.
            ongoingWork.scheduledWork.cancel(false);
            logger.debug("Removing/cancelling work from queue: " + ongoingWork.hazardousZone.toString());
        }
    }

    private Optional<Runnable> getZoneRunnable(HazardousZone zone, int alarmType, int protocol) {
        // When the delay is done fetch a fresh alarm message and send it
        final Optional<AlarmMessage> customizedAlarmMessage
                = getCustomizedAlarmMessage(zone, alarmType, protocol);

        // When decoding failed the result is empty, and the caller submits nothing.
        return customizedAlarmMessage.map(alarmMessage
                                                  -> new WlrAlarmHandler(alarmMessage, logger));
    }

    private Optional<AlarmMessage> getCustomizedAlarmMessage(HazardousZone zone, int alarmType,
                                                             int protocol) {
        try {
            // A null result from the decoder becomes an empty Optional.
            return Optional.ofNullable(WlrDecoder.decodeAlarmMessage(logger,
                                                                     zone.getAlarmCode(),
                                                                     9,
                                                                     alarmType,
                                                                     zone.getPosition(),
                                                                     protocol));
        } catch (SttException | SQLException exception) {
            // Decoder and database errors are logged and swallowed, so the job ends without
            // sending an alarm.
            logger.error("Hazard zone alarm not sent for " + zone.toString() + ": "
                         + exception.getMessage());
        }

        return Optional.empty();
    }

    /**
     * Pairs a zone with its scheduled future, so the handler can compare positions and cancel the
     * future.
     */
    private static class OngoingWork {

        final HazardousZone hazardousZone;
        final ScheduledFuture<?> scheduledWork;

        private OngoingWork(HazardousZone hazardousZone, ScheduledFuture<?> scheduledWork) {
            this.hazardousZone = hazardousZone;
            this.scheduledWork = scheduledWork;
        }

    }
}
