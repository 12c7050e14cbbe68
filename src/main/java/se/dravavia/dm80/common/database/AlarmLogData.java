package se.dravavia.dm80.common.database;

import java.util.Arrays;

/**
 * One row of the alarm log as the phone app's alarm log list shows it. The two id lists are the
 * comma separated ActionIDs_OnlineForSearch and ActionIDs_revoked columns.
 */
public class AlarmLogData {

	private final int alarmType;
	private final String alarmSerialNumber;
	private final String alarmCode;
	private final String alarmCareTaker;
	private final String alarmRecivedTime;
	private final String alarmRespondedTime;
	private final String alarmReceiverName;
	private final String actionIdsOnlineForSearch;
	private final String actionIdsRevoked;

	public AlarmLogData(int alarmType, String alarmSerialNumber, String alarmCode, String alarmCareTaker,
			String alarmRecivedTime, String alarmRespondedTime, String alarmReceiverName,
			String actionIdsOnlineForSearch, String actionIdsRevoked) {
		this.alarmType = alarmType;
		this.alarmSerialNumber = alarmSerialNumber;
		this.alarmCode = alarmCode;
		this.alarmCareTaker = alarmCareTaker == null ? "" : alarmCareTaker;
		this.alarmRecivedTime = alarmRecivedTime;
		this.alarmRespondedTime = alarmRespondedTime == null ? "" : alarmRespondedTime;
		this.alarmReceiverName = alarmReceiverName == null ? "" : alarmReceiverName;
		this.actionIdsOnlineForSearch = actionIdsOnlineForSearch == null ? "" : actionIdsOnlineForSearch;
		this.actionIdsRevoked = actionIdsRevoked == null ? "" : actionIdsRevoked;
	}

	public int getAlarmType() {
		return alarmType;
	}

	public String getAlarmSerialNumber() {
		return alarmSerialNumber;
	}

	public String getAlarmCode() {
		return alarmCode;
	}

	/** "" when no care taker was logged. */
	public String getAlarmCareTaker() {
		return alarmCareTaker;
	}

	public String getAlarmRecivedTime() {
		return alarmRecivedTime;
	}

	/** "" when the alarm was never answered. */
	public String getAlarmRespondedTime() {
		return alarmRespondedTime;
	}

	/** "" when nobody took the alarm. */
	public String getAlarmReceiverName() {
		return alarmReceiverName;
	}

	/** True when the alarm was revoked from at least one phone. */
	public boolean isAlarmRevoked() {
		return !actionIdsRevoked.trim().isEmpty();
	}

	/** True when at least one phone was online to take the alarm. */
	public boolean isPhoneOnlineToHandleAlarm() {
		return !actionIdsOnlineForSearch.trim().isEmpty();
	}

	/** True when the id is one of the phones the alarm was offered to. */
	public boolean isIncludedInActionList(String actionId) {
		if (actionId == null) {
			return false;
		}
		return Arrays.stream(actionIdsOnlineForSearch.split(","))
				.anyMatch(id -> id.trim().equals(actionId.trim()));
	}
}
