/*
 * Six module names, the values held in DepartmentAccess.modules.
 */
package se.dravavia.dm80.rest.tes.misc;

public enum Module {
    Lock, Planning, ActionReg, Alarm, LSS, NightRest
}
