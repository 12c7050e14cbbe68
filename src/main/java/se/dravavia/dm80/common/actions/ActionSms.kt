/*
 * Holds an SMS action of type 30, with department GUIDs and mobile numbers split out of
 * comma-separated strings.
 */
package se.dravavia.dm80.common.actions

class ActionSms(departmentGuidsString: String?, mobilePhoneNumbersString: String?) : ActionGeneric() {
    val departmentsGuids: List<String>
    val mobilePhoneNumbers: List<String>

    init {
        actionType = 30
        // A null or empty string gives an empty list, not the single empty element that split
        // would return.
        if (departmentGuidsString.isNullOrEmpty()) {
            departmentsGuids = emptyList()
        } else {
            this.departmentsGuids = departmentGuidsString.split(",")
        }

        if (mobilePhoneNumbersString.isNullOrEmpty()) {
            mobilePhoneNumbers = emptyList()
        } else {
            this.mobilePhoneNumbers = mobilePhoneNumbersString.split(",")
        }
    }
}
