/*
 * Mutable data holder pairing a department's name and GUID with its roles and modules; the
 * no-argument constructor leaves every field null.
 */
package se.dravavia.dm80.rest.tes.misc;

public class DepartmentAccess {

    public String name;
    public String guid;
    public Role[] roles;
    public Module[] modules;

    public DepartmentAccess(String name, String guid, Role[] roles, Module[] modules) {
        this.name = name;
        this.guid = guid;
        this.roles = roles;
        this.modules = modules;
    }

    public DepartmentAccess() {

    }
}
