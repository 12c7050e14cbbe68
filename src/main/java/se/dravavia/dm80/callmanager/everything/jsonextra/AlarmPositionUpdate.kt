/*
 * Immutable holder of an alarm id, an indoor flag and a position string, with no logic.
 */
package se.dravavia.dm80.callmanager.everything.jsonextra

class AlarmPositionUpdate(
    val alarmId: String,
    val isIndoor: Boolean,
    val alarmPosition: String
)
