/*
 * Adds a required volumeInPercentage, limited to 0–100 like volume, to the inherited fields.
 */
package se.dravavia.dm80.rest.data;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

public class AlarmSoundV2 extends AlarmSound {
	@NotNull
	@Min(0)
	@Max(100)
	public Integer volumeInPercentage;
}
