/*
 * A generic id and name pair used by the schedule and sequence list wrappers.
 */
package se.dravavia.dm80.rest.tes.models;

public class IdNameDto {
    public String id;
    public String name;
}
