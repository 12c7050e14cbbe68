/*
 * Serializable holder of a first name, last name and token, with a fixed serialVersionUID.
 */
package se.dravavia.dm80.rest.tes.responses;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class SsnLoginResponse implements Serializable {
    private static final long serialVersionUID = -5192036588224687932L;
    public String firstName, lastName;
    public String token;
}
