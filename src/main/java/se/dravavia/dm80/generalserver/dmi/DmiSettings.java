/*
 * Binds the DMI configuration keys and their defaults to SettingsHandler, which is constructed
 * with /etc/dm80/dmiConf.xml and given DmiConf as its database table name. Each enum constant
 * carries the key string and default passed to the matching typed getter.
 */
package se.dravavia.dm80.generalserver.dmi;

import se.dravavia.dm80.common.settings.SettingsHandler;

public class DmiSettings extends SettingsHandler {
    private static final String CONFIG_FILE_DEFAULT = "/etc/dm80/dmiConf.xml";

    public enum DmiInt {
        LostConnectionPauseBeforeRetryMs("DMI_LOST_CONNECTION_PAUSETIME_BEFORE_RETRY_MS", 3000),
        ReadEveryMs("DMI_READ_EVERY_MS", 3000),
        CloseCoilDelayMs("DMI_CLOSE_COIL_DELAY_MS", 0),
        AllCoilOn("DMI_ALL_COIL_ON", 0);

        private final String FIELD;
        private final int DEFAULT;

        private DmiInt(String field, int defaultValue) {
            FIELD = field;
            DEFAULT = defaultValue;
        }
    }

    public enum DmiBoolean {
        SampleString("FIELD", false);

        private final String FIELD;
        private final boolean DEFAULT;

        private DmiBoolean(String field, boolean defaultValue) {
            FIELD = field;
            DEFAULT = defaultValue;
        }
    }

    public enum DmiString {
        /**
         * With these empty defaults, Dmi32ClientStarter finds only empty entries and starts no
         * channels.
         */
        Ips("DMI_COMMALIST_IPS", ""),
        PinCountUsed("DMI_COMMALIST_PINCOUNT_USED", ""),
        AlarmTriggerLevels("DMI_COMMALIST_ALARMTRIGGERLEVELS", "");

        private final String FIELD;
        private final String DEFAULT;

        private DmiString(String field, String defaultValue) {
            FIELD = field;
            DEFAULT = defaultValue;
        }
    }

    private DmiSettings() {
        super(CONFIG_FILE_DEFAULT);
    }

    /**
     * Hands the constant's key and default to the inherited getInteger. The two sibling overloads
     * do the same with getBoolean and getString.
     */
    public int get(DmiInt setting) {
        return getInteger(setting.FIELD, setting.DEFAULT);
    }

    public boolean get(DmiBoolean setting) {
        return getBoolean(setting.FIELD, setting.DEFAULT);
    }

    public String get(DmiString setting) {
        return getString(setting.FIELD, setting.DEFAULT);
    }

    /**
     * Returns a new instance on every call rather than a shared one.
     */
    public static DmiSettings getInstance() {
        return new DmiSettings();
    }


    @Override
    protected String getDatabaseTableName() {
        return "DmiConf";
    }

}
