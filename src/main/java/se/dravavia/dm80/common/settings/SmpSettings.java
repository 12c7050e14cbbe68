/*
 * Typed access to SMP settings. Each enum constant pairs a stored key with a default, and the get
 * overloads hand both to SettingsHandler's lookups. The constructor points the base class at a
 * fixed XML path, and the SmpConf table supplies settings once that file has been migrated.
 * getInstance builds a new object on every call, so each call re-reads the file or the table.
 */
package se.dravavia.dm80.common.settings;

import org.jetbrains.annotations.Nullable;

public class SmpSettings extends SettingsHandler {

    private static final String CONFIG_FILE_DEFAULT = "/etc/dm80/smp.xml";

    /**
     * Each name here is the key looked up in the stored properties; the number is returned when
     * the key is missing or not an integer.
     */
    public enum SmpInt {
        AlarmConnectTimeoutSecs("Alarm_ConnectTimeout_secs", 10),
        AlarmReadTimeoutSecs("Alarm_ReadTimeout_secs", 15),
        PingConnectTimeoutSecs("Ping_ConnectTimeout_secs", 5),
        PingReadTimeoutSecs("Ping_ReadTimeout_secs", 15),
        BufferedPingsMaxCountBeforeSend("Buffered_pings_maxcount_before_send", 100),
        BufferedPingsSendIntervalSecs("Buffered_pings_sendInterval_secs", 2),
        MaxHeartbeatsPerTransfer("Smp_Webservice_Max_Heartbeats_Per_Transfer", 100),
        StatisticsInternetClockFetchIntervalSecs("Statistics_InternetClock_FetchIntervalSecs", 120);

        private final String FIELD;
        private final int DEFAULT;

        SmpInt(String field, int defaultValue) {
            this.FIELD = field;
            this.DEFAULT = defaultValue;
        }
    }

    /**
     * Besides true and false, a stored value of 1 also reads as true; see
     * SettingsHandler.getBoolean.
     */
    public enum SmpBool {
        UsePingDbBuffering("UsePingDbBuffering", false),
        SendClientIPInPing("SMP_SendClientIP_in_Ping", false),
        SendClientIPInPoll("SMP_SendClientIP_in_Poll", false);

        private final String FIELD;
        private final boolean DEFAULT;

        SmpBool(String field, boolean defaultValue) {
            this.FIELD = field;
            this.DEFAULT = defaultValue;
        }
    }

    public enum SmpString {
        /**
         * These defaults are null, so get returns null for any of these keys that is not stored.
         */
        Username("SMP_Username", null),
        Password("SMP_password", null),
        URLStage("URLStage", null),
        URLProduction("URLProduction", null),
        StatisticsServer1("SMP_statisticsServer1", null),
        StatisticsServer2("SMP_statisticsServer2", null),
        /**
         * The only string key with a non-null default, so get always returns a value for it.
         */
        PingOrPoll("PingOrPoll", "ping");

        private final String FIELD;
        private final String DEFAULT;

        SmpString(String field, String defaultValue) {
            this.FIELD = field;
            this.DEFAULT = defaultValue;
        }
    }

    private SmpSettings() {
        super(CONFIG_FILE_DEFAULT);
    }

    public int get(SmpInt setting) {
        return getInteger(setting.FIELD, setting.DEFAULT);
    }

    public boolean get(SmpBool setting) {
        return getBoolean(setting.FIELD, setting.DEFAULT);
    }

    public String get(SmpString setting) {
        return getString(setting.FIELD, setting.DEFAULT);
    }

    /**
     * No caching: every call repeats the file check and the database or XML read.
     */
    public static SmpSettings getInstance() {
        return new SmpSettings();
    }

    @Nullable @Override
    protected String getDatabaseTableName() {
        // Non-null, which turns on XML-to-database migration and database loading for these
        // settings.
        return "SmpConf";
    }
}
