/*
 * Mutable collector for AlarmViewModel values: each setter stores one value and returns the same
 * builder so calls can be chained. build then passes the current values positionally to the
 * AlarmViewModel constructor. makeAlarmViewModelBuilder fills most values from the current row of
 * a JDBC ResultSet. personInfo and latestAlarmList are not read from the row, so a caller that
 * needs them must set them on the returned builder before build.
 */
package se.dravavia.dm80.rest.tes.responses;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.dravavia.dm80.rest.tes.misc.Alarm;
import se.dravavia.dm80.rest.tes.models.PersonInfo;

/**
 * Builder for AlarmViewModel
 */
public class AlarmViewModelBuilder {
    private UUID alarmId;
    private String alarmCode;
    private String alarmTypeDescription;
    private Boolean voiceAlarm;
    private PersonInfo personInfo;
    private List<Alarm> latestAlarmList;
    private Boolean ipacs;
    private Integer priority;
    private Boolean requiresPresence;
    private Boolean requiresAction;
    private Boolean requiresReason;
    private Integer revokeTimeout;
    private String videoURL;
    private String responsePerson;
    private Date timestamp;
    private String color;
    private String alarmType;
    /**
     * Boxed, while the AlarmViewModel constructor takes an int. build unboxes it, so it must be
     * set to a non-null value before build, or a NullPointerException is thrown.
     */
    private Integer protocol;
    private String alarmText;
    private String wlrPositionName;
    /**
     * Primitive, so it is 0 when never set.
     */
    private int currentStep;
    private String geoCoordinates;
    private String geoAddress;

    /**
     * Stores into alarmId; the parameter name differs from the field it sets.
     */
    public AlarmViewModelBuilder setAlarmNr(final UUID alarmNr) {
        this.alarmId = alarmNr;
        return this;
    }

    public AlarmViewModelBuilder setAlarmCode(final String alarmCode) {
        this.alarmCode = alarmCode;
        return this;
    }

    public AlarmViewModelBuilder setAlarmTypeDescription(final String alarmTypeDescription) {
        this.alarmTypeDescription = alarmTypeDescription;
        return this;
    }

    public AlarmViewModelBuilder setVoiceAlarm(final Boolean voiceAlarm) {
        this.voiceAlarm = voiceAlarm;
        return this;
    }

    public AlarmViewModelBuilder setPersonInfo(final PersonInfo personInfo) {
        this.personInfo = personInfo;
        return this;
    }

    public AlarmViewModelBuilder setLatestAlarmList(final List<Alarm> latestAlarmList) {
        this.latestAlarmList = latestAlarmList;
        return this;
    }

    public AlarmViewModelBuilder setIpacs(final Boolean ipacs) {
        this.ipacs = ipacs;
        return this;
    }

    public AlarmViewModelBuilder setPriority(final Integer priority) {
        this.priority = priority;
        return this;
    }

    public AlarmViewModelBuilder setRequiresPresence(final Boolean requiresPresence) {
        this.requiresPresence = requiresPresence;
        return this;
    }

    public AlarmViewModelBuilder setRequiresAction(final Boolean requiresAction) {
        this.requiresAction = requiresAction;
        return this;
    }

    public AlarmViewModelBuilder setRequiresReason(final Boolean requiresReason) {
        this.requiresReason = requiresReason;
        return this;
    }

    public AlarmViewModelBuilder setRevokeTimeout(final Integer revokeTimeout) {
        this.revokeTimeout = revokeTimeout;
        return this;
    }

    public AlarmViewModelBuilder setVideoURL(final String videoURL) {
        this.videoURL = videoURL;
        return this;
    }

    public AlarmViewModelBuilder setResponsePerson(final String responsePerson) {
        this.responsePerson = responsePerson;
        return this;
    }

    public AlarmViewModelBuilder setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public AlarmViewModelBuilder setColor(final String color) {
        this.color = color;
        return this;
    }

    public AlarmViewModelBuilder setAlarmType(final String alarmType) {
        this.alarmType = alarmType;
        return this;
    }

    public AlarmViewModelBuilder setProtocol(final Integer protocol) {
        this.protocol = protocol;
        return this;
    }

    public AlarmViewModelBuilder setAlarmText(final String alarmText) {
        this.alarmText = alarmText;
        return this;
    }

    public AlarmViewModelBuilder setWlrPositionName(final String wlrPositionName) {
        this.wlrPositionName = wlrPositionName;
        return this;
    }

    public AlarmViewModelBuilder setCurrentStep(final int currentStep) {
        this.currentStep = currentStep;
        return this;
    }

    public AlarmViewModelBuilder setGeoCoordinates(final String geoCoordinates) {
        this.geoCoordinates = geoCoordinates;
        return this;
    }

    public AlarmViewModelBuilder setGeoAddress(final String geoAddress) {
        this.geoAddress = geoAddress;
        return this;
    }


    /**
     * Each call makes a new AlarmViewModel from the current values, so the builder can be changed
     * and built again. The list and Date references are shared with every result built from it.
     */
    public AlarmViewModel build() {
        return new AlarmViewModel(alarmId, alarmCode, alarmTypeDescription, voiceAlarm,
                personInfo, latestAlarmList, ipacs, priority, requiresPresence, requiresAction,
                requiresReason, revokeTimeout, videoURL, responsePerson, timestamp, color, alarmType, protocol, alarmText, wlrPositionName,currentStep, geoCoordinates, geoAddress);
    }

    /**
     * Reads the row the cursor is on, so the caller must have moved the ResultSet onto a row, for
     * example with next, before calling. Any SQLException, such as from a missing column,
     * propagates. JDBC getBoolean and getInt return false and 0 for SQL NULL, so those fields
     * never reach the view model as null, while getString and getTimestamp can yield null.
     */
    public static AlarmViewModelBuilder makeAlarmViewModelBuilder(ResultSet rs) throws SQLException {
        // UUID.fromString throws NullPointerException on a null alarmId and
        // IllegalArgumentException on a malformed one. The takenBy column feeds responsePerson,
        // which isTaken reads. The color column is read up to three times, and an empty string is
        // turned into null, so "" and NULL both end as null. getTimestamp returns a
        // java.sql.Timestamp, which is a subclass of Date.
        return new AlarmViewModelBuilder()
                .setAlarmNr(UUID.fromString(rs.getString("alarmId")))
                .setAlarmCode(rs.getString("alarmCode"))
                .setResponsePerson(rs.getString("takenBy"))
                .setAlarmTypeDescription(rs.getString("alarmTypeDescription"))
                .setAlarmType(rs.getString("alarmType"))
                .setIpacs(rs.getBoolean("ipacs"))
                .setPriority(rs.getInt("priority"))
                .setRequiresAction(rs.getBoolean("requiresAction"))
                .setRequiresReason(rs.getBoolean("requiresReason"))
                .setRequiresPresence(rs.getBoolean("requiresPresence"))
                .setRevokeTimeout(rs.getInt("revokeTimeout"))
                .setVideoURL(rs.getString("videoURL"))
                .setVoiceAlarm(rs.getBoolean("voiceAlarm"))
                .setTimestamp(rs.getTimestamp("timeStamp"))
                .setColor(rs.getString("color") == null || rs.getString("color").isEmpty() ? null : rs.getString("color"))
                .setProtocol(rs.getInt("protocol"))
                .setAlarmText(rs.getString("alarmText"))
                .setWlrPositionName(rs.getString("wlrPositionName"))
                .setCurrentStep(rs.getInt("currentStep"))
                .setGeoCoordinates(rs.getString("GeoCoordinates"))
                .setGeoAddress(rs.getString("GeoAddress"));
    }
}
