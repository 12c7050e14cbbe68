/*
 * Handles one alarm message on its own thread. run opens a DbApi connection and sets up common
 * alarm handling for the message. If setup succeeds, the handling finds a receiver and calls them,
 * and the result is logged as handled or not handled.
 */
package se.dravavia.dm80.callmanager.everything;

import java.io.IOException;
import java.sql.SQLException;

import se.dravavia.dm80.callmanager.scaip.AlarmHandlingBehaviour;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;

public class RestAlarmHandler implements Runnable {
    private final SttLogger logger = SttLogger.getLogger(RestAlarmHandler.class);
    private final AlarmMessage alarmMessage;

    public RestAlarmHandler(AlarmMessage alarmMessage) {
        this.alarmMessage = alarmMessage;
    }

    private void handleAlarm(AlarmMessage alarmMessage) {

        DbApi dbApi = null;
        try {
            dbApi = new DbApi();

            CommonAlarmHandling commonAlarmHandling = new CommonAlarmHandling(logger, dbApi, null, false);

            // Setup must succeed before handleAlarm is called; when it returns false, the alarm is
            // dropped without further logging.
            if (commonAlarmHandling.setup(alarmMessage,true)) {

                AlarmHandlingBehaviour alarmHandlingBehaviour = new AlarmHandlingBehaviour();

                alarmHandlingBehaviour.setAlarmHandlingBehaviour(AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_AND_CALL_RECEIVER);

                boolean successfullyHandled = commonAlarmHandling.handleAlarm(alarmHandlingBehaviour);
                logger.debug("Alarm " + alarmMessage.getAlarmCode() + " with serialnr: " + alarmMessage.getAlarmSerialNumber() + (successfullyHandled ? " handled" : " not handled"));
            }
        } catch (SQLException | IOException | SttException e) {
            logger.error(e.getMessage());
        } finally {
            // The connection is shut down even when setup or handling fails. The null check covers
            // a failure inside the DbApi constructor.
            if (dbApi != null)
                dbApi.shutdown();
        }
    }

    @Override
    public void run() {
        handleAlarm(alarmMessage);
    }
}
