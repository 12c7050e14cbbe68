/*
 * Immutable five-field value type; data class gives equality, copy and toString.
 */
package se.dravavia.dm80.rest.tes.models

data class ExternalConnectionDTO(
    val alarmCode: String,
    val alarmType: Short,
    val protocol: Int,
    val wlrPositionInfo: Int,
    val time: String
)
