/*
 * Exposes the system watch configuration as typed lookups on top of SettingsHandler. Each enum
 * constant pairs a setting key with a default value, and the matching get overload passes both to
 * the superclass getter for that type. Configuration comes from a fixed XML path and a database
 * table name, both handed to the superclass.
 */
package se.dravavia.dm80.systemwatch;

import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.common.settings.SettingsHandler;

public class WatchSettings extends SettingsHandler {
    /**
     * Handed to the superclass by the private constructor, so every instance uses this path.
     */
    private static final String CONFIG_FILE_DEFAULT = "/etc/dm80/systemWatch.xml";

    /**
     * Units are carried only in each key's name, so callers must convert seconds, minutes or hours
     * themselves.
     */
    public enum WatchInt {
        SystemWatchSleepTimeBetweenTestsSecs("SYSTEMWATCH_SleeptimeSecsBetweenTests", 30),
        TimeOutForPhoneLineTestsSecs("SYSTEMWATCH_TimeOutInSecondsForPhoneLineTest", 600),
        TimeOutPerChannelSecs("SYSTEMWATCH_TimeoutPerChannelSecs", 30),
        SleepSecsAfterHangupBeforeReset("SYSTEMWATCH_SLEEP_SECS_AFTER_HANGUP_BEFORE_RETEST",10),
        RetriesPerTestOfChannel("SYSTEMWATCH_RETRIES_PER_TEST_OF_CHANNEL",5),
        DelayBeforeTestingNextChannelSecs("SYSTEMWATCH_DelayBeforeTestingNextChannelSecs", 15),
        TimeSendToMmpMinutes("SYSTEMWATCH_TIME_SEND_TO_MMP_MINUTES", 60),
        TimeReportThresholdMin("SYSTEMWATCH_TIME_REPORT_THRESHOLD_MIN", 1),
        ProgramCheckerSleepTimeBetweenTestsSecs("ProgramChecker_SleeptimeSecsBetweenTests", 30),
        DATABASEWATCH_SLEEPTIME_BETWEEN_TESTS_SECS("DATABASEWATCH_SLEEPTIME_BETWEEN_TESTS_SECS", 30),
        DATABASEWATCH_LIMIT1_LIMITED_STORING_0__TO_100_PERCENT_INTEGER("DATABASEWATCH_LIMIT1_LIMITED_STORING_0__TO_100_PERCENT_INTEGER", 80),
        DATABASEWATCH_LIMIT2_NO_STORING_0_TO_100_PERCENT_INTEGER("DATABASEWATCH_LIMIT2_NO_STORING_0_TO_100_PERCENT_INTEGER", 90),
        /**
         * 259200 seconds is 72 hours, so three days of line usage data.
         */
        DATABASEWATCH_MAXAGE_SECONDS_OF_LINEUSAGEDATA_TO_KEEP("DATABASEWATCH_MAXAGE_SECONDS_OF_LINEUSAGEDATA_TO_KEEP", 259200),
        /**
         * 360 hours is fifteen days.
         */
        DATABASEWATCH_MAXAGE_HOURS_OF_ALARMLOG_TO_KEEP("DATABASEWATCH_MAXAGE_HOURS_OF_ALARMLOG_TO_KEEP", 360),
        DATABASEWATCH_SCAIP_MEETME_ALLOCATION_REMOVAL_TIMEOUT_MINUTES("DATABASEWATCH_SCAIP_MEETME_ALLOCATION_REMOVAL_TIMEOUT_MINUTES", 2),
        /**
         * 24*60 gives 1440 minutes, one day.
         */
        DATABASEWATCH_SCAIP_ALARMS_REMOVAL_TIMEOUT_MINUTES("DATABASEWATCH_SCAIP_ALARMS_REMOVAL_TIMEOUT_MINUTES", 24*60),
        DATABASEWATCH_MAXAGE_HOURS_OF_IPACSINFO_TO_KEEP("DATABASEWATCH_MAXAGE_HOURS_OF_IPACSINFO_TO_KEEP", 720);
        /**
         * Private, yet readable by the enclosing class's get overloads because the enum is nested.
         */
        private final int DEFAULT;
        private final String FIELD;

        WatchInt(String FIELD, int DEFAULT) {
            this.FIELD = FIELD;
            this.DEFAULT = DEFAULT;
        }
    }

    public enum WatchBool{
        DATABASEWATCH_MAXAGE_HOURS_ACTIVATION("DATABASEWATCH_MAXAGE_HOURS_ACTIVATION", true),
        DATABASEWATCH_IPACSINFO_REMOVAL("DATABASEWATCH_IPACSINFO_REMOVAL", true);

        private final boolean DEFAULT;
        private final String FIELD;

        WatchBool(String FIELD, boolean DEFAULT) {
            this.FIELD = FIELD;
            this.DEFAULT = DEFAULT;
        }
    }

    public enum WatchString {
        Name("SYSTEMWATCH_DM80_NAME","DM80"),
        MMP_ADDRESS("SYSTEMWATCH_MMP_ADDRESS", "mmp.example") ;

        private final String DEFAULT;
        private final String FIELD;

        WatchString(String FIELD, String DEFAULT) {
            this.FIELD = FIELD;
            this.DEFAULT = DEFAULT;
        }
    }


    /**
     * Private, so instances come only from getInstance.
     */
    private WatchSettings() {
        super(CONFIG_FILE_DEFAULT);
    }

    /**
     * Both the key and the enum's default go to getInteger, so a caller never supplies its own
     * fallback.
     */
    public int get(final WatchInt setting) {
        return getInteger(setting.FIELD, setting.DEFAULT);
    }

    public boolean get(final WatchBool setting){
        return getBoolean(setting.FIELD, setting.DEFAULT);
    }

    public String get(final WatchString setting){
        return getString(setting.FIELD, setting.DEFAULT);
    }

    /**
     * Each call constructs a new instance, which runs the superclass constructor again, rather
     * than reusing a shared one.
     */
    public static WatchSettings getInstance() {
        return new WatchSettings();
    }

    /**
     * Overrides the superclass hook with a fixed table name that is never null.
     */
    @Nullable
    @Override
    protected String getDatabaseTableName() {
        return "SystemWatchConf";
    }
}
