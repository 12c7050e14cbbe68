/*
 * Declares an empty public class with no fields or methods.
 */
package se.dravavia.dm80.callmanager.rest.services;

public class AlarmService {
}
