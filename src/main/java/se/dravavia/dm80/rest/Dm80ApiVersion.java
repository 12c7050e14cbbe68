/*
 * Holds the REST API version number, 1, as a compile-time constant.
 */
package se.dravavia.dm80.rest;

public class Dm80ApiVersion {
    @SuppressWarnings("WeakerAccess")
    public static final int VERSION = 1;
}
