/*
 * Immutable value for one watched position of an alarm code: the position number, the alarm code,
 * the minutes to wait before a delayed alarm, and whether to alarm as soon as the position is
 * detected. HazardousZoneHandler reads these values to decide which jobs to schedule and compares
 * positions to decide whether a zone is already queued.
 */
package se.dravavia.dm80.wlr.hazardzones;

import se.dravavia.dm80.rest.tes.models.HazardousPositionDto;

public class HazardousZone {
    private final String alarmCode;
    private final int position;
    private final int minutesBeforeNotification;
    private final boolean notifyOnDetection;

    public HazardousZone(int position, String alarmCode, int minutesBeforeNotification,
                         boolean notifyOnDetection) {
        this.position = position;
        this.alarmCode = alarmCode;
        this.minutesBeforeNotification = minutesBeforeNotification;
        this.notifyOnDetection = notifyOnDetection;
    }

    /**
     * Takes the position, delay and detection flag from the DTO, while the alarm code comes from
     * the caller as a separate argument.
     */
    public HazardousZone(HazardousPositionDto hazardousPositionDto, String alarmCode) {
        this(hazardousPositionDto.position, alarmCode,
             hazardousPositionDto.minutesBeforeNotification, hazardousPositionDto.notifyOnDetection);
    }

    public String getAlarmCode() {
        return alarmCode;
    }

    public int getPosition() {
        return position;
    }

    public int getMinutesBeforeNotification() {
        return minutesBeforeNotification;
    }

    public boolean notifyOnDetection() {
        return notifyOnDetection;
    }

    @Override
    public String toString() {
        return "HazardZone{" +
                "alarmCode='" + alarmCode + '\'' +
                ", position=" + position +
                ", minutesBeforeNotification=" + minutesBeforeNotification +
                ", notifyOnDetection=" + notifyOnDetection +
                '}';
    }
}
