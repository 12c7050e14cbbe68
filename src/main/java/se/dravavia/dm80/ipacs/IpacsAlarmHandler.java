/*
 * Runs one alarm through the shared CommonAlarmHandling with a fresh AlarmHandlingBehaviour and
 * records the outcome in one of two ways. handleAlarm is called directly: it holds a DbApi
 * connection open for the duration of the call and sets the STATE enum. run is for use on a
 * thread: it calls doWork and leaves a numeric code in returnstate, which getState reports. That
 * code is 0 before run finishes, 1 when the alarm is handled, and 2 when it is not handled or an
 * exception occurs. Only the two-argument constructor sets the handler that both paths call.
 */
package se.dravavia.dm80.ipacs;

import java.io.IOException;
import java.sql.SQLException;

import se.dravavia.dm80.callmanager.everything.CommonAlarmHandling;
import se.dravavia.dm80.callmanager.scaip.AlarmHandlingBehaviour;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

public class IpacsAlarmHandler implements Runnable{

	/**
	 * The _logger argument is not stored. Messages go to the class's own logger field, which field
	 * initialisation sets before this body runs.
	 */
	public IpacsAlarmHandler(SttLogger _logger, CommonAlarmHandling cah) {
		commonAlarmHandler = cah;
		logger.debug("Start IpacsAlarmhandler");
	}

	/**
	 * Sets state to INIT. The other constructor leaves state null until handleAlarm assigns it.
	 */
	public IpacsAlarmHandler() {
		state = STATE.INIT;
	}

	String dbUrl = "jdbc:mariadb://localhost:3306/stt";
	String dbUser = "sttdbuser";
	String dbPasswd = "<DB_PASSWORD>";
	DbApi dbApi = null;
	boolean alarmHandled = false;
	Integer returnstate = 0;
	
	private CommonAlarmHandling commonAlarmHandler;

	private final SttLogger logger = SttLogger.getLogger(this.getClass());

	STATE state;

	public enum STATE {
		INIT, ALARM_HANDLE, ALARM_NOT_HANDLE
	};

	/*
	 * Called when an alarm is coming from an Ipacs device.
	 */
	public boolean handleAlarm() throws SQLException, IOException, SttException {
		// These locals shadow the fields of the same name, so handleAlarm never changes the fields
		// dbApi or alarmHandled. It only sets state.
		DbApi dbApi = null;
		boolean alarmHandled = false;
		try {
			// The connection is opened before the alarm is handled and is shut down in the finally
			// block, so it is closed whether handling returns or throws.
			dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
			logger.debug("Got event from Ipacs on date: ");

			AlarmHandlingBehaviour behaviour = new AlarmHandlingBehaviour();
			alarmHandled = commonAlarmHandler.handleAlarm(behaviour);
			if (alarmHandled) {
				state = STATE.ALARM_HANDLE;
				logger.debug("alarm handled!");
			} else {
				state = STATE.ALARM_NOT_HANDLE;
				logger.debug("alarm not handled");
			}
		} catch (SQLException se1) {
			throw se1;
		} finally {
			if (dbApi != null) {
				dbApi.shutdown();
			}
		}
		return alarmHandled;
	}

	@Override
	public void run() {
		try {
			doWork();
		} catch (Exception e) {
			// An exception from doWork is reported with the same code as an unhandled alarm.
			returnstate = 2;
			logger.error(e);
		}
	}

	/**
	 * Returns the numeric run result held in returnstate, not the STATE enum.
	 */
	public Integer getState() {
		return returnstate;
	}

	private void doWork() throws Exception {
		logger.debug("Start doWork in IpacsAlarmHandler ()");

		AlarmHandlingBehaviour behaviour = new AlarmHandlingBehaviour();
		alarmHandled = commonAlarmHandler.handleAlarm(behaviour);
		if (alarmHandled) {
			returnstate = 1;
			logger.debug("alarm handled!");
		} else {
			returnstate = 2;
			logger.debug("alarm not handled");
		}
	}
}
