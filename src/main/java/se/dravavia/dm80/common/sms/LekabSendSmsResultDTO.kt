/*
 * Splits a send result into accepted and rejected lists of ToId entries.
 */
package se.dravavia.dm80.common.sms

data class LekabSendSmsResultDTO(val accepted: List<ToId>, val rejected: List<ToId>)
