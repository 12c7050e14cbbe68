/*
 * Typed access to IPACS settings: three enums pair each setting's key name with its default value,
 * and the overloaded get methods pass both to the inherited SettingsHandler getters. Construction
 * gives the parent a fixed XML path, and the subclass names IpacsConf as its database table.
 */
package se.dravavia.dm80.ipacs.settings;

import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.common.settings.SettingsHandler;

public class IpacsSettings extends SettingsHandler{
    /**
     * Each integer constant holds the key to look up and the value used as the default argument;
     * onlineInterval, for example, passes "onlineInterval" with 720.
     */
    public enum IpacsInt{
        itwCount("itwCount",10),
        mainFwUpdateMode("mainFwUpdateMode",0),
        specialActionMode("specialActionMode",1),
        onlineInterval("onlineInterval",720),
        ipacs_rssi_guardtime("ipacs_rssi_guardtime",10),
        ipacs_rssi_processtime("ipacs_rssi_processtime",5),
        maxCallbackRetries("maxCallbackRetries",0),
        ;

        private final int DEFAULT;
        private final String FIELD;

        IpacsInt(String field, int defaultValue) {
            this.FIELD = field;
            this.DEFAULT = defaultValue;
        }
    }
    public enum IpacsBool{
        enableAudSpecialAction("enableAudSpecialAction",true),
        IPACS_Advanced_Logging("IPACS_Advanced_Logging",false),
        useIpacsAutoUpdater("useIpacsAutoUpdater",false),
        UseIpacsAgainstPNC("UseIpacsAgainstPNC",false),
        DisableRestoreOnPing("DisableRestoreOnPing",false),
        useNextInSequenceAfterCallbacks("useNextInSequenceAfterCallbacks",false),
        ;

        private final boolean DEFAULT;
        private final String FIELD;

        IpacsBool(String field, boolean defaultValue) {
            this.FIELD = field;
            this.DEFAULT = defaultValue;
        }
    }
    public enum IpacsString{
        /**
         * SampleString passes null as its default argument, unlike every other string constant.
         */
        SampleString("SampleString",null),
        aclFilesParentDir("aclFilesParentDir","/etc/dm80/acl-begin"),
        audFilesParentDir("audFilesParentDir","/var/lib/dm80/audfiles"),
        ;

        private final String DEFAULT;
        private final String FIELD;

        IpacsString(String field, String defaultValue) {
            this.FIELD = field;
            this.DEFAULT = defaultValue;
        }
    }


    /**
     * Path passed to the SettingsHandler constructor; it is the only file path this class
     * supplies.
     */
    private static final String CONFIG_FILE_DEFAULT = "/etc/dm80/ipacsConf.xml";


    /**
     * Private, so instances come only from getInstance.
     */
    private IpacsSettings() {
        super(CONFIG_FILE_DEFAULT);
    }

    /**
     * The enum type picks the overload, and each overload forwards FIELD and DEFAULT unchanged.
     */
    public int get(IpacsInt fetch){
        return getInteger(fetch.FIELD, fetch.DEFAULT);
    }

    public boolean get(IpacsBool fetch){
        return getBoolean(fetch.FIELD, fetch.DEFAULT);
    }

    public String get(IpacsString fetch){
        return getString(fetch.FIELD,fetch.DEFAULT);
    }

    @Nullable
    @Override
    protected String getDatabaseTableName() {
        return "IpacsConf";
    }


    /**
     * Builds a new IpacsSettings on every call instead of caching one, so the parent constructor
     * runs again each time.
     */
    public static IpacsSettings getInstance(){
        return new IpacsSettings();
    }
}
