/*
 * Holds an alarm type's name and its voice mode flag; the fields are package-private, and
 * voiceMode is a Boolean that may be null.
 */
package se.dravavia.dm80.common;

public class AlarmTypeInfo {
	String alarmTypeName;
	Boolean voiceMode;
	
	public AlarmTypeInfo(String alarmTypeName, Boolean voiceMode) {
		super();
		this.alarmTypeName = alarmTypeName;
		this.voiceMode = voiceMode;
	}
	
	public String getAlarmTypeName()
	{
		return alarmTypeName;
	}
	
	public Boolean getVoiceMode()
	{
		return voiceMode;
	}
}
