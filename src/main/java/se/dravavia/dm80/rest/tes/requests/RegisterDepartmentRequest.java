/*
 * Body with the selected department, app type and time; the date has no @JsonFormat, so its shape
 * follows the mapper settings.
 */
package se.dravavia.dm80.rest.tes.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class RegisterDepartmentRequest {

    @JsonProperty
    public Date selected;

    @JsonProperty
    public String department;

    @JsonProperty
    public String appType;

}
