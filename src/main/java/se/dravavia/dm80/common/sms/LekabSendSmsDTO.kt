/*
 * Describes one SMS to a list of recipients, with credentials; flash defaults to false.
 */
package se.dravavia.dm80.common.sms

data class LekabSendSmsDTO(val from: String,
                           val to: List<String>,
                           val message: String,
                           val conversation: String,
                           val username: String,
                           val password: String,
                           val flash: Boolean = false) {
    /**
     * Declared in the body, so twoway is left out of equals, hashCode, toString and copy.
     */
    val twoway = true
}
