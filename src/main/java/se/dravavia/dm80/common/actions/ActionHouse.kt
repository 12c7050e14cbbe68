/*
 * Models a house action of type 29, built from comma-separated department GUIDs and mobile phone
 * numbers.
 */
package se.dravavia.dm80.common.actions

class ActionHouse(departmentGuidsString: String, mobilePhoneNumbersString: String) : ActionGeneric() {
    private val departmentsGuids: List<String> = departmentGuidsString.split(",")
    val mobilePhoneNumbers: List<String>

    init {
        actionType = 29
        this.mobilePhoneNumbers = mobilePhoneNumbersString.split(",")
    }

    /**
     * Each GUID is quoted for SQL, with inner quotes doubled, so a,b'c becomes 'a','b''c'.
     */
    val departmentGuidString: String
        get() = departmentsGuids.joinToString(",") { x -> "'" + x.replace("'", "''") + "'" }
}
