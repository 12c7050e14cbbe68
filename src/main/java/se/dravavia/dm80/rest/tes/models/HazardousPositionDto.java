/*
 * A hazardous position with its notification timing.
 */
package se.dravavia.dm80.rest.tes.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HazardousPositionDto implements Serializable {
    private static final long serialVersionUID = -3934957326563905637L;
    @SerializedName("identityNumber")
    public int position;
    @SerializedName("maxTime")
    public int minutesBeforeNotification;
    @SerializedName("instantAlarm")
    public boolean notifyOnDetection;
}
