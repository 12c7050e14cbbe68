/*
 * A zone record with zone and span-end numbers as strings, a name, a department name and a guid.
 */
package se.dravavia.dm80.rest.tes.models;

public class TesAlarmZoneDTO {
    public String zoneNumber;
    public String zoneNumberSpanEnd;
    public String name;
    public String departmentName;
    public String guid;
}
