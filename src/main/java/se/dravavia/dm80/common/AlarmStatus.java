/*
 * Lists the three states an alarm can hold: pending, rejected or taken.
 */
package se.dravavia.dm80.common;

public enum  AlarmStatus {
    Pending,
    Rejected,
    Taken
}
