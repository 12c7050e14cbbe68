/*
 * Builds routing header strings of the form ((key=value;key=value;)) that MessageInfo parses back
 * into fields. A Builder opens the text with the start marker, each call appends one key=value;
 * pair in call order, and build closes it with the end marker. Type maps each direction to the
 * text actually written, which is what the parsing side stores and compares.
 */
package se.dravavia.dm80.common.queue;

/**
 * Note that the full string should end with ((param1=value1; ... param2=value1;))
 */
public class Header
{
    /**
     * Parsing takes the text between the first (( and the first )), skipping two characters for
     * this marker.
     */
    public static final String START_MARKER = "((";
    public static final String END_MARKER = "))";
    public static final String VALUE_SEPARATOR = "=";
    public static final String PARAM_SEPARATOR = ";";

    // Keys
    public static final String TO_TYPE = "TO_TYPE";
    public static final String TO_DATA = "TO_DATA";
    public static final String FROM_TYPE = "FROM_TYPE";
    public static final String FROM_DATA = "FROM_DATA";
    public static final String TIMEOUT = "TIMEOUT";
    public static final String USETIMEOUT = "USETIMEOUT";
    public static final String ALARM_PRIORITY = "alarmPriority";
    public static final String ALARM_NR = "alarmNr";
    public static final String CALLMANAGER_ID = "callmanagerId";

    // Status codes set from the message processing
    public static final String MESSAGEID_TIMEDOUT = "MESSAGEID_TIMEDOUT";
    public static final String MESSAGE_CYCLE_COMPLETED = "MESSAGE_CYCLE_COMPLETED";
    public static final String MESSAGE_IGNORE_SEND = "MESSAGE_IGNORE_SEND";


    /**
     * Static factory named like the class; returns a new Builder whose text already starts with
     * the start marker.
     */
    public static Builder Builder()
    {
        return new Builder();
    }

    /**
     * Enum for the direction in a send message.
     */
    public enum Type
    {
        /**
         * The written name can differ from the constant: CallManager writes Callmanager and Gprs
         * writes GprsClient.
         */
        Cobs("Cobs"),
        CallManager("Callmanager"),
        Gprs("GprsClient"),
        IP("IP"),
        TES ("IP_Tes");

        private final String name;

        Type(String name)
        {
            this.name = name;
        }
        public String getName()
        {
            return name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static class Builder
    {

        StringBuilder sb = new StringBuilder();

        public Builder()
        {
            sb.append(Header.START_MARKER);
        }

        // Example: to(Type.IP, "x").from(Type.CallManager, null) appends
        // TO_TYPE=IP;TO_DATA=x;FROM_TYPE=Callmanager;FROM_DATA=null;.
        public Builder to(Type to, Object data)
        {
            return toType(to).toData(data);
        }

        public Builder to(String to, Object data)
        {
            return toType(to).toData(data);
        }

        public Builder from(Type from, String data)
        {
            return fromType(from).fromData(data);
        }

        public Builder from(String from, String data)
        {
            return fromType(from).fromData(data);
        }

        public Builder toType(Type to)
        {
            // A null type writes TO_TYPE= with no value, which MessageInfo reads back as an empty
            // string.
            return add(TO_TYPE, to != null ? to.getName() : "");
        }

        public Builder toType(String to)
        {
            return add(TO_TYPE, to != null ? to : "");
        }

        public Builder toData(Object toData)
        {
            // String.valueOf turns a null object into the text null, so a null destination is
            // written as TO_DATA=null;.
            return add(TO_DATA, String.valueOf(toData));
        }

        public Builder fromType(Type from)
        {
            return add(FROM_TYPE, from != null ? from.getName() : "");
        }

        public Builder fromType(String from)
        {
            return add(FROM_TYPE, from != null ? from : "");
        }

        public Builder fromData(String fromData)
        {
            return add(FROM_DATA, fromData);
        }

        // Written under the lowercase key alarmPriority, which MessageInfo does not match itself
        // and passes to readCustomParameter.
        public Builder priority(int prio) { return add(ALARM_PRIORITY, prio); }

        public Builder completed() { return add(MESSAGE_CYCLE_COMPLETED,1); }

        // Writes TIMEOUT=0;USETIMEOUT=0;.
        public Builder noTimeout() { return (timeout(0)).useTimeout(false); }

        public Builder useTimeout(int timeout) {
            return useTimeout((long) timeout);
        }

        public Builder useTimeout(long timeout) {
            // Only positive values enable the timeout: useTimeout(30) writes
            // TIMEOUT=30;USETIMEOUT=1;, while 0 or -5 falls back to noTimeout.
            if (timeout > 0) {
                return (timeout(timeout)).useTimeout(true);
            }
            return noTimeout();
        }

        private Builder timeout(long timeout) { return add(TIMEOUT, timeout); }

        private Builder useTimeout(boolean useTimeout) { return add(USETIMEOUT, useTimeout ? 1 : 0);}

        private Builder add(String key, int value)
        {
            return add(key, String.valueOf(value));
        }
        private Builder add(String key, long value)
        {
            return add(key, String.valueOf(value));
        }
        private Builder add(String key, String value)
        {
            // Values are not escaped; a value containing ; or = is split at those characters when
            // MessageInfo parses it, and one containing )) ends the header early.
            sb.append(key).append(VALUE_SEPARATOR).append(value).append(PARAM_SEPARATOR);
            return this;
        }

        public String build()
        {
            // Each call appends another end marker, so a second build returns text ending in )))).
            sb.append(Header.END_MARKER);
            return sb.toString();
        }

        public Builder custom(String key, String value)
        {
            return add(key, value);
        }
        public Builder custom(String key, int value)
        {
            return add(key, value);
        }

        public Builder extra(String extraHeaders)
        {
            // Appended verbatim with no separator added, so the caller must supply the trailing ;
            // itself, as reversedHeader does.
            sb.append(extraHeaders);
            return this;
        }

        public Builder alarmNumber(String alarmSerialNumber) { return add(ALARM_NR, alarmSerialNumber); }
    }
}
