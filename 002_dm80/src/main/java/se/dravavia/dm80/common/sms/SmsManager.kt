package se.dravavia.dm80.common.sms

/**
 * Counts GprsClients rows whose heartbeat is less than five minutes old.
 */
const val COUNT_ACTIVE_USERS_QUERY = "SELECT COUNT(*) FROM GprsClients WHERE HeartBeatTime > NOW() - INTERVAL 5 MINUTE"
const val MAX_SMS_REMINDERS = 5
