/*
 * Read-only snapshot of one alarm: the constructor fills every field once, and only getters
 * follow. Getters for nullable Boolean and Integer fields replace null with false or 0, so readers
 * never see null there. This includes AdminAlarmViewModel, which copies values through these
 * getters. isTaken and getPersonInfoName derive values from stored fields. isTaken is hidden from
 * Jackson, while getPersonInfoName, as a public getter, is not.
 */
package se.dravavia.dm80.rest.tes.responses;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.dravavia.dm80.rest.tes.misc.Alarm;
import se.dravavia.dm80.rest.tes.models.PersonInfo;

/**
 * View Model class for Alarm
 */
public class AlarmViewModel {
    private final UUID alarmId;
    private final String alarmCode;
    private final String alarmTypeDescription;
    private final String alarmType;
    private final Boolean voiceAlarm;
    private final PersonInfo personInfo;
    private final List<Alarm> latestAlarmList;
    private final Boolean ipacs;
    private final Integer priority;
    private final Boolean requiresPresence;
    private final Boolean requiresAction;
    private final Boolean requiresReason;
    private final Integer revokeTimeout;
    private final String videoURL;
    private final Date timestamp;
    /**
     * The only field not declared final, though nothing in this class assigns it after
     * construction. It may be null, and the builder also turns an empty color column into null.
     */
    private String color;
    /**
     * Name of whoever holds the alarm; isTaken treats any non-empty value as taken.
     */
    private final String responsePerson;
    /**
     * Primitive, as is currentStep, so unlike priority it cannot be null and its getter needs no
     * default.
     */
    private final int protocol;
    private final String alarmText;
    private final String wlrPositionName;
    private final int currentStep;
    private final String geoCoordinates;
    private final String geoAddress;


    /**
     * Constructor
     * @param alarmId                Alarm UUID
     * @param alarmCode              Alarm alarm code
     * @param alarmTypeDescription   Alarm description
     * @param voiceAlarm             Alarm sound type
     * @param personInfo             Patient info
     * @param latestAlarmList        Latest alarms
     * @param ipacs                  ipacs
     * @param priority               Alarm priority
     * @param requiresPresence       Is alarm requires presence
     * @param requiresAction         Is alarm requires action
     * @param requiresReason         Is alarm requires reason
     * @param revokeTimeout          Alarm revoke timeout
     * @param videoURL               Alarm videoURL
     * @param responsePersonse       Alarm responsePersonse
     * @param timestamp              Alarm time
     * @param color                  Alarm color
     * @param alarmType              Alarm type
     * @param protocol               Alarm protocol
     * @param alarmText              Alarm Text
     * @param wlrPositionName        Alarm Position Name
     * @param currentStep            Alarm Current Step
     * @param geoCoordinates         Alarm coordinates
     * @param geoAddress             Alarm Address
     */
    public AlarmViewModel(final UUID alarmId, final String alarmCode, final String alarmTypeDescription,
                          final Boolean voiceAlarm, final PersonInfo personInfo, final List<Alarm> latestAlarmList,
                          final Boolean ipacs, final Integer priority, final Boolean requiresPresence, final Boolean requiresAction, final Boolean requiresReason, final Integer revokeTimeout,
                          final String videoURL, final String responsePersonse, final Date timestamp, final String color,
                          final String alarmType, final int protocol, final String alarmText, final String wlrPositionName, final int currentStep, String geoCoordinates, String geoAddress) {
        // Assigns every argument as given, with no null checks. The list and Date references are
        // stored as they are, so later changes by the caller to those objects show through this
        // view.
        this.alarmId = alarmId;
        this.alarmCode = alarmCode;
        this.alarmTypeDescription = alarmTypeDescription;
        this.voiceAlarm = voiceAlarm;
        this.personInfo = personInfo;
        this.latestAlarmList = latestAlarmList;
        this.ipacs = ipacs;
        this.priority = priority;
        this.requiresPresence = requiresPresence;
        this.requiresAction = requiresAction;
        this.requiresReason = requiresReason;
        this.revokeTimeout = revokeTimeout;
        this.videoURL = videoURL;
        this.responsePerson = responsePersonse;
        this.timestamp = timestamp;
        this.color = color;
        this.alarmType = alarmType;
        this.protocol = protocol;
        this.alarmText = alarmText;
        this.wlrPositionName = wlrPositionName;
        this.currentStep = currentStep;
        this.geoCoordinates = geoCoordinates;
        this.geoAddress = geoAddress;
    }

    @JsonIgnore
    public boolean isTaken() {
        return responsePerson != null && !responsePerson.isEmpty();
    }

    public UUID getAlarmId() {
        return alarmId;
    }

    public String getAlarmCode() {
        return alarmCode;
    }

    public String getAlarmTypeDescription() {
        return alarmTypeDescription;
    }

    /**
     * Returns false for null so the Boolean result is never null; ipacs and the three requires
     * flags follow the same pattern.
     */
    public Boolean getVoiceAlarm() {
        return voiceAlarm == null ? false : voiceAlarm;
    }

    public PersonInfo getPersonInfo() {
        return personInfo;
    }

    public String getPersonInfoName() {
        // Joins first and last name, each trimmed, with one space. If only one name is present,
        // that one is returned trimmed; the result is null when personInfo or both names are null.
        // Example: first " A " and last "B " give "A B", while first "" and last "" give a single
        // space, not null.
        if (personInfo == null || (personInfo.getFirstName() == null && personInfo.getLastName() == null)) {
            return null;
        }
        if (personInfo.getFirstName() != null && personInfo.getLastName() != null) {
            return personInfo.getFirstName().trim() + " " + personInfo.getLastName().trim();
        } else if (personInfo.getFirstName() != null) {
            return personInfo.getFirstName().trim();
        } else if (personInfo.getLastName() != null) {
            return personInfo.getLastName().trim();
        }
        return null;
    }

    public List<Alarm> getLatestAlarmList() {
        return latestAlarmList;
    }

    public Boolean getIpacs() {
        return ipacs == null ? false : ipacs;
    }

    /**
     * Null becomes 0, so a missing priority and an explicit 0 look the same to callers.
     */
    public Integer getPriority() {
        return priority == null ? 0 : priority;
    }

    public Boolean getRequiresPresence() {
        return requiresPresence == null ? false : requiresPresence;
    }

    public Boolean getRequiresAction() {
        return requiresAction == null ? false : requiresAction;
    }

    public Boolean getRequiresReason() {
        return requiresReason == null ? false : requiresReason;
    }

    /**
     * Null becomes 0, which matches what JDBC getInt yields for SQL NULL in the builder.
     */
    public Integer getRevokeTimeout() {
        return revokeTimeout == null ? 0 : revokeTimeout;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public String getResponsePerson() {
        return responsePerson;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * May be null; unlike the Boolean and Integer getters, it is never defaulted here.
     */
    public String getColor() {
        return color;
    }

    public String getAlarmType() { return alarmType; }

    public int getProtocol() { return protocol; }

    public String getAlarmText() { return alarmText; }

    public String getWlrPositionName() { return wlrPositionName; }

    public int getCurrentStep() { return currentStep; }

    public String getGeoCoordinates() { return geoCoordinates; }

    public String getGeoAddress() {  return geoAddress; }

}
