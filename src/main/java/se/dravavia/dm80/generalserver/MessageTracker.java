/*
 * Replaces incoming message ids with fresh internal ids from the database and remembers the
 * mapping, so that replies can be translated back. getNewMessageID fetches an id from DbApi,
 * evicts the numerically smallest key once the table has reached maxBufferSize, and then stores
 * the internal id against the original. getOriginalMessageID reads that mapping back.
 * replaceMessageIDInXml swaps the id inside the MessageID element of a message. Eviction relies on
 * every key parsing as an int.
 */
package se.dravavia.dm80.generalserver;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

public class MessageTracker {

    private SttLogger logger;
    private DbApi dbApi;

    // -- Start Database -- //
    private final String dbPasswd = "DB_PASSWORD";

    private final String dbUrl = "jdbc:mariadb://localhost:3306/stt";

    private final String dbUser = "dbuser";
    // -- END Database -- //

    private int maxBufferSize = 100;

    /**
     * Key is the internal id, value the caller's original id; keys must be decimal integers for
     * eviction to parse them.
     */
    private Hashtable<String, String> messageIDsList = new Hashtable<String, String>();

    public MessageTracker(SttLogger logger, int maxBufferSize, DbApi dbApi) {
        this.logger = logger;
        this.maxBufferSize = maxBufferSize;
        this.dbApi = dbApi;
    }

    /**
     * Looks up keys, which are internal ids; getNewMessageID passes an incoming id here, which
     * matches only if that same string is already an internal key.
     */
    public boolean checkMessageID(String messageID) {
        return (messageIDsList.containsKey(messageID));
    }

    public String getNewMessageID(String incommingMessageID) throws SQLException {
        String internalMessageID = null;

        internalMessageID = dbApi.getNewMessageId();

        // The database id is still returned when no mapping is stored, that is when it is null or
        // the incoming id equals an existing internal key; in the latter case getOriginalMessageID
        // cannot translate it. An SQLException reaches the caller with the table unchanged.
        if (internalMessageID != null && !checkMessageID(incommingMessageID)) { // IF no original ID exists
            // Eviction runs before put, so a full table drops one entry to make room.
            removeOldestMessage();
            messageIDsList.put(internalMessageID, incommingMessageID);

            logger.debug("MessageTracker : Substituted ID " + incommingMessageID + " with " + internalMessageID);
        }

        return internalMessageID;
    }

    /**
     * Returns null for an id that was never stored or has already been evicted.
     */
    public String getOriginalMessageID(String internalMessageID) {
        String originalMessageID = null;

        if (checkMessageID(internalMessageID)) {
            originalMessageID = messageIDsList.get(internalMessageID);
            logger.debug("MessageTracker : Translated ID " + internalMessageID + " to original ID " + originalMessageID);
        }

        return originalMessageID;
    }

    /**
     * Linear scan over all keys for the smallest number; with maxBufferSize 3 and keys 17, 5 and
     * 42, key 5 is removed. A non-numeric key makes Integer.parseInt throw NumberFormatException
     * up through getNewMessageID.
     */
    private void removeOldestMessage() {
        // Only runs once the table holds at least maxBufferSize entries; below that nothing is
        // removed.
        if (this.maxBufferSize <= messageIDsList.size()) {
            Enumeration<String> messageIDs = messageIDsList.keys();
            // 1000000000 marks "nothing found", so ids at or above it are never picked. The keys
            // are the numeric internal ids from the database.
            int lowest = 1000000000;

            while (messageIDs.hasMoreElements()) {
                String messageID = messageIDs.nextElement();

                if (Integer.parseInt(messageID) < lowest) {
                    lowest = Integer.parseInt(messageID);
                }
            }

            if (lowest != 1000000000) {
                messageIDsList.remove(String.valueOf(lowest));
                logger.debug("MessageTracker : Removed ID " + lowest + " from ID hash.");
            } else {
                logger.debug("MessageTracker : No ID to remove from hash.");
            }
        } else {
            logger.debug("MessageTracker : Hash is " + messageIDsList.size() + "/" + this.maxBufferSize + " = Skipping remove().");
        }
    }

    /**
     * Replace a message ID in the original string with a new message id.
     */
    public String replaceMessageIDInXml(String xml, String oldMessageID, String newMessageID) {
        // Matches only the exact text <MessageID>old</MessageID>, with no whitespace or
        // attributes. String.replace changes every occurrence, and the XML comes back unchanged
        // when nothing matches.
        String findMsgIDString = "<MessageID>" + oldMessageID + "</MessageID>";
        String newMessageIDString = "<MessageID>" + newMessageID + "</MessageID>";

        String replacedString = xml.replace(findMsgIDString, newMessageIDString);

        logger.debug("MessageTracker : Replaced xml <MessageID> " + oldMessageID + "  with " + newMessageID);

        return replacedString;
    }

}
