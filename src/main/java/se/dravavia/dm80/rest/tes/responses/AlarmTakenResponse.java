/*
 * Public-field pair of a boolean status and a takenBy string.
 */
package se.dravavia.dm80.rest.tes.responses;

public class AlarmTakenResponse {
    public boolean status;
    public String takenBy;
}
