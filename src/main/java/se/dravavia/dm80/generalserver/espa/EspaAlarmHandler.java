/*
 * Passes an eSPA alarm to the shared alarm handling code, which sets the alarm up and then finds
 * and calls a receiver.
 */
package se.dravavia.dm80.generalserver.espa;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.InvalidPropertiesFormatException;

import se.dravavia.dm80.callmanager.everything.CommonAlarmHandling;
import se.dravavia.dm80.callmanager.scaip.AlarmHandlingBehaviour;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;

public class EspaAlarmHandler {

	SttLogger logger;

	public EspaAlarmHandler(SttLogger logger) {		
		this.logger = logger;
	}

	/*	This method takes an alarm event message from EspaCommon
	 * and finds the appropriate receiver and forwards the alarm to it.
	 */
	public boolean handleAlarm(AlarmMessage alarmMessage, boolean useAlarmLog)
			throws SQLException, InvalidPropertiesFormatException, IOException, SttException {		
		// Stays false when setup fails, so the return value does not separate a failed setup from
		// an unhandled alarm.
		boolean alarmHandled = false;

		try {
			// A new DbApi is created for each alarm handled.
			DbApi dbApi = new DbApi();

			logger.debug("Got event from EspaCommon on date: " + DateFormat.getDateInstance().format(alarmMessage.getTimeOfAlarm()));			

			CommonAlarmHandling cah = new CommonAlarmHandling(logger, dbApi, null, false);

			// Receiver lookup and calling happen only after setup succeeds. The return value is
			// whatever cah.handleAlarm reports.
			if (cah.setup(alarmMessage, null, null, "", useAlarmLog, null)) {
				AlarmHandlingBehaviour behaviour = new AlarmHandlingBehaviour();
				behaviour.setAlarmHandlingBehaviour(AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_AND_CALL_RECEIVER);

				alarmHandled = cah.handleAlarm(behaviour);
				
				if (alarmHandled) {
					logger.debug("alarm handled!");
				} else {
					logger.debug("alarm not handled");
				}
				
			} else {
				logger.debug("CommonAlarmHandling.setup failed");
			}
		} catch (SQLException se) {
			throw se;
		}
		return alarmHandled;
	}


}
