/*
 * Record of one action: its service type, a done flag, optional time and count, and an exception
 * id.
 */
package se.dravavia.dm80.rest.tes.models;

public class ActionDTO {
    public String serviceTypeID;
    public boolean done;
    public Integer time;
    public Integer count;
    public String exceptionID;
}
