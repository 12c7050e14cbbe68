/*
 * Result of fetching incoming SMS: Incoming entries plus a list of notfound strings.
 */
package se.dravavia.dm80.common.sms

data class LekabGetIncomingSmsResultDTO(val incoming: List<Incoming>, val notfound: List<String>)
