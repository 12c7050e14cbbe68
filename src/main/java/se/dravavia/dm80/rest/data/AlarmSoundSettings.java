/*
 * Bundles sound settings for priorities 1 to 4 with an alarm-signal flag.
 */
package se.dravavia.dm80.rest.data;

public class AlarmSoundSettings {
	public AlarmSoundV2 priority1;
	public AlarmSoundV2 priority2;
	public AlarmSoundV2 priority3;
	public AlarmSoundV2 priority4;
	public boolean alarmSignal;
}
