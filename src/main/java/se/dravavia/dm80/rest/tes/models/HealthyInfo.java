/*
 * Health status reply with two strings: a health value and the network type.
 */
package se.dravavia.dm80.rest.tes.models;

public class HealthyInfo {
    public String healthy;
    public String networkType;
}
