/*
 * Holds an alarm type number and a flag saying whether it was translated.
 */
package se.dravavia.dm80.common.database;

public class TranslatedAlarmType {

	public int alarmType;
	public boolean isTranslated;
	
	public TranslatedAlarmType(int alarmType, boolean isTranslated) {
		this.alarmType = alarmType;
		this.isTranslated = isTranslated;
	}
}
