/*
 * Action with the fixed type code 25 holding a department GUID string, which stays null until it
 * is set.
 */
package se.dravavia.dm80.common.actions;

public class ActionDepartment extends ActionGeneric {
    private String departmentGUID;

    public ActionDepartment() {
        actionType = 25;
    }

    public void setDepartmentGUID(String departmentGUID) {
        this.departmentGUID = departmentGUID;
    }

    public String getDepartmentGUID() {
        return departmentGUID;
    }
}
