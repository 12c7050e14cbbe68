/*
 * Gives typed access to the general server's settings through SettingsHandler, which is handed the
 * XML file path and the database table name CobsConf. Each enum constant pairs a setting key with
 * a default value, and the overloaded get methods pass that pair to the handler's getInteger,
 * getBoolean or getString. Only CobsInt has constants; CobsBool and CobsString are empty.
 */
package se.dravavia.dm80.generalserver.cobs;

import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.common.settings.SettingsHandler;

public class CobsSettings extends SettingsHandler {
    private static final String CONFIG_FILE_DEFAULT = "/etc/dm80/cobsConf.xml";

    /**
     * Various configurable variables can be set with integers.
     */
    public enum CobsInt {
        /**
         * The default is 300 seconds, which is five minutes; BlockTimeSecs uses the same default.
         */
        TimeOutSecs("GENERAL_TIMEOUT_SECS", 5 * 60),
        DetectHackerTimeSpanSecs("GENERAL_detectHackerTimeSpanSeconds", 60),
        MaxHackAttempts("GENERAL_maxHackAttempts", 5),
        BlockTimeSecs("GENERAL_blockTimeSeconds", 5 * 60),
        MaxResponseTimeoutSecs("GENERAL_maxResponseTimeoutSecs", 15);

        /**
         * The fallback value that is passed together with FIELD to the handler when this setting
         * is read.
         */
        private final int DEFAULT;
        private final String FIELD;

       CobsInt(String field, int defaultValue) {
            FIELD = field;
            DEFAULT = defaultValue;
        }
    }

    /**
     * Various configurable variables can be set with booleans.
     */
    public enum CobsBool  {
        ;

        private final boolean DEFAULT;
        private final String FIELD;

       CobsBool(String field, boolean defaultValue) {
            FIELD = field;
            DEFAULT = defaultValue;
        }
    }

    /**
     * Various configurable variables can be set with strings.
     */
    public enum CobsString {
        ;

        private final String DEFAULT;
        private final String FIELD;

       CobsString(String field, String defaultValue) {
            FIELD = field;
            DEFAULT = defaultValue;
        }
    }

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private CobsSettings() {
        super(CONFIG_FILE_DEFAULT);
    }

    /**
     * Each overload passes the constant's key and default to the matching SettingsHandler getter.
     */
    public int get(CobsInt setting) {
        return getInteger(setting.FIELD, setting.DEFAULT);
    }

    public boolean get(CobsBool setting) {
        return getBoolean(setting.FIELD, setting.DEFAULT);
    }

    public String get(CobsString setting) {
        return getString(setting.FIELD, setting.DEFAULT);
    }

    /**
     * Builds a new instance, and so a new handler for the same file, on every call.
     */
    public static CobsSettings getInstance() {
        return new CobsSettings();
    }

    @Nullable
    @Override
    protected String getDatabaseTableName() {
        return "CobsConf";
    }
}
