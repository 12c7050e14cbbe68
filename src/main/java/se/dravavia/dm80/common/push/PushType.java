package se.dravavia.dm80.common.push;

/**
 * What a push to a staff phone is about. The name travels as the "type" of the push message.
 */
public enum PushType {
	/** A new alarm to take. */
	AlarmAvailable,
	/** Someone else took the alarm; the phone drops it. */
	REVOKE_ALARM,
	/** Someone else took the alarm; the phone shows it as accepted. */
	UPDATE_ALARM_ACCEPTED,
	/** New position of an alarm this phone accepted. */
	UPDATE_ALARM_POSITION,
	/** The receiver of a forwarded alarm rejected it. */
	REJECTED_ALARM_FORWARD,
	/** A new chat message. */
	CHAT,
	/** Chat messages were seen. */
	CHAT_SEEN,
	/** The user logged in on another phone. */
	MultipleUsersLoggedIn,
	/** Keep-alive. */
	PING
}
