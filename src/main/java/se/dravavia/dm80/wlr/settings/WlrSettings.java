/*
 * WLR settings, where each enum constant pairs a configuration key with a default value. Each get
 * overload passes the constant's key and default to the matching SettingsHandler getter. The base
 * class is constructed with a fixed config file path and also exposes a fixed table name through
 * getDatabaseTableName. The boolean and string enums currently have no constants.
 */
package se.dravavia.dm80.wlr.settings;

import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.common.settings.SettingsHandler;

public class WlrSettings extends SettingsHandler {

    public enum WlrInt {
        
        DefaultLockTimeTx("WLR_DEFAULT_LOCKTIME_FOR_TX", 60),
        Port("IP_REMOTE_PORT", 8887),
        PacketTrainTimeoutMs("PACKET_TRAIN_TIMEOUT_MS", 5000),
        /**
         * 60 * 1000 gives 60000 milliseconds, which is one minute.
         */
        SocketBlockTimeMs("SOCKET_BLOCKTIME_MS", 60 * 1000);
        
        private final int DEFAULT;
        private final String FIELD;
        
        WlrInt(String field, int defaultValue) {
            this.FIELD = field;
            this.DEFAULT = defaultValue;
        }
    }


    public enum WlrBool {
        /**
         * The lone semicolon lets an enum with fields and a constructor declare no constants.
         */
        ;

        private final boolean DEFAULT;
        private final String FIELD;

        WlrBool(String field, boolean defaultValue) {
            this.FIELD = field;
            this.DEFAULT = defaultValue;
        }
    }


    public enum WlrString {
        ;

        private final String DEFAULT;
        private final String FIELD;

        WlrString(String field, String defaultValue) {
            this.FIELD = field;
            this.DEFAULT = defaultValue;
        }
    }


    private static final String CONFIG_FILE_DEFAULT = "/etc/dm80/wlrConf.xml";

    
    private WlrSettings() {
        super(CONFIG_FILE_DEFAULT);
    }

    
    /**
     * For example, get(WlrInt.Port) asks getInteger for IP_REMOTE_PORT with a default of 8887.
     */
    public int get(WlrInt setting){
        return getInteger(setting.FIELD, setting.DEFAULT);
    }

    
    public boolean get(WlrBool setting){
        return getBoolean(setting.FIELD, setting.DEFAULT);
    }

    
    public String get(WlrString setting){
        return getString(setting.FIELD, setting.DEFAULT);
    }
    
    
    /**
     * Returns a new instance on every call instead of a cached one. The constructor is private, so
     * this is the only way to obtain an instance.
     */
    public static WlrSettings getInstance() {
        return new WlrSettings();
    }
    
  
    @Nullable
    protected String getDatabaseTableName() {
        return "WlrConf";
    }
}
