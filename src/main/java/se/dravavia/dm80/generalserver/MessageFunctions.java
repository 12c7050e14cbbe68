/*
 * Builds response headers for XML messages so that a reply goes back to where its request came
 * from. Callers cache each message's MessageInfo under its message id through addMessageInfo, and
 * set this server's own type and data through setHeaderInfo. convertToReturningMessage reads the
 * MessageID tag from the reply XML. For a cached id it swaps the stored sender and receiver; for
 * an unknown id it writes a fresh header from this server's own identity. createTimeoutMessage
 * uses the same identity, and getXmlPart strips everything before the XML declaration.
 */
package se.dravavia.dm80.generalserver;

import java.util.Hashtable;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.queue.Header;
import se.dravavia.dm80.common.queue.MessageInfo;
import se.dravavia.dm80.common.utility.XmlUtils;

public class MessageFunctions {
    private SttLogger logger = SttLogger.getLogger(MessageFunctions.class);

    /**
     * Routing info for requests, keyed by message id; Hashtable synchronizes each put and get on
     * its own.
     */
    private Hashtable<String, MessageInfo> messageHeaderList = new Hashtable<String, MessageInfo>();
    /**
     * This server's identity, used as the sender in fresh and timeout headers; both are null until
     * setHeaderInfo runs, and the string-built fresh header then prints them as the text null.
     */
    Header.Type from_Type;
    String from_Data;

    public void setHeaderInfo(Header.Type my_From_Type, String my_From_Data) {
        from_Type = my_From_Type;
        from_Data = my_From_Data;
    }

    public void addMessageInfo(String messageId, MessageInfo mi) {
        messageHeaderList.put(messageId, mi);
    }

    /**
     * Builds a reply header that swaps the cached sender and receiver, marks the cycle completed
     * and appends parameters as extra data; returns an empty string when nothing is cached, so the
     * caller then sends the XML with no header prefix.
     */
    private String createReversedHeader(String messageId, String parameters) {
        String header = "";
        MessageInfo oldInfo = messageHeaderList.get(messageId);
        if (oldInfo != null) {
            header = Header.Builder()
                    .from(oldInfo.TO_TYPE, oldInfo.TO_DATA)
                    .to(oldInfo.FROM_TYPE, oldInfo.FROM_DATA)
                    .completed()
                    .extra(parameters)
                    .build();
        } else {
            logger.info("Hittade inte cached messageInfo f\ufffdr messageId=" + messageId + ". Kastar inkommet meddelande, eftersom destinationen \u00e4r ok\u00e4nd. Iofs skulle vi kunna skriva avs\u00e4ndaren, \ufffd skicka in det till k\u00f6n, f\u00f6r vidare processing d\u00e4r, om m\u00f6jligt.");
        }
        return header;
    }

    /**
     * Genererar response-headerdata för xml-svar.
     * indata kommer attacheras på den headerdata som genereras.
     *
     * @param indata
     * @param extraHeaderParameters
     * @return
     */
    public String convertToReturningMessage(String indata, String extraHeaderParameters) {
        String answer = "";
        String header = "";

        //leta reda på messageID i xml-delen
        String messageId = XmlUtils.getValueForTag(indata, "MessageID");
        // Known ids get a header that reverses the cached route; unknown ids fall through to a
        // header with empty TO fields and this server as sender.
        if (messageHeaderList.containsKey(messageId)) {
            //bygg upp header och returnera det
            header = createReversedHeader(messageId, extraHeaderParameters);

        } else {
            logger.debug("Could not find the headern on messageId=" + messageId + ". make a new header.");
            // Example with a type printing as T, data srv1 and extra A=1;:
            // ((MESSAGE_CYCLE_COMPLETED=1;TO_TYPE=;TO_DATA=;FROM_TYPE=T;FROM_DATA=srv1;A=1;)). The
            // extra parameters are inserted as-is, so they must carry their own trailing
            // semicolon.
            header = "(("
                    + "MESSAGE_CYCLE_COMPLETED=1;"
                    + "TO_TYPE=;"
                    + "TO_DATA=;"
                    + "FROM_TYPE=" + from_Type + ";"
                    + "FROM_DATA=" + from_Data + ";"
                    + extraHeaderParameters
                    + "))";
        }

        // The header is prefixed directly to the XML, with no separator.
        answer = header + indata;

        return answer;
    }

    /**
     * Returns the text from the first <?xml declaration to the end, dropping any prefix such as a
     * header, or an empty string when there is no declaration; ((A=1))<?xml ...?><x/> gives <?xml
     * ...?><x/>.
     */
    public String getXmlPart(String msg) {
        int xmlStart = msg.indexOf("<?xml");
        if (xmlStart < 0) {
            return "";
        }
        String xmlMessage = msg.substring(xmlStart);
        return xmlMessage;
    }

    /**
     * Header with an empty destination, this server as sender and a MESSAGEID_TIMEDOUT field that
     * names the timed-out message id.
     */
    public String createTimeoutMessage(String timeoutedMessageId) {
        return new se.dravavia.dm80.common.queue.Header.Builder().to("", "").from(from_Type, from_Data).custom("MESSAGEID_TIMEDOUT", timeoutedMessageId).build();
    }
}
