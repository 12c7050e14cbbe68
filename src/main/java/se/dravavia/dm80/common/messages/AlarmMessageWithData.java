/*
 * Holds one received alarm: the base constructor takes the protocol, line and raw characters, and
 * setAlarmInfo later fills this class's fields plus the inherited type and code fields. Each
 * getter returns a stored field unchanged, so before setAlarmInfo object fields read null and
 * relativeTime reads 0.
 */
package se.dravavia.dm80.common.messages;

import java.io.Serializable;
import java.util.Date;

/**
 * Alarm message with the extra fields of a data-carrying alarm; like AlarmMessage it stays invalid
 * until setAlarmInfo runs.
 */
public class AlarmMessageWithData extends GenericMessage implements Serializable{
	private static final long serialVersionUID = 1795311442049229002L;

	private String        actionNumber;
	private String        adjustedTime;
	/**
	 * The Date fields keep the caller's objects as passed to setAlarmInfo, and the getters hand
	 * back those same objects, so changing one changes this message.
	 */
	private Date          actualTimeOfAlarm;
	private Date          ipacsAnswerTime;
	private Date          ipacsDisconnectTime;
	private long          relativeTime;
	private String        personalId;
	private String        field1;
	private String        field2;
	private String        field3;
	private String        field4;
	/**
	 * Held as char arrays; the getters below turn them into Strings on each call.
	 */
	private char[]        charFirstDataBlock;
	private char[]        charSecondDataBlock;
	private String        alarmSerialNumber;

	/**
	 * Any MessageException from the base constructor propagates, so the caller gets no instance.
	 */
	public AlarmMessageWithData(final int protocol, final int lineNumber, final char[] rawData) throws MessageException{
		super(protocol, lineNumber, rawData);
	}

	public String getActionNumber() {
		return this.actionNumber;
	}

	public Date getActualTimeOfAlarm() {
		return this.actualTimeOfAlarm;
	}

	public Date getIpacsAnswerTime() {
		return ipacsAnswerTime;
	}

	public Date getIpacsDisconnectTime() {
		return ipacsDisconnectTime;
	}

	public String getAdjustedTime() {
		return this.adjustedTime;
	}

	/**
	 * Reads this class's own serial number field, so only the alarmNumber given to setAlarmInfo is
	 * returned; setAlarmSerialNumber on the base class does not change it.
	 */
	@Override
	public String getAlarmSerialNumber() {
		return this.alarmSerialNumber;
	}

	public String getField1() {
		return this.field1;
	}

	public String getField2() {
		return this.field2;
	}

	public String getField3() {
		return this.field3;
	}

	public String getField4() {
		return this.field4;
	}

	public String getFirstDataBlock(){
		// Null stays null instead of becoming the text "null"; otherwise each call builds a new
		// String from the array's characters.
		return charFirstDataBlock == null ? null : String.valueOf(charFirstDataBlock);
	}

	/**
	 * Returns the value stored as personalId, despite the different getter name.
	 */
	public String getPersonalCode() {
		return this.personalId;
	}

	public long getRelativeTime() {
		return this.relativeTime;
	}


	public String getSecondDataBlock(){
		return charSecondDataBlock == null ? null : String.valueOf(charSecondDataBlock);
	}

	/**
	 * Overwrites every alarm field at once, nulls included, and then marks the message valid.
	 */
	public void setAlarmInfo(final Date actualTimeOfAlarm,
			final int generalAlarmType,
			final String alarmTypeInProtocol,
			final String alarmCode,
			final String alarmNumber,
			final String personalId,
			final String adjustedTime,
			final String actionNumber,
			final long relativeTime,
			final String field1,
			final String field2,
			final String field3,
			final String field4,
			final Date ipacsAnswerTime,
			final Date ipacsDisconnectTime) {

		this.actualTimeOfAlarm = actualTimeOfAlarm;
		// These three fields are inherited from GenericMessage and are set directly here, not
		// through setters.
		this.alarmTypeInProtocol = alarmTypeInProtocol;
		this.alarmCode = alarmCode;
		this.generalAlarmType = generalAlarmType;
		// The alarmNumber argument is kept under this class's serial-number field.
		this.alarmSerialNumber = alarmNumber;
		this.personalId = personalId;
		this.actionNumber = actionNumber;
		this.adjustedTime = adjustedTime;
		this.relativeTime = relativeTime;
		this.field1 = field1;
		this.field2 = field2;
		this.field3 = field3;
		this.field4 = field4;
		this.ipacsAnswerTime = ipacsAnswerTime;
		this.ipacsDisconnectTime = ipacsDisconnectTime;

		messageOk = true;
	}
}
