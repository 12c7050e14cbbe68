/*
 * Turns phone number and department lists into single-quoted values joined by ", " for an SQL
 * value list, so ["1","2"] becomes '1', '2'.
 */
package se.dravavia.dm80.common.database

class HouseData(phoneNumberList: List<String>, departmentIdList: List<String>) {
    val phoneNumbersString: String
    val departmentsString: String

    init {
        // An empty value list is not usable in a query
        phoneNumbersString = if (phoneNumberList.isEmpty()) "''" else phoneNumberList.joinToString { x -> quote(x) }
        departmentsString = if (departmentIdList.isEmpty()) "''" else departmentIdList.joinToString { x -> quote(x) }
    }

    /**
     * Doubles embedded quotes, so O'Neil becomes 'O''Neil'.
     */
    private fun quote(value: String): String = "'" + value.replace("'", "''") + "'"
}
