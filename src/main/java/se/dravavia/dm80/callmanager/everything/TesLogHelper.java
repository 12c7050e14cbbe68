/*
 * Turns call-manager events into TES log actions: a registered alarm, a timed-out alarm and an
 * alarm paged to a device. Each method builds its request, wraps the action in an ActionWrapper
 * with the REST client and the database's TES-connection flag, and enqueues it. All methods are
 * static and take dbApi, whose connection provides the REST client.
 */
package se.dravavia.dm80.callmanager.everything;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import se.dravavia.dm80.common.ActionWrapper;
import se.dravavia.dm80.common.AlarmUtilDb;
import se.dravavia.dm80.common.GprsClientPushedData;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.rest.tes.REST;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.misc.VerificationMethod;
import se.dravavia.dm80.rest.tes.persistence.AlarmTimedOutAction;
import se.dravavia.dm80.rest.tes.persistence.RegisterAlarmAction;
import se.dravavia.dm80.rest.tes.persistence.RegisterAlarmPaged;
import se.dravavia.dm80.rest.tes.requests.AlarmMessageRequest;
import se.dravavia.dm80.rest.tes.requests.AlarmRequest;

public class TesLogHelper {

    /**
     * The alarm time is the local clock at the moment of the call, and the numeric protocol id is
     * turned into its name through ProtocolHelper.
     */
    static void enqueueRegisterAlarmAction(String alarmSerialNumber, String alarmCode, int alarmType, int protocol, DbApi dbApi) {
        TESRest tesRest = REST.getInstance(dbApi.con);
        AlarmMessageRequest alarmRequest = new AlarmMessageRequest(alarmSerialNumber, alarmCode, Calendar.getInstance().getTime(), alarmType, ProtocolHelper.getProtocolName(protocol));

        RegisterAlarmAction registerAlarmAction = new RegisterAlarmAction();
        registerAlarmAction.setData(alarmRequest);

        ActionWrapper actionWrapper = new ActionWrapper(registerAlarmAction, dbApi.hasTesConnection(), tesRest);
        actionWrapper.enqueue();
    }

    public static void sendBlockedAlarmForLogging(AlarmMessage alarmMessage, DbApi dbApi, SttLogger logger) {

        // Does nothing unless the boolean system parameter is set. The alarm type sent comes from
        // another system parameter and replaces the message's own type.
        if(dbApi.SystemParameter(SystemParameter.Bool.SendBlockedAlarmsToTesLog)) {
            logger.debug("Alarm is allocation-blocked. Send log to TES");
            int alarmType = dbApi.SystemParameter(SystemParameter.Int.AlarmTypeUsedForBlockedAlarmsInTesLog);
            enqueueRegisterAlarmAction(alarmMessage.getAlarmSerialNumber(), alarmMessage.getAlarmCode(), alarmType, alarmMessage.getProtocolID(), dbApi);
        }
    }

    static void sendAlarmTimedOutToTes(GenericMessage message, DbApi dbApi, SttLogger logger) {
        TESRest tesRest = REST.getInstance(dbApi.con);
        try {
            // Only the corrected current date is filled in; there is no phone number or personnel
            // id, and the verification method is None.
            AlarmRequest request = new AlarmRequest(
                    dbApi.getCorrectedCurrentDate(),
                    null,
                    VerificationMethod.None,
                    null,
                    null,
                    null
            );

            AlarmTimedOutAction alarmTimedOutAction = new AlarmTimedOutAction();
            alarmTimedOutAction.setData(request, message.getAlarmSerialNumber());

            final ActionWrapper actionWrapper = new ActionWrapper(alarmTimedOutAction, dbApi.hasTesConnection(), tesRest);
            logger.debug("Enqueueing timeout action");
            // The action is enqueued 3000 ms later on a new Timer thread. Cancelling in finally
            // ends that thread after its single run, even if enqueue throws. Errors thrown inside
            // the task are not reach the catch below.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        actionWrapper.enqueue();
                    } finally {
                        timer.cancel();
                    }
                }
            }, 3000);

        } catch (Exception e) {
            logger.error("Unable to send message: " + e.getMessage());
        }
    }

    static void registerAlarmPagedToTes(GenericMessage message, DbApi dbApi, String phoneNumber, SttLogger logger) {
        TESRest tesRest = REST.getInstance(dbApi.con);
        try {
            // When no pushed data matches this phone number and alarm, nothing is enqueued, but
            // the debug line below is still written.
            GprsClientPushedData pushedData = AlarmUtilDb.INSTANCE.getGprsClientPushedDataFromPhoneNumber(phoneNumber, message.getAlarmSerialNumber());

            if(pushedData != null) {
                // The stored personnel id must be a UUID string; otherwise fromString throws, and
                // the catch below logs it.
                UUID personnelId = UUID.fromString(pushedData.getPersonnelId());
                AlarmRequest request = new AlarmRequest(
                        dbApi.getCorrectedCurrentDate(),
                        phoneNumber,
                        VerificationMethod.None,
                        null,
                        personnelId,
                        null
                );

                RegisterAlarmPaged registerAlarmPaged = new RegisterAlarmPaged();
                registerAlarmPaged.setData(request, message.getAlarmSerialNumber());

                ActionWrapper actionWrapper = new ActionWrapper(registerAlarmPaged, dbApi.hasTesConnection(), tesRest);
                actionWrapper.enqueue();

            }

            logger.debug("Enqueueing device which the alarm has been pushed to "+phoneNumber);
        } catch (java.lang.Exception e) {
            logger.error("Unable to send notification about pushedToDevice", e);
        }
    }
}
