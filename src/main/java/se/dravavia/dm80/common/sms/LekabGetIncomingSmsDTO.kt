/*
 * Holds credentials plus fixed options: markasread and getoriginal true, maxnum 10.
 */
package se.dravavia.dm80.common.sms

class LekabGetIncomingSmsDTO(val username: String, val password: String) {
    val markasread = true
    val maxnum = 10
    val getoriginal = true
}
