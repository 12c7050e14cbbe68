/*
 * Result of a login, held as Jackson-mappable public fields and also Serializable.
 * @JsonIgnoreProperties(ignoreUnknown = true) lets deserialization skip JSON properties that have
 * no matching field instead of failing. Boxed fields such as keyLockTimeout or pinCodeEnabled stay
 * null when the property is absent, while primitive fields fall back to 0 or false. Only the boxed
 * fields can therefore tell an absent value apart from zero.
 */
package se.dravavia.dm80.rest.tes.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.dravavia.dm80.rest.tes.misc.AppParameters;
import se.dravavia.dm80.rest.tes.misc.DepartmentAccess;
import se.dravavia.dm80.rest.tes.misc.LoginStatus;
import se.dravavia.dm80.rest.tes.misc.TwoFactorType;
import se.dravavia.dm80.rest.tes.models.ExternalAppConfiguration;

@SuppressWarnings("WeakerAccess")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes previously serialized instances
     * fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 8424829423611308283L;
    public LoginStatus status;
    public TwoFactorType twoFactorType;
    public String message;
    public String authorization;
    public UUID personnelID;
    public String personnelName;
    public Integer keyLockTimeout;
    public Boolean pinCodeEnabled;
    public Integer timeToStoreFinishedVisits;
    public String lssGracePeriod;
    public String requiredAppUrlAndroid;
    public String requiredAppVersionAndroid;
    public String requiredDm80AppVersionAndroid;
    public Integer timeZone;
    public String tesVersion;
    public Boolean autoUpgrade;
    public List<String> features;
    public List<DepartmentAccess> departments;
    public List<AppParameters> appParameters;
    public String employeeId;
    public String nationalId;
    public Integer triggerBeepSpeechAlarm;
    public Integer triggerBeepSilentAlarm;
    public Integer monitorReminderTimeout;
    public DM80Settings dm80;
    public Boolean dm80Only;
    public String dm80uuid;
    public int beaconBatteryScanInterval;
    public boolean signAlarmRfid;

    public List<ExternalAppConfiguration> externalAppConfigurations;
    public Integer presenceReminderDuration;
    public Integer presenceReminderFrequency;
    public Integer keepAliveInterval;
    public int ackPresenceReminderFrequency;
    public Integer remainingPasswordDays;
    public int plannedVisitReminderDelayMinutes;
    public int plannedVisitReminderCheckIntervalMinutes;

    /**
     * Nested settings object. features starts as an empty list, so it is not null when JSON omits
     * it, though an explicit null in the JSON replaces it.
     */
    public static class DM80Settings {
        public String version;
        public List<String> features = new ArrayList<>();
    }
}
