/*
 * Holds an alarm decoded from an incoming protocol message. The constructor marks it as a
 * non-voice message, and setAlarmInfo fills in the alarm time, type and code and flags the message
 * as OK. Equality is inherited from GenericMessage and ignores these fields.
 */
package se.dravavia.dm80.common.messages;

import java.io.Serializable;
import java.util.Date;

public class AlarmMessage extends GenericMessage implements Serializable{
	private static final long serialVersionUID = -6221618430320159750L;
	private       Date           timeOfAlarm;


	private BeaconAlarmData beaconAlarmData;

	/**
	 * @return the beaconAlarmData
	 */
	public BeaconAlarmData getBeaconAlarmData() {
		return beaconAlarmData;
	}

	/**
	 * @param beaconAlarmData the beaconAlarmData to set
	 */
	public void setBeaconAlarmData(BeaconAlarmData beaconAlarmData) {
		this.beaconAlarmData = beaconAlarmData;
	}

	public AlarmMessage(final int protocolID, final int lineNumber, final char[] comparisonData) {
		super(protocolID, lineNumber, comparisonData);
		this.setVoiceMode(false);               // Alarms are per definition NOT voice modes
	}


	public Date getTimeOfAlarm() {
		return this.timeOfAlarm;
	}

	public void setAlarmInfo(final Date timeOfAlarm,
			final int generalAlarmType,
			final String alarmTypeInProtocol,
			final String alarmCode) {
		this.timeOfAlarm = timeOfAlarm;
		this.generalAlarmType = generalAlarmType;
		this.alarmTypeInProtocol = alarmTypeInProtocol;
		this.alarmCode = alarmCode;
		// Until this runs, isMessageOk returns false, so callers see the alarm as incomplete.
		messageOk = true;
	}


}
