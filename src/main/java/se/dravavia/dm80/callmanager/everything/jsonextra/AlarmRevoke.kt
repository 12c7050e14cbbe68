/*
 * Immutable holder of an alarm id and a takenBy value, which may be null.
 */
package se.dravavia.dm80.callmanager.everything.jsonextra

class AlarmRevoke(
    val alarmId: String,
    val takenBy: String?
)
