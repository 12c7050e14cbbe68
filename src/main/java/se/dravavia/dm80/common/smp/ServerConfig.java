/*
 * Mutable holder for one device's server-side configuration, filled by a long positional
 * constructor. Most values are stored as given. The two alarm timeouts are converted from seconds
 * to milliseconds, and softwareVersion is derived from the packed version number. The
 * constructor's parameter order differs from the field order, and many neighbouring parameters
 * share a type, so misplaced arguments compile without error.
 */
package se.dravavia.dm80.common.smp;

public class ServerConfig {
    public int version;
    public String username;
    public String password;
    public String medicalAlarmCode;
    public int hwType;
    public int swType;
    public String medicalReceiver;
    public String testAlarmReceiver;
    public String testAlarmCode;
    public int medicalAlarmProtocol;
    public int testAlarmProtocol;
    public int dialOutFlags;
    public int callbackFlags;
    public int embeddedVoiceSessionFlags;
    public int callType;
    public String deviceIMSI;
    public String deviceIMEI;
    public int onlinePollInterval;
    public int testAlarmInterval;
    public String apn;
    public String alarmSerialNumber;
    public String pingSerialNumber;
    public String softwareVersion;
    /**
     * The constructor never assigns this field, so it is null until a caller sets it.
     */
    public String serverUrl;

    public String ipacsHexAlarmType;

    public int alarmConnectTimeoutMilliSecs;
    public int alarmReadtimeoutMilliSecs;

    public boolean writeSettingsEnabledForDevice;

    public ServerConfig(String username, String password, String ipacsHexAlarmType, int version, String medicalAlarmCode, int hwType, int swType, String medicalReceiver, String testAlarmReceiver, String testAlarmCode, int medicalAlarmProtocol, int testAlarmProtocol, int dialOutFlags, int callbackFlags,
                        int embeddedVoiceSessionFlags, int callType, String deviceIMSI, String deviceIMEI, int onlinePollInterval, int testAlarmInterval, String apn, String alarmSerialNumber, String pingSerialNumber,
                        int alarmConnectTimeoutSecs, int alarmReadTimeoutSecs, boolean writeSettingsEnabledForDevice) {
        this.version = version;
        this.medicalAlarmCode = medicalAlarmCode;
        this.hwType = hwType;
        this.swType = swType;
        this.medicalReceiver = medicalReceiver;
        this.testAlarmReceiver = testAlarmReceiver;
        this.testAlarmCode = testAlarmCode;
        this.medicalAlarmProtocol = medicalAlarmProtocol;
        this.testAlarmProtocol = testAlarmProtocol;
        this.dialOutFlags = dialOutFlags;
        this.callbackFlags = callbackFlags;
        this.embeddedVoiceSessionFlags = embeddedVoiceSessionFlags;
        this.callType = callType;
        this.deviceIMSI = deviceIMSI;
        this.deviceIMEI = deviceIMEI;
        this.onlinePollInterval = onlinePollInterval;
        this.testAlarmInterval = testAlarmInterval;
        this.apn = apn;
        this.alarmSerialNumber = alarmSerialNumber;
        this.pingSerialNumber = pingSerialNumber;
        this.username = username;
        this.password = password;
        this.ipacsHexAlarmType = ipacsHexAlarmType;

        // Converts seconds to milliseconds with int arithmetic, so 10 becomes 10000. Inputs above
        // 2147483 seconds overflow.
        alarmConnectTimeoutMilliSecs = 1000 * alarmConnectTimeoutSecs;
        alarmReadtimeoutMilliSecs = 1000 * alarmReadTimeoutSecs;

        // version packs three bytes: bits 16–23, 8–15 and 0–7. For example, 0x010203 gives
        // "1.2.3". Bits above 23 are dropped by the masks.
        softwareVersion = ((version >> 16) & 0xff) + ".";
        softwareVersion += ((version >> 8) & 0xff) + ".";
        softwareVersion += ((version) & 0xff);

        this.writeSettingsEnabledForDevice = writeSettingsEnabledForDevice;
    }
}
