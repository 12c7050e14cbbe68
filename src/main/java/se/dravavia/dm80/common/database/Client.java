package se.dravavia.dm80.common.database;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;

/**
 * One client of the watchdog table (ClientWatchdog): a worker, ADAM, ESPA, IP or WLR connection
 * that reports regularly. A client that stopped reporting raises a "client connection lost"
 * alarm, whose alarm code is made from the client's IP address.
 */
public class Client {

	/** The connection lost alarm is an STT protocol alarm of this type (table AlarmType2Protocol). */
	public static final int CONNECTION_LOST_PROTOCOL_ID = 1;
	public static final int CONNECTION_LOST_ALARM_TYPE_IN_PROTOCOL = 101;

	private static final SttLogger logger = SttLogger.getLogger(Client.class);

	private final String clientName;
	private final Timestamp lastReport;
	private final String ipAddress;
	private final String lastFailure;
	private final boolean alive;

	public Client(String clientName, Timestamp lastReport, String ipAddress, String lastFailure, boolean alive) {
		this.clientName = clientName;
		this.lastReport = lastReport;
		this.ipAddress = ipAddress;
		this.lastFailure = lastFailure;
		this.alive = alive;
	}

	public String getClinetName() {
		return clientName;
	}

	/** True when the client reported within the threshold it was read with. */
	public boolean isAlive() {
		return alive;
	}

	/** The last failure the client reported, or null. */
	public String getLastFailure() {
		return lastFailure;
	}

	/**
	 * The alarm code of a unit at an IPv4 address: the four parts as three digits each, e.g.
	 * "192.168.1.23" gives "192168001023". Anything that is not an IPv4 address gives null.
	 */
	public static String getAlarmCodeFromIp(String ip) {
		if (ip == null) {
			return null;
		}
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) {
			return null;
		}
		StringBuilder code = new StringBuilder();
		for (String part : parts) {
			int value;
			try {
				value = Integer.parseInt(part);
			} catch (NumberFormatException e) {
				return null;
			}
			if (value < 0 || value > 255) {
				return null;
			}
			code.append(String.format("%03d", value));
		}
		return code.toString();
	}

	/**
	 * The connection lost alarm of this client, built like the DMI alarms: new alarm number,
	 * corrected time, type texts and priority from the general alarm type. Returns null when the
	 * client has no IP address to make an alarm code from (e.g. the Worker).
	 *
	 * @throws SttException when no general alarm type is configured for the connection lost type
	 */
	public AlarmMessage getAlarmMessage(DbApi dbApi, int languageId) throws SQLException, SttException {
		String alarmCode = getAlarmCodeFromIp(ipAddress);
		if (alarmCode == null) {
			logger.debug("No alarm for client " + clientName + ", it has no IP address");
			return null;
		}
		logger.debug("Client " + clientName + " at " + ipAddress + " last reported " + lastReport);

		Date timeOfAlarm = dbApi.getCorrectedCurrentDate();
		String alarmSerialNumber = dbApi.getNewAlarmNr();
		int generalAlarmTypeId = dbApi.getGeneralAlarmTypeID(CONNECTION_LOST_PROTOCOL_ID, CONNECTION_LOST_ALARM_TYPE_IN_PROTOCOL);

		AlarmMessage message = new AlarmMessage(CONNECTION_LOST_PROTOCOL_ID, 0, new char[1]);
		int alarmPrio = 2;
		Map<String, String> details = dbApi.getAlarmtypeDetails(generalAlarmTypeId);
		if (details != null) {
			try {
				alarmPrio = Integer.parseInt(details.get("AlarmPriority"));
			} catch (NumberFormatException nfe) {
			}
			message.setDisplaytext(details.get("DisplayText"));
			message.setPagerText(details.get("PagerText"));
			message.setSoundfilename(details.get("SoundFile"));
		}
		message.setAlarmPrio(alarmPrio);
		message.setAlarmInfo(timeOfAlarm, generalAlarmTypeId, Integer.toString(CONNECTION_LOST_ALARM_TYPE_IN_PROTOCOL), alarmCode);
		message.setAlarmSerialNumber(alarmSerialNumber);

		AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(CONNECTION_LOST_PROTOCOL_ID, generalAlarmTypeId, languageId);
		message.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());
		message.setVoiceMode(alarmTypeInfo.getVoiceMode());
		return message;
	}
}
