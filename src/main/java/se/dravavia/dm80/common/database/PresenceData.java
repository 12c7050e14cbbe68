/*
 * Value object for one person's presence record: name, phone number, presence text and time,
 * numeric state and personnel id. It can be created only through the nested Builder, because the
 * constructor is private. The Builder's setters return void, so they are called one per statement
 * rather than chained. build() copies the builder's current values, so one builder can be reused
 * by setting fields, building, calling clear() and setting again.
 */
package se.dravavia.dm80.common.database;

public class PresenceData {
	private String firstName;
	private String lastName;
	private String phoneNumber;
	private String presenceTime;
	private String presence;
	private int presenceState;
	private String personnelId;

	/**
	 * Private, so the Builder is the only way to create an instance.
	 */
	private PresenceData(String firstName, String lastName, String phoneNumber, String presenceTime, String presence,
			int presenceState, String personnelId) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.phoneNumber = phoneNumber;
		this.presenceTime = presenceTime;
		this.presence = presence;
		this.presenceState = presenceState;
		this.personnelId = personnelId;
	}

	public String getPersonnelId() {
		return personnelId;
	}

	/**
	 * personnelId is the only field that can be changed after build().
	 */
	public void setPersonnelId(String personnelId) {
		this.personnelId = personnelId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getPresenceTime() {
		return presenceTime;
	}

	public String getPresence() {
		return presence;
	}

	public int getPresenceState() {
		return presenceState;
	}

	public static class Builder {
		private String firstName;
		private String lastName;
		private String phoneNumber;
		private String presenceTime;
		private String presence;
		private int presenceState;
		private String personnelId;

		public void setFirstName(String mFirstName) {
			this.firstName = mFirstName;
		}

		public void setLastName(String mLastName) {
			this.lastName = mLastName;
		}

		public void setPhoneNumber(String mPhoneNumber) {
			this.phoneNumber = mPhoneNumber;
		}

		public void setPresenceTime(String mPresenceTime) {
			this.presenceTime = mPresenceTime;
		}

		public void setPresenceState(int mPresenceState) {
			this.presenceState = mPresenceState;
		}

		public void setPresence(String mPresence) {
			this.presence = mPresence;
		}

		public void setPersonnelId(String personnelId) {
			this.personnelId = personnelId;
		}

		/**
		 * Resets every field, including presenceState to 0, so values from the previous record do
		 * not carry into the next build().
		 */
		public void clear() {
			firstName = null;
			lastName = null;
			phoneNumber = null;
			presenceTime = null;
			presence = null;
			presenceState = 0;
			personnelId = null;
		}

		/**
		 * Fields that were never set come out as null, and presenceState comes out as 0.
		 */
		public PresenceData build() {
			return new PresenceData(firstName, lastName, phoneNumber, presenceTime, presence, presenceState,
					personnelId);
		}
	}
}
