/*
 * Parses a queued message whose routing header sits between (( and )) into public fields, then
 * takes a MessageID value and any trailing XML from the same text. The constructor locates the
 * markers, reads each key=value pair in order, matches known keys case-insensitively and hands the
 * rest to readCustomParameter. Missing or empty values fall back to per-key defaults, two of which
 * subclasses can override. reversedHeader builds a reply header from the parsed routing fields.
 */
package se.dravavia.dm80.common.queue;

import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.utility.StringUtils;
import se.dravavia.dm80.common.utility.XmlUtils;

public class MessageInfo {
    protected SttLogger logger = SttLogger.getLogger(getClass());

    public String FROM_TYPE = "";
    public String FROM_DATA = "";
    public String TO_TYPE = "";
    public String TO_DATA = "";
    public String messageId = "";
    public String xml = "";
    public boolean message_cycle_completed;
    public boolean message_timedout;
    public boolean useTimeout;
    public int timeout;
    public String messageId_of_Message_that_timedout = "";
    public boolean ignoreSendMessage;


    protected final String message;

    private final int ctrlStart;
    private final int ctrlStop;

    /**
     * A null message throws NullPointerException at indexOf. readData runs inside this
     * constructor, so hooks overridden in a subclass run before that subclass's own field
     * initialisers.
     */
    public MessageInfo(String message){
        this.message = message;
        ctrlStart = this.message.indexOf(Header.START_MARKER);
        ctrlStop = this.message.indexOf(Header.END_MARKER);
        readData();
        logger.info(toString());
    }

    private void readData() {
        if (hasHeader()) {
            // Adding 2 skips the start marker; if a )) appears before the first ((, the bounds are
            // reversed and substring throws.
            String header = message.substring(ctrlStart + 2, ctrlStop);
            // split drops trailing empty strings, so the final ; yields no empty parameter, but an
            // empty pair such as ;; in the middle reaches readCustomParameter with an empty key.
            String[] parameters = header.split(";");
            String[] parts;
            // "((TO_DATA=sip0@192.168.88.1:5060/voip;TO_TYPE=IP;FROM_TYPE=CallManager;FROM_DATA=null;))";
            for (String parameter: parameters) {
                // Only the first two pieces count: A=b=c gives key A and value b, and
                // MESSAGE_CYCLE_COMPLETED= splits into one piece, so its value is null.
                parts = parameter.split("=");
                if (parts.length > 1) {
                    readParameter(parts[0], parts[1]);
                } else {
                    readParameter(parts[0], null);
                }
            }

            // Only reached when a header was found; otherwise messageId and xml keep their empty
            // defaults.
            messageId = XmlUtils.getValueForTag(message, "MessageID");

            int xmlStart = message.indexOf("<?xml");
            if (xmlStart != -1){
                // Everything from the first <?xml to the end of the message.
                xml = message.substring(xmlStart);
            }
        }else {
            logger.error("Saknas meddelande header: (("
                        + "....routing info..."
                        + ")) finns ej i meddelandet:" + message);
        }

    }
    private void readParameter(String key, String value) {
        if (key.equalsIgnoreCase(Header.TO_TYPE)) {
            TO_TYPE = stringOrDefault(value, "");
        } else if (key.equalsIgnoreCase(Header.TO_DATA)) {
            TO_DATA = stringOrDefault(value, "");
        } else if (key.equalsIgnoreCase(Header.FROM_TYPE)) {
            FROM_TYPE = stringOrDefault(value, "");
        } else if (key.equalsIgnoreCase(Header.FROM_DATA)) {
            FROM_DATA = stringOrDefault(value, "");
        } else if (key.equalsIgnoreCase(Header.MESSAGE_CYCLE_COMPLETED)) {
            // A missing value counts as true, so the bare MESSAGE_CYCLE_COMPLETED= written by
            // reversedHeader sets this flag.
            message_cycle_completed = boolOrDefault(value, true);
        } else if (key.equalsIgnoreCase(Header.MESSAGEID_TIMEDOUT)) {
            // One value feeds both fields: MESSAGEID_TIMEDOUT=abc sets the flag true and the id to
            // abc, while =0 sets the flag false and the id to 0.
            message_timedout = boolOrDefault(value, true);
            messageId_of_Message_that_timedout = stringOrDefault(value, "");
        } else if (key.equalsIgnoreCase(Header.TIMEOUT)) {
            // Missing or non-numeric values use getDefaultTimeout, 0 here; TIMEOUT=abc logs the
            // parse failure and returns 0.
            timeout = intOrDefault(value, getDefaultTimeout());
        } else if (key.equalsIgnoreCase(Header.USETIMEOUT)) {
            useTimeout = boolOrDefault(value, getDefaultUseTimeout());
        } else if (key.equalsIgnoreCase(Header.MESSAGE_IGNORE_SEND)) {
            ignoreSendMessage = boolOrDefault(value, false);
        } else {
            readCustomParameter(key, value);
        }

    }

    protected boolean getDefaultUseTimeout() {
        return false;
    }

    protected int getDefaultTimeout() {
        return 0;
    }

    /**
     * Hook for keys not matched above, such as alarmPriority, alarmNr and callmanagerId; here it
     * only logs at debug level.
     */
    protected void readCustomParameter(String key, @Nullable String value) {
        logger.debug("Tried parsing unknown parts key: " + key + " value: " + value);
    }

    private boolean hasHeader() {
        int ctrlStart = message.indexOf(Header.START_MARKER);
        int ctrlStop = message.indexOf(Header.END_MARKER);
        return ctrlStart != -1 && ctrlStop != -1;
    }

    protected String stringOrDefault(String value, String defValue) {
        if (!StringUtils.isNullOrEmpty(value)) {
            return value;
        }
        logger.error("No string value, using default: " + defValue);
        return defValue;
    }

    protected int intOrDefault(String value, int def) {
        if (!StringUtils.isNullOrEmpty(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                logger.error("Failed parsing int for header", nfe);
            }
        }
        logger.error("No int value, using default: " + def);
        return def;
    }

    protected boolean boolOrDefault(String value, boolean defValue) {
        if (!StringUtils.isNullOrEmpty(value)) {
            // Any non-empty value other than 0 or false, ignoring case, is true, so 1, yes and no
            // all read as true.
            return !value.equalsIgnoreCase("0") && !value.equalsIgnoreCase("false");
        }
        logger.error("No bool value, using default: " + defValue);
        return defValue;
    }

    public String reversedHeader() {
        // Swaps the parsed source and destination and marks the cycle completed; timeout fields
        // are not carried over, so TO_TYPE=IP;FROM_TYPE=Cobs becomes
        // FROM_TYPE=IP;...;TO_TYPE=Cobs;... in the reply.
        return Header.Builder()
                .from(TO_TYPE, TO_DATA)
                .to(FROM_TYPE, FROM_DATA)
                .extra("MESSAGE_CYCLE_COMPLETED=;")
                .build();
    }

    @Override
    public String toString() {
        return "MessageInfo{" +
                "FROM_TYPE='" + FROM_TYPE + '\'' +
                ", FROM_DATA='" + FROM_DATA + '\'' +
                ", TO_TYPE='" + TO_TYPE + '\'' +
                ", TO_DATA='" + TO_DATA + '\'' +
                ", messageId='" + messageId + '\'' +
                ", message_cycle_completed=" + message_cycle_completed +
                ", message_timedout=" + message_timedout +
                ", useTimeout=" + useTimeout +
                ", timeout=" + timeout +
                ", messageId_of_Message_that_timedout='" + messageId_of_Message_that_timedout + '\'' +
                ", ignoreSendMessage=" + ignoreSendMessage +
                '}';
    }
}
