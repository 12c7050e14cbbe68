/*
 * Gson body with ssn and phone number. @Expose matters only when Gson excludes unexposed fields,
 * and the fixed serialVersionUID keeps Java serialization stable.
 */
package se.dravavia.dm80.rest.tes.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SsnLoginRequest implements Serializable {

    private static final long serialVersionUID = -2050885813465252945L;

    @SerializedName("ssn")
    @Expose
    public String ssn;

    @SerializedName("phoneNumber")
    @Expose
    public String phoneNumber;

}
