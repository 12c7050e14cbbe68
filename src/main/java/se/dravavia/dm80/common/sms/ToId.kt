/*
 * Immutable pair of a recipient and an id, compared by value.
 */
package se.dravavia.dm80.common.sms

data class ToId(val to: String, val id: String)
