/*
 * Declares the call manager's tunable settings as three typed enums, each entry pairing a lookup
 * key with a fallback value, and reads them through the SettingsHandler base class. A caller
 * obtains a handler with getInstance and then calls the get overload that matches the enum type.
 * Each overload passes the entry's key and default on to the base class's typed getter. The
 * handler is tied to the callManager.xml path and to the table name CallManagerConf.
 */
package se.dravavia.dm80.callmanager.everything;

import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.common.settings.SettingsHandler;

public class CallManagerSettings extends SettingsHandler {
    /**
     * Integer settings, whose units are carried only in the key names (MINUTES, SECS, MS, HOURS);
     * entries without a unit suffix, such as TIMEOUT_BEFORE_STARTSIGNAL, must be read with their
     * callers.
     */
    public enum CallManagerInt {

        ALARM_SEPARATION_LIMIT_MINUTES("ALARM_SEPARATION_LIMIT_MINUTES", 30),
        COBS_SLEEP_TIME_SECS_BEFORE_REDIAL("COBS_SLEEP_TIME_SECS_BEFORE_REDIAL", 2),
        COMMON_MESSAGE_TIMEOUT_HOURS("COMMON_MESSAGE_TIMEOUT_HOURS", 24),
        DTMFANSWER_TIMEOUT_SECS("DTMFANSWER_TIMEOUT_SECS", 30),
        DTMF_lengthOfDTMFTone("DTMF_lengthOfDTMFTone", 140),
        DTMF_requestTimeOutInSeconds("DTMF_requestTimeOutInSeconds", 5),
        DTMF_timeBetweenTonesInMs("DTMF_timeBetweenTonesInMs", 140),
        DTMF_timeOutForEachDigitInMilliSeconds("DTMF_timeOutForEachDigitInMilliSeconds", 500),
        ERRORCHECKING_MAX_WAITTIME_FOR_DTMF_MS("ERRORCHECKING_MAX_WAITTIME_FOR_DTMF_MS", 10000),
        LANGUAGE_ID("LANGUAGE_ID", 9),
        MAXIMUM_VISIT_LENGTH_MINS("MAXIMUM_VISIT_LENGTH_MINS", 180),
        MAXSPEECHTIME_MINUTES("MAXSPEECHTIME_MINUTES", 30),
        MAX_COBS_CALL_LENGTH_SECS("MAX_COBS_CALL_LENGTH_SECS", 1000),
        PAUS_BETWEEN_DTMF_MESS_MS("PAUS_BETWEEN_DTMF_MESS_MS", 500),
        PNC_PROTOCOL("PNC_PROTOCOL", 0),
        POLL_TIME_MS("POLL_TIME_MS", 500),
        /**
         * The default is 2 * 60 + 1, which is 121 seconds, one second over two minutes.
         */
        PT_ALARM_WAIT_ASSIGN_ACK_SECONDS("PT_ALARM_WAIT_ASSIGN_ACK_SECONDS", 2 * 60 + 1),
        PT_MAXLOGOFFTIME_DURING_CALL_MINS("PT_MAXLOGOFFTIME_DURING_CALL_MINS", 15),
        /**
         * The default is 10 * 60, which is 600 seconds.
         */
        SCAIP_ALARM_VALIDITY_TIMEOUT_SECS("SCAIP_ALARM_VALIDITY_TIMEOUT_SECS", 10 * 60),
        SCAIP_CALLBACK_DELAY_SECS("SCAIP_CALLBACK_DELAY_SECS", 15),
        SCAIP_TESTMODE("SCAIP_TESTMODE", 0),
        STORE_SOFTWARE_LEVEL("STORE_SOFTWARE_LEVEL", 0),
        TIMEOUT_ACCEPT_ALARM_SECS("TIMEOUT_ACCEPT_ALARM_SECS", 10),
        TIMEOUT_ACKNOWLEDGE_ALARM_SECS("TIMEOUT_ACKNOWLEDGE_ALARM_SECS", 10),
        TIMEOUT_BEFORE_STARTSIGNAL("TIMEOUT_BEFORE_STARTSIGNAL", 1000),
        TIMEOUT_BRIDGE_MS("TIMEOUT_BRIDGE_MS", 60000),
        TIMEOUT_REDIRECT_CALL_SECS("TIMEOUT_REDIRECT_CALL_SECS", 30),
        TIMEOUT_REVOKE_ALARM_SECS("TIMEOUT_REVOKE_ALARM_SECS", 10),
        numberDigitsAntenna("numberDigitsAntenna", 0),
        numberOfRetriesOfBrokenMessage("numberOfRetriesOfBrokenMessage", 3),
        /**
         * The default is 1*60, which is 60 minutes, so one call per hour unless configured
         * otherwise.
         */
        PNC_ALARM_FILTRATION_API_CALL_INTERVAL_MINUTES("PNC_ALARM_FILTRATION_API_CALL_INTERVAL_MINUTES", 1*60),
        PNC_ALARM_SUPPRESSION_API_CALL_INTERVAL_MINUTES("PNC_ALARM_SUPPRESSION_API_CALL_INTERVAL_MINUTES", 1*60),
        SCAIP_ANSWER_SLEEP_TIME_MILLIS("SCAIP_ANSWER_SLEEP_TIME_MILLIS", 0)
        ;

        /**
         * FIELD is the key that is actually looked up, kept apart from the constant name, so
         * renaming a constant keeps its stored key only if this string is left unchanged.
         */
        private final String FIELD;
        private final int DEFAULT;

        CallManagerInt(String field, int def) {
            FIELD = field;
            DEFAULT = def;
        }

    }

    public enum CallManagerBool {
        ANTENNA_CHECKSUM("ANTENNA_CHECKSUM", true),
        ANTENNA_WITH_CAMILLO("ANTENNA_WITH_CAMILLO", false),
        ASTERISK_JAVA_MUTED("ASTERISK_JAVA_MUTED", false),
        COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE("COBS_REQUEST_PATIENTINFO_FROM_TES_ACTIVE", false),
        DAHDI_WITH_ISDN("DAHDI_WITH_ISDN", false),
        DM80_againstPNC("DM80_againstPNC", false),
        MESSAGE_TO_TEXT_ENABLED("MESSAGE_TO_TEXT_ENABLED", true),
        NO_POLARITY_SWITCH("NO_POLARITY_SWITCH", false),
        PNC_SCAIP_TO_IPACS_OVERRIDE("PNC_SCAIP_TO_IPACS_OVERRIDE", true),
        USE_DTMF_FOR_ANSWER_AND_HANGUP("USE_DTMF_FOR_ANSWER_AND_HANGUP", false)
        ;

        private final String FIELD;
        private final boolean DEFAULT;

        CallManagerBool(String field, boolean def) {
            FIELD = field;
            DEFAULT = def;
        }
    }

    /**
     * String settings; several entries pass null or "" as their fallback, so callers must cope
     * with whatever getString returns when the key is absent.
     */
    public enum CallManagerString {
        ASTERISK_JAVA_VERBOSITY("ASTERISK_JAVA_VERBOSITY", "WARNING"),
        CHANNEL_TECHNOLOGY_NAME("CHANNEL_TECHNOLOGY_NAME", "Zap"),
        MESSAGE_TO_TEXT_EMAILADDRESSES("MESSAGE_TO_TEXT_EMAILADDRESSES", ""),
        PNCIP_CENTREID("PNCIP_CENTREID", null),
        PNCIP_PABXNUMBER("PNCIP_PABXNUMBER", null),
        PNCIP_SERVERID("PNCIP_SERVERID", null),
        SCAIP_ALARMCENTRAL_GSMNUMBER("SCAIP_ALARMCENTRAL_GSMNUMBER", ""),
        /**
         * The hour limit is kept as the string "24", so a caller must parse it before using it as
         * a number.
         */
        UNFINISHED_VISIT_TRACKING_LIMIT_HOURS("UNFINISHED_VISIT_TRACKING_LIMIT_HOURS", "24"),
        PNC_ALARM_FILTRATION_API_URL("PNC_ALARM_FILTRATION_API_URL", null),
        PNC_ALARM_SUPPRESSION_API_URL("PNC_ALARM_SUPPRESSION_API_URL", null),
        ;

        private final String FIELD;
        private final String DEFAULT;

        CallManagerString(String field, String def) {
            FIELD = field;
            DEFAULT = def;
        }
    }

    /**
     * A fixed absolute path handed to the base class; there is no constructor that takes another
     * path.
     */
    private final static String CONFIG_FILE_DEFAULT = "/etc/dm80/callManager.xml";
    private CallManagerSettings() {
        super(CONFIG_FILE_DEFAULT);
    }

    /**
     * Passes the entry's key and default to getInteger; the same pattern holds for the boolean and
     * string overloads below.
     */
    public int get(CallManagerInt setting) {
        return getInteger(setting.FIELD, setting.DEFAULT);
    }

    public boolean get(CallManagerBool setting) {
        return getBoolean(setting.FIELD, setting.DEFAULT);
    }

    public String get(CallManagerString setting) {
        return getString(setting.FIELD, setting.DEFAULT);
    }

    /**
     * Builds a new handler on each call, since no instance is cached here, so any setup the base
     * constructor does is repeated every time.
     */
    public static CallManagerSettings getInstance() {
        return new CallManagerSettings();
    }

    @Nullable
    protected String getDatabaseTableName() {
        return "CallManagerConf";
    }
}
