package se.dravavia.dm80.rest.data;

/**
 * The personnel member who raises an alarm from the app.
 */
public class PersonnalAlarm {
    public String username;
    public String name;
    public String personnelId;
    public String phoneNumber;
}
