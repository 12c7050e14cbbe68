/*
 * An AlarmMessage that also carries a personnel id and a phone number; the other three arguments
 * go to the superclass.
 */
package se.dravavia.dm80.common.messages

class EmergencyAlarmMessage(protocolID: Int,
                            lineNumber: Int,
                            comparisonData: CharArray,
                            val personnelId: String,
                            val phoneNumber: String)
    : AlarmMessage(protocolID, lineNumber, comparisonData)
