package se.dravavia.dm80.generalserver.gprs;

import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.common.settings.SettingsHandler;

/**
 * <p>This class provides all the available gprs settings
 * Use the Public enums for fetching the settings
 *
 */
public class GprsSettings extends SettingsHandler {

    private static final String CONFIG_FILE_DEFAULT = "/etc/dm80/gprsConf.xml";

    /**
     * Each constant pairs a settings key with the default passed to getInteger. Units follow the
     * comment or the name. TimeToStoreFinishedVisits is 60 * 60 * 12 = 43200 seconds, which is 12
     * hours.
     */
    public enum GprsInt {
        /** The time in seconds to wait for the phone to knock on the door. */
        ClientTimeout("GPRSCLIENT_TIMEOUT_SECS", 300),

        /** The time to wait (in seconds) before detecting a hacker. */
        DetectHackerTimeSpanSecs("GPRSCLIENT_detectHackerTimeSpanSeconds", 60),

        /**  The number of allowed pincode failures within timeframe. */
        MaxHackAttempts("GPRSCLIENT_maxHackAttempts", 5),

        /** The time to block a client in seconds. */
        BlockTimeSecs("GPRSCLIENT_blockTimeSeconds", 300),

        /** Timeout in seconds for incoming calls. */
        IncomingCallTimeoutSecs("GPRSCLIENT_INCOMINGCALL_TIMEOUT_SECS", 100),

        /** Max allowed response delay. */
        MaxResponseTimeoutSecs("GPRSCLIENT_maxResponseTimeoutSecs", 15),

        /** Time in seconds for storing finished visits in database. */
        TimeToStoreFinishedVisits("GPRSCLIENT_TimeToStoreFinishedVisits", 60 * 60 * 12),

        /** Time in seconds to wait for Ipcom response [alarm clients]. */
        IpcomQuestionTimeoutSecs("GPRS_CLIENT_IPCOM_QUESTION_TIMEOUT_SECS", 80),

        /** Number of rows that will be stored in database when debugging. */
        DebugDbMaxRows("GPRSCLIENT_DEBUG_DBTABLE_MAXROWS", 100),

        ListenerPort("GPRSLISTENER_IPTRAFFIC_PORT", 10000),

        /**
         * In milliseconds, unlike the second-based values above.
         */
        ThreadAliveDelayMs("GPRSQUEUEHANDLER_DELAY_MS_BEFORE_PRINTING_THREAD_IS_ALIVE", 4000);

        private final int DEFAULT;
        private final String FIELD;

       GprsInt(String field, int defaultValue) {
            FIELD = field;
            DEFAULT = defaultValue;
        }
    }

    /**
     * Boolean keys with their defaults. Every default is false, so each option is off unless set.
     */
    public enum GprsBool {
        /** Set to true to use phoniro. */
        UsePhoniro("GPRSCLIENT_Use_Phoniro", false),

        /** Should the version check be done at the beginning of every visit. */
        VersionCheck("GPRSCLIENT_Version_Check", false),

        /** Enables debug mode in the general server. */
        Debug("GPRSCLIENT_DEBUG", false),

        StartVisitMobiLarm("GPRSCLIENT_START_VISIT_MOBILARM", false),

        /** Alarm's won't be sent to Ipcom. */
        InternalWithoutIpcom("GPRSCLIENT_INTERNAL_WITHOUT_IPCOM", false);

        private final boolean DEFAULT;
        private final String FIELD;

        GprsBool(String field, boolean defaultValue) {
            FIELD = field;
            DEFAULT = defaultValue;
        }
    }

    /**
     * String keys with the defaults passed to getString.
     */
    public enum GprsString {
        /** The newest version of app. */
        RequiredAppVersion("GPRSCLIENT_RequiredAppVersion", "0.13.89"),

        /** Location to the jad file. */
        RequiredAppUrl("GPRSCLIENT_RequiredAppUrl", "http://mobile.vendor.example/mobile/phones/app.jad"),

        RequiredAppUrlNFC("GPRSCLIENT_RequiredAppUrlNFC", "http://mobile.vendor.example/mobile/nokia 6212/app.jad");

        private final String DEFAULT;
        private final String FIELD;

        GprsString(String field, String defaultValue) {
            FIELD = field;
            DEFAULT = defaultValue;
        }
    }

    /**
     * Private, so instances come from getInstance, always with the fixed config file path.
     */
    private GprsSettings() {
        super(CONFIG_FILE_DEFAULT);
    }

    /** Get the integer settings. */
    public int get(GprsInt setting) {
        return getInteger(setting.FIELD, setting.DEFAULT);
    }

    /** Get the boolean settings. */
    public boolean get(GprsBool setting) {
        return getBoolean(setting.FIELD, setting.DEFAULT);
    }

    /** Get the string settings. */
    public String get(GprsString setting) {
        return getString(setting.FIELD, setting.DEFAULT);
    }

    /**
     * Builds a new instance on every call rather than sharing one.
     */
    public static GprsSettings getInstance() {
        return new GprsSettings();
    }

    /**
     * Nullable by contract, though this class always returns the GprsConf table name.
     */
    @Nullable
    @Override
    protected String getDatabaseTableName() {
        return "GprsConf";
    }
}
