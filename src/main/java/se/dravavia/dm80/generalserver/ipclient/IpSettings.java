/*
 * Defines typed keys for IP-connection settings, each pairing a configuration field name with a
 * default value. The get overloads pass that pair to the inherited SettingsHandler lookups and
 * return the result. The base class is given a fixed XML file path and a database table name to
 * read from.
 */
package se.dravavia.dm80.generalserver.ipclient;

import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.common.settings.SettingsHandler;

/**
 * {@link SettingsHandler} for configuration belonging to IP-connections.
 */
public class IpSettings extends SettingsHandler {

    /**
     * Units follow the suffix: Secs are seconds, Ms milliseconds, Minutes minutes.
     */
    public enum IpInt {
        MaxResponseTimeoutSecs("IPCLIENT_maxResponseTimeoutSecs", 30),
        MaxConnectionTimeoutSecs("IPCLIENT_maxConnectionTimeoutSecs", 60),
        DetectHackerTimeSpanSecs("IPCLIENT_detectHackerTimeSpanSeconds", 60),
        MaxHackAttempts("IPCLIENT_maxHackAttempts", 5),
        /**
         * 5 * 60 gives 300 seconds.
         */
        BlockTimeSecs("IPCLIENT_blockTimeSeconds", 5 * 60),
        ListenerPort("IPCONNECTIONLISTENER_IPPORT", 4545),
        ThreadAliveDelayMs("IPWORKER_DELAY_MS_BEFORE_PRINTING_THREAD_IS_ALIVE", 4 * 1000),
        StatusRepeatIntervalMs("IPWORKER_REPEAT_INTERVAL_MS_TO_PRINT_CLIENTSTATUS", 20 * 1000),
        MainWorkIntervalMs("IPWORKER_REPEAT_INTERVAL_MS_MAIN_WORK", 200),
        /**
         * 24 * 60 gives 1440 minutes, one day.
         */
        AlarmMonitorMaxMinutesBeforeDelete("ALARMMONITOR_MAX_MINUTES_OLD_BEFORE_DELETION", 24 * 60);

        private final int DEFAULT;
        private final String FIELD;

        IpInt(String field, int defaultValue) {
            this.FIELD = field;
            this.DEFAULT = defaultValue;
        }
    }

    public enum IpBool {
        /**
         * No constants are declared, so get(IpBool) has no key to look up.
         */
        ;

        private final boolean DEFAULT;
        private final String FIELD;

        IpBool(String field, boolean defaultValue) {
            this.FIELD = field;
            this.DEFAULT = defaultValue;
        }
    }

    public enum IpString {
        ;

        private final String DEFAULT;
        private final String FIELD;

        IpString(String field, String defaultValue) {
            this.FIELD = field;
            this.DEFAULT = defaultValue;
        }
    }


    private IpSettings() {
        super(CONFIG_FILE_DEFAULT);
    }

    public int get(IpInt i) {
        return getInteger(i.FIELD, i.DEFAULT);
    }

    public boolean get(IpBool b) {
        return getBoolean(b.FIELD, b.DEFAULT);
    }

    public String get(IpString s) {
        return getString(s.FIELD, s.DEFAULT);
    }

    /**
     * Builds a new instance on every call rather than returning a shared one.
     */
    public static IpSettings getInstance() {
        return new IpSettings();
    }

    /**
     * A compile-time constant, so the constructor can use it although it is declared further down.
     */
    private static final String CONFIG_FILE_DEFAULT = "/etc/dm80/ipConnectionsConf.xml";

    @Nullable
    @Override
    protected String getDatabaseTableName() {
        return "IpConnectionsConf";
    }
}
