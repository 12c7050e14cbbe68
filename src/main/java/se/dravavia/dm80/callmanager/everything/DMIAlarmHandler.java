/*
 * Handles one alarm message with its own database connection, opened at the start of the call and
 * shut down in finally. It sets up CommonAlarmHandling for the message and, only if setup
 * succeeds, runs it in find-receiver-and-call-receiver mode. It returns that run's result.
 */
package se.dravavia.dm80.callmanager.everything;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;

import se.dravavia.dm80.callmanager.scaip.AlarmHandlingBehaviour;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;

public class DMIAlarmHandler {

	SttLogger logger;
	
	public DMIAlarmHandler(SttLogger pLogger) {
		logger = pLogger;
	}
	
	/*
	 * JDBC URL for the mariadb server
	 */
	String dbUrl = "jdbc:mariadb://localhost:3306/stt";

	/**
	 * Username for accessing database
	 */
	String dbUser = "sttdbuser";

	/**
	 * Password for accessing database
	 */
	String dbPasswd = "CHANGE_ME";

	
	/**
	 * Returns false both when setup fails and when handling reports the alarm not handled. A
	 * SQLException is rethrown after the connection is shut down.
	 */
	public boolean handleAlarm(AlarmMessage alarmMessage, boolean useAlarmLog) throws SQLException, IOException, SttException {
		
		DbApi dbApi = null;
		boolean alarmHandled = false;
		
		try {
			dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
			logger.debug("Got event from DMI32Client on date: " + (DateFormat.getDateInstance().format(alarmMessage.getTimeOfAlarm())));
			CommonAlarmHandling cah = new CommonAlarmHandling(logger, dbApi, null, false);
			if (cah.setup(alarmMessage, null, null, "", useAlarmLog, null)) {
				AlarmHandlingBehaviour behaviour = new AlarmHandlingBehaviour();
				behaviour.setAlarmHandlingBehaviour(AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_AND_CALL_RECEIVER);
				alarmHandled = cah.handleAlarm(behaviour);
				if (alarmHandled)
					logger.debug("alarm handled!"); 
				else
					logger.debug("alarm not handled");
			} else {
				logger.debug("CommonAlarmHandling.setup failed");
			}
		}
		catch (SQLException se1) {
			throw se1;
		}
		finally {
			// Runs on every exit path, including exceptions. The null check covers a failure
			// inside the DbApi constructor.
			if (dbApi != null ) dbApi.shutdown();
			dbApi = null;
		}
		return alarmHandled;
	}
}
