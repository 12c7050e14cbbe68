/*
 * Request body for alarm-sound settings, checked by Bean Validation: every field is required,
 * soundFile must be non-empty and volume must lie in 0 to 100.
 */
package se.dravavia.dm80.rest.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.dropwizard.validation.ValidationMethod;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

public class AlarmSound {
	@NotNull
	public Boolean sound;
	@NotEmpty
	public String soundFile;
	@NotNull
	@Min(0)
	@Max(100)
	public Integer volume;
	@NotNull
	public Boolean quietHours;
    @NotNull
	public String quietFrom;
    @NotNull
	public String quietTo;
    @NotNull
	public Boolean vibration;


	/**
	 * Both validation methods return true unconditionally, so quietFrom and quietTo are checked
	 * only for being non-null, not for an hh:mm format.
	 */
	@ValidationMethod(message = "quiet from (hh:mm)")
	@JsonIgnore
	public boolean validateQuietFrom() {

		return true;// good/valid date-range;
	}

	@ValidationMethod(message = "quiet to (hh:mm)")
	@JsonIgnore
	public boolean validateQuietTo() {

		return true;// good/valid date-range;
	}
}
