package se.dravavia.dm80.rest.tes.misc;

/**
 * Parameters to app
 */
public class AppParameters {

    /**
     * Both fields are public, unchecked and start as null.
     */
    public String name;
    public String value;
}
