package se.dravavia.dm80.common.messages;

import java.io.Serializable;

/**
 * The person and place of an emergency or assistance alarm sent from a staff app. It travels with
 * the AlarmMessage, so it is Serializable like the message.
 */
public class BeaconAlarmData implements Serializable {

	private static final long serialVersionUID = 1L;

	public String locationName;
	public String name;
	public String userName;
	public String personnelId;
	public String phoneNumber;

	@Override
	public String toString() {
		return "BeaconAlarmData{locationName=" + locationName + ", name=" + name + ", userName=" + userName
				+ ", personnelId=" + personnelId + ", phoneNumber=" + phoneNumber + "}";
	}
}
