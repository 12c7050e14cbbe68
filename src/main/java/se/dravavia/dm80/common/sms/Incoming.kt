/*
 * Holds one received SMS as eight String fields, with value equality and copy from the data class.
 */
package se.dravavia.dm80.common.sms

data class Incoming(val from : String,
                    val to : String,
                    val id : String,
                    val message : String,
                    val conversation : String,
                    val resptoid : String,
                    val origmess : String,
                    val time : String)
