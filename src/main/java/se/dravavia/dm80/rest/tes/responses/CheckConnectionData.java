/*
 * Single-field holder whose healthy value is a String, not a boolean.
 */
package se.dravavia.dm80.rest.tes.responses;

public class CheckConnectionData {
    public String healthy;
}
