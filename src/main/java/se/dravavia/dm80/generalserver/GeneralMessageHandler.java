/*
 * Runs a worker thread that takes messages from a database-backed persistent queue and routes each
 * one by its destination type: to the IP or GPRS outgoing tables, to a per-call-manager queue, to
 * the Cobs queue, or to local handling when no destination is given. Before the loop starts,
 * setupRequirements blocks until a database connection exists, the message queue, GPRS queue and
 * phone-line allocations are cleared, and the queue API is built. Each message is parsed into a
 * MessageInfo. When its cycle is marked completed, the source message is removed, the sending
 * client's send lock is released and Worker.NotifyMessage is called. The client lists are held as
 * passed in, and each is locked on the list object itself while it is scanned.
 */
package se.dravavia.dm80.generalserver;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import se.dravavia.dm80.common.PersistantQueueApi;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.queue.MessageInfo;
import se.dravavia.dm80.common.utility.XmlUtils;
import se.dravavia.dm80.generalserver.gprs.GprsSettings;

public class GeneralMessageHandler implements Runnable {

    private final SttLogger logger = SttLogger.getLogger(GeneralMessageHandler.class);

    private static final int DEBUG_PRINT_LENGTH = 700; //used to cut off long messages before printing
    private static final String GENERAL_HANDLER_INPUT_QUEUE = "STT.GeneralQueueHandler.inqueue";
    private static final String COBS_INPUT_QUEUE_NAME = "STT.Cobs";
    /**
     * Monitor passed to PersistantQueueApi.waitForNewMessage. Being static, it is one object
     * shared by every instance of this handler.
     */
    private static final Object queueMonitor = new Object();
    /**
     * Static, but assigned in each constructor from GprsSettings, so the value read by the most
     * recently constructed instance applies to all instances.
     */
    private static int GENERALMESSAGEHANDLER_DELAY_MS_BEFORE_PRINTING_THREAD_IS_ALIVE;
    /**
     * Stored with every outgoing GPRS row as that row's retry limit.
     */
    private static int GPRSQUEUEHANDLER_MAX_SEND_RETRIES = 5;

    private DbApi dbApi;
    private final String dbPassword = "DB_PASSWORD";
    private final String dbUrl = "jdbc:mariadb://localhost:3306/stt";
    private final String dbUser = "sttdbuser";
    private List<GprsClient> gprsClients;
    private List<IpClient> ipClients;
    private List<CobsClient> cobsClients;
    private PersistantQueueApi queueApi;
    /**
     * Refreshed from the database before each receive in doWork, then written with every IP
     * outgoing row.
     */
    private int systemState;

    /**
     * Keeps the three list references as given rather than copying them. The release and presence
     * methods later lock on these same objects.
     */
    public GeneralMessageHandler(List<IpClient> ipClients, List<GprsClient> gprsClients, List<CobsClient> cobsClients) throws IOException, SttException {
        this.ipClients = ipClients;
        this.gprsClients = gprsClients;
        this.cobsClients = cobsClients;

        GprsSettings settings = GprsSettings.getInstance();
        GENERALMESSAGEHANDLER_DELAY_MS_BEFORE_PRINTING_THREAD_IS_ALIVE = settings.get(GprsSettings.GprsInt.ThreadAliveDelayMs);

        logger.trace("Startup parameters:");
        logger.trace("GPRSQUEUEHANDLER_DELAY_MS_BEFORE_PRINTING_THREAD_IS_ALIVE = " + GENERALMESSAGEHANDLER_DELAY_MS_BEFORE_PRINTING_THREAD_IS_ALIVE);
    }

    /**
     * The MessageInfo is not consulted: only the client at index 0 is ever released. A null or
     * empty list releases nothing.
     */
    private void releaseCobsClientBusyStatus(MessageInfo dInfo) {
        if(cobsClients != null) {
            synchronized (cobsClients) {
                logger.debug("Ska fria busyflagga hos cobsClient utan id.");
                logger.debug("finns " + cobsClients.size() + " cobsclienter");
                logger.debug("Finns bara 1 cobsclient \u00e4n, s\ufffd den blir alltid utvald. L\ufffdser upp f\u00f6r fler meddelanden");
                if (cobsClients.size() > 0) {
                    cobsClients.get(0).releaseSendLock();
                }
            }
        }
    }

    /**
     * Compares each client's getPtActionId, as a string and ignoring case, with FROM_DATA. Every
     * matching client is released, not just the first, and no match leaves all locks untouched.
     */
    private void releaseGprsClientBusyStatus(MessageInfo dInfo) {
        synchronized (gprsClients) {
            String gprsPtActionId = dInfo.FROM_DATA;
            logger.debug("Ska fria busyflagga hos gprsklient med id: " + gprsPtActionId);
            logger.debug("finns " + gprsClients.size() + " gprsclienter");
            for (int i = 0; i < gprsClients.size(); i++) {
                logger.debug("i=" + i + " - id " + gprsClients.get(i).getPtActionId());
                if (String.valueOf(gprsClients.get(i).getPtActionId()).equalsIgnoreCase(gprsPtActionId)) {
                    logger.debug("hittade r\ufffdtt gprsklient, l\ufffdser upp f\ufffdr fler meddelanden");
                    gprsClients.get(i).releaseSendLock();
                }
            }
        }
    }

    /**
     * Same matching as the GPRS case, but on the channel number. For example, FROM_DATA "2"
     * releases every client whose channel number is 2.
     */
    private void releaseIpClientBusyStatus(MessageInfo mi) {
        synchronized (ipClients) {
            for (int i = 0; i < ipClients.size(); i++) {
                if (String.valueOf(ipClients.get(i).getChannelNumber()).equalsIgnoreCase(mi.FROM_DATA)) {
                    ipClients.get(i).releaseSendLock();
                }
            }
        }
    }

    /**
     * "GprsClient" is matched ignoring case, while the IP and Cobs types must match exactly. An
     * unknown FROM_TYPE releases nothing, but Worker.NotifyMessage is still called.
     */
    private void releaseClientBusyStatus(MessageInfo mi) {
        if (mi.FROM_TYPE.equalsIgnoreCase("GprsClient")) {
            releaseGprsClientBusyStatus(mi);
        } else if (mi.FROM_TYPE.equals("IP_Tes") || mi.FROM_TYPE.equals("IP")) {
            releaseIpClientBusyStatus(mi);
        } else if (mi.FROM_TYPE.equals("Cobs")) {
            releaseCobsClientBusyStatus(mi);
        }
        Worker.NotifyMessage();
    }

    /**
     * Acts only when the message carries the completed flag. The source message is removed first,
     * then the sender's lock is released.
     */
    private void handleMessageCycleCompleted(MessageInfo mi) {
        if (mi.message_cycle_completed) {
            logger.debug("mi.message_cycle_completed");
            MessageCommon.removeMessageFromSourceQueue(logger, dbApi, mi);
            releaseClientBusyStatus(mi);
        }
    }

    /**
     * Builds the target queue from TO_DATA plus a suffix chosen by sender type. For example,
     * FROM_TYPE "GprsClient" with TO_DATA "3" gives "STT.Callmanager.3.fromGprs".
     */
    private void putInCorrectCallManagerQueue(String message) throws SQLException {
        boolean foundValidFROM_TYPE = false;
        MessageInfo mi = new MessageInfo(message);
        logger.debug("message=" + message);
        logger.debug("mi.msg_cycle_completed=" + mi.message_cycle_completed);
        String queueNameEnding = "";
        if (mi.FROM_TYPE.equals("IP_Tes") || mi.FROM_TYPE.equals("IP")) {
            queueNameEnding = ".fromIp";
            foundValidFROM_TYPE = true;
        } else if (mi.FROM_TYPE.equals("GprsClient")) {
            queueNameEnding = ".fromGprs";
            foundValidFROM_TYPE = true;
        } else if (mi.FROM_TYPE.equals("Cobs")) {
            queueNameEnding = ".fromCobs";
            foundValidFROM_TYPE = true;
        } else {
            logger.error("Mess till Callmanager: denna avs\ufffdndartyp (FROM_TYPE="
                    + mi.FROM_TYPE
                    + ") \ufffdr ej hanterad. Finns ingen mottagar-callmanager-k\ufffd f\ufffdr denna avs\ufffdndartyp!");
        }

        // For an unhandled sender type nothing is posted and completion handling is skipped, so
        // the source message stays queued and the sender's lock stays held.
        if (foundValidFROM_TYPE) {
            String queueName = "STT.Callmanager." + mi.TO_DATA + queueNameEnding;

            // Posting comes before completion handling, so if postMsg throws SQLException the
            // source message is not removed.
            queueApi.postMsg(queueName, message, dbApi);
            logger.debug("sent msg to queue:" + queueName);
            handleMessageCycleCompleted(mi);
        }
    }

    /**
     * Every message reaching this method goes to the single Cobs queue, whatever its sender type.
     */
    private void putInCobsQueue(String message) throws SQLException {
        MessageInfo mi = new MessageInfo(message);
        logger.debug("message=" + message);
        logger.debug("mi.msg_cycle_completed=" + mi.message_cycle_completed);
        queueApi.postMsg(COBS_INPUT_QUEUE_NAME, message, dbApi);
        logger.debug("sent msg to queue:" + COBS_INPUT_QUEUE_NAME);
        handleMessageCycleCompleted(mi);
    }

    private void sendToGprsQueue(String txt) throws SQLException {
        logger.debug("sendToGprsQueue()");
        GprsDestinationInfo dInfo = new GprsDestinationInfo(txt);
        logger.debug("useTimeout = " + (dInfo.useTimeout ? "yes" : "no"));
        logger.debug("timeout_seconds = " + dInfo.timeout + " seconds");

        // Removal from the GPRS handler queue happens before the outgoing row is added, and
        // completion only after it has been added.
        dbApi.removeMessageFromGprsHandlerQueue(dInfo.messageId);
        String callManagerId = "";


        // Only messages sent by a call manager carry a call manager id. Messages from any other
        // sender are forced to passthrough and stored with an empty id.
        if (dInfo.FROM_TYPE.equalsIgnoreCase("Callmanager")) {
            callManagerId = dInfo.FROM_DATA;
        } else {
            dInfo.passthrough = true;
        }

        dbApi.gprsQueueHandlerAddOutgoingMessage(
                dInfo.messageId,
                callManagerId,
                dInfo.alarmNr,
                dInfo.endAllocationByThisLastMessage,
                dInfo.passthrough,
                txt,
                dInfo.TO_DATA,
                dInfo.useTimeout,
                dInfo.timeout,
                GPRSQUEUEHANDLER_MAX_SEND_RETRIES,
                dInfo.message_cycle_completed);
        handleMessageCycleCompleted(dInfo); //common methods use standardized fields in messageInfo

    }

    /**
     * Every IP row gets a fixed send limit of 5 and the systemState read at the start of this loop
     * pass.
     */
    private void sendToIpQueue(String msg) throws SQLException {
        IpDestinationInfo dInfo = new IpDestinationInfo(msg);
        int maxSendCount = 5;
        dbApi.storeDebug("IN I DB -> " + msg);
        dbApi.ipQueueHandlerAddOutgoingMessage(systemState, dInfo.messageId, dInfo.alarmPriority, msg, dInfo.TO_TYPE, dInfo.TO_DATA, dInfo.useTimeout, dInfo.timeout, maxSendCount);
        handleMessageCycleCompleted(dInfo);
    }

    /**
     * Called once per loop pass before receiving, so each stored IP row uses a state at most one
     * pass old.
     */
    private void getSystemState() throws SQLException {
        systemState = dbApi.getSystemState();
    }

    /**
     * @return Returneras om mysql anslutning gick bra eller inte.
     */
    boolean reconnectMySql() {
        // Tries to connect only when dbApi is null, sleeping one second after a failure. It
        // returns true only if this call made a new connection, so an existing connection yields
        // false, and callers must also check dbApi themselves.
        boolean success = false;
        if (dbApi == null) {
            logger.info("Trying to reconnect to MySQL...");
            try {
                dbApi = new DbApi(dbUrl, dbUser, dbPassword);
                logger.info("MySQL connection is up again");
                success = true;
            } catch (SQLException e) {
                logger.error("Could not connect to db, retrying...");
                if (dbApi != null) {
                    dbApi.shutdown();
                }
                dbApi = null;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }
            }
        }
        return success;
    }

    /**
     * The message is removed from its source queue only after all three updates succeed. A
     * ParserConfigurationException leaves it queued and returns false, while an SQLException
     * propagates to the caller.
     */
    private boolean storeList_PersonInfoList(MessageInfo mi, String msg) throws SQLException {
        boolean messageHandled = false;
        logger.info("Hittade DataResponse med TESList inneh\ufffdllande PersonInfo med AllPerson.");
        logger.info("F\ufffdrs\ufffdker uppdatera proxy-tabellen i DM80");
        String xml = "";
        MessageFunctions mf = new MessageFunctions();
        xml = mf.getXmlPart(msg);
        try {
            dbApi.tesDirect_updatePersonInfoList(xml);
            dbApi.tesDirect_updatePersonCallBack(xml);
            dbApi.updateOfflineData(xml);

            MessageCommon.removeMessageFromSourceQueue(logger, dbApi, mi);
            messageHandled = true;
        } catch (ParserConfigurationException e) {
            logger.error("Uppdatering av personInfoList blev fel pga: " + e.getMessage());
        }
        return messageHandled;
    }

    /**
     * A refresh type of "update" passes true to updateAuthenticationList, and any other value
     * passes false. The message is removed whenever no ParserConfigurationException occurs, and
     * the result returned is the update's own return value.
     */
    private boolean storeList_authenticationList(MessageInfo mi, String msg) throws SQLException {
        boolean messageHandled = false;
        logger.debug("Hittade DataResponse med TESList inneh\ufffdllande authenticationList.");
        logger.trace("F\u00f6rs\u00f6ker uppdatera proxy-tabellen i DM80");
        String xml = "";
        MessageFunctions mf = new MessageFunctions();
        xml = mf.getXmlPart(msg);
        try {
            String refreshType = dbApi.getRefreshTypeOfProxyQuery("AuthenticationInfoFromTES");
            logger.trace("refreshType " + refreshType);
            if (refreshType.equals("update")) {
                messageHandled = dbApi.updateAuthenticationList(xml, true);
            } else {
                messageHandled = dbApi.updateAuthenticationList(xml, false);
            }
            MessageCommon.removeMessageFromSourceQueue(logger, dbApi, mi);
        } catch (ParserConfigurationException e) {
            logger.error("Uppdatering av authenticationList blev fel pga: ", e);
        }
        return messageHandled;
    }

    /**
     * With no database connection nothing is stored or removed, and false is returned.
     */
    private boolean storeList_alarmReason(MessageInfo mi, String msg) throws SQLException {
        boolean messageHandled = false;
        logger.info("Hittade DataResponse med TESList inneh\ufffdllande ALARM_REASON.");
        logger.info("F\u00f6rs\u00f6ker uppdatera proxy-tabellen i DM80");
        String xml = "";
        MessageFunctions mf = new MessageFunctions();
        xml = mf.getXmlPart(msg);
        try {
            if (dbApi != null) {
                dbApi.updateReasonList(xml);
                MessageCommon.removeMessageFromSourceQueue(logger, dbApi, mi);
                messageHandled = true;
            }
        } catch (ParserConfigurationException e) {
            logger.error("Uppdatering av ALARM_REASON blev fel pga: " + e.getMessage());
        }
        return messageHandled;
    }

    /**
     * Tags are matched case-insensitively by lowercasing both sides. "<Ack>" removes the message,
     * while "<Nack>" counts as handled without removal. The DataResponse checks further down are
     * independent of the first chain, so a PersonInfoList result can overwrite an earlier outcome.
     * The sender's lock is released at the end whether or not the message was handled.
     */
    boolean processMessageLocally(MessageInfo mi, String msg) throws SQLException {
        boolean messageHandled = false;
        if (msg.toLowerCase().contains("<Ack>".toLowerCase())) {
            messageHandled = true;
            MessageCommon.removeMessageFromSourceQueue(logger, dbApi, mi);
        } else if (msg.toLowerCase().contains("<Nack>".toLowerCase())) {
            messageHandled = true;
        } else if (msg.toLowerCase().contains("<DataResponse>".toLowerCase())
                && msg.toLowerCase().contains("<TESList>".toLowerCase())
                && msg.toLowerCase().contains("ALARM_REASON".toLowerCase())) {
            messageHandled = storeList_alarmReason(mi, msg);
        } else if (msg.toLowerCase().contains("<DataResponse>".toLowerCase())
                && msg.toLowerCase().contains("<AuthenticationInfoList>".toLowerCase())) {
            logger.trace("BEFORE storeList_authenticationList................" + messageHandled);
            messageHandled = storeList_authenticationList(mi, msg);
            logger.trace("storeList_authenticationList................" + messageHandled);
        } else {
            logger.debug("Not storeList_authenticationList................" + messageHandled);
        }

        if (msg.toLowerCase().contains("<DataResponse>".toLowerCase())) {
            // The list form is tested first, so a response holding both PersonInfoList and
            // PersonInfo tags is stored as a list rather than forwarded as presence data.
            if (msg.toLowerCase().contains("<PersonInfoList>".toLowerCase())){
                messageHandled = storeList_PersonInfoList(mi, msg);
            } else if (msg.toLowerCase().contains("<PersonInfo>".toLowerCase())) {
                String patientId = XmlUtils.getValueForTag(msg,"ID");
                String messageId = XmlUtils.getValueForTag(msg,"MessageID");

                // Presence text is first and last name joined by a space. For example, FirstName
                // "Anna" and LastName "Berg" give "Anna Berg".
                StringBuilder presence = new StringBuilder(XmlUtils.getValueForTag(msg,"FirstName"));
                presence.append(" ").append(XmlUtils.getValueForTag(msg,"LastName"));
                sendPresenceDataToGprsClient(messageId, patientId, presence.toString());
                messageHandled = true;

                MessageCommon.removeMessageFromSourceQueue(logger, dbApi, mi);
            }
        } else if (mi.message_timedout) {
            logger.debug("Meddelande med id: " + mi.messageId_of_Message_that_timedout + " har ej besvarats i tid.");
            messageHandled = true;
        }

        // Anything left unhandled is logged and removed, so it is not received again.
        if (!messageHandled) {
            logger.error("Unhandled local message: " + msg);
            MessageCommon.removeMessageFromSourceQueue(logger, dbApi, mi);
        }


        releaseClientBusyStatus(mi);
        return messageHandled;


    }

    /**
     * The destination is chosen by an exact TO_TYPE match. A message with both TO_TYPE and TO_DATA
     * empty is handled locally, and any other destination returns false. All four routed cases
     * return true even when the target method posts nothing.
     */
    private boolean handleMessage(String msg, String type) throws SQLException {
        boolean messageHandled = false;
        MessageInfo mi = new MessageInfo(msg);
        if (mi != null) {
            if (mi.TO_TYPE.equals("IP_Tes") || mi.TO_TYPE.equals("IP")) {
                sendToIpQueue(msg);
                messageHandled = true;
            } else if (mi.TO_TYPE.equals("GprsClient")) {
                sendToGprsQueue(msg);
                messageHandled = true;
            } else if (mi.TO_TYPE.equals("Callmanager")) {
                putInCorrectCallManagerQueue(msg);
                messageHandled = true;
            } else if (mi.TO_TYPE.equals("Cobs")) {
                putInCobsQueue(msg);
                messageHandled = true;
            } else if (mi.TO_TYPE.equals("") && mi.TO_DATA.equals("")) {
                logger.debug("Fick ett mess som inte ska vidare, lokal behandling");

                messageHandled = processMessageLocally(mi, msg);
            } else {
                logger.error("Unimplemented destination: " + mi.TO_TYPE + ", " + mi.TO_DATA + " i meddelandet: " + msg);
                messageHandled = false;
            }
        }
        return messageHandled;
    }

    /**
     * Loops until both steps have succeeded, retrying each failed step after a one-second sleep.
     * The flags make each step run only once. If the database never comes up, the loop never
     * returns.
     */
    void setupRequirements() {
        boolean initFinished = false;
        boolean dbQueuesCleared = false;
        boolean queueApiCreated = false;

        while (!initFinished) {
            // After reconnectMySql, this is true exactly when a connection object exists, whether
            // it is new or already present.
            boolean mysqlOk = reconnectMySql() || dbApi != null;
            if (mysqlOk && !dbQueuesCleared && dbApi != null) {
                try {
                    dbApi.clearMsgQueue();
                    dbApi.clearGprsQueue();
                    dbApi.clearPhoneLineAllocations();
                    dbQueuesCleared = true;
                } catch (SQLException e) {
                    logger.error("init problem pga: ", e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                }
            }
            if (mysqlOk && !queueApiCreated) {
                try {
                    queueApi = new PersistantQueueApi(logger, dbApi);
                    queueApiCreated = true;
                } catch (SQLException ex) {
                    queueApi = null;
                    logger.error("init problem pga: ", ex);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Both the cleared queues and the queue API are required before message handling may
            // begin.
            if (queueApiCreated && dbQueuesCleared) {
                initFinished = true;
            }
        }
    }

    @Override
    public void run() {
        doWork();
    }


    /**
     * Blocks in setupRequirements, then loops forever. Each pass waits on the input queue's
     * monitor with a limit of 300, receives at most one message and dispatches it.
     */
    private void doWork() {

        // Starting at 0 makes the first pass print the alive trace. After that it prints at most
        // once per configured delay.
        long nextPrintTimeout = 0;
        setupRequirements();    //return when everything is ok
        while (true) {
            PersistantQueueApi.waitForNewMessage(GENERAL_HANDLER_INPUT_QUEUE, queueMonitor, 300);
            if (System.currentTimeMillis() > nextPrintTimeout) {
                logger.trace("GeneralMessageHandler still alive");
                nextPrintTimeout = System.currentTimeMillis() + GENERALMESSAGEHANDLER_DELAY_MS_BEFORE_PRINTING_THREAD_IS_ALIVE;
            }

            try {
                getSystemState();
                String newMessage = queueApi.receiveMsg(GENERAL_HANDLER_INPUT_QUEUE, dbApi, null);
                // The wait can end without a message, for example when the wait limit elapses, so
                // a null result just starts the next pass.
                if (newMessage == null) {
                    continue;
                }
                // Caps the logged text. A 1000-character message logs its first 700 characters,
                // and a 50-character message logs all of it.
                int len = newMessage.length() >= DEBUG_PRINT_LENGTH ? DEBUG_PRINT_LENGTH : newMessage.length();
                logger.debug("General: fick message -> " + newMessage.substring(0, len));

                boolean messageHandled = handleMessage(newMessage, "OK");
                if (messageHandled) {
                    Worker.NotifyMessage();
                } else {
                    logger.error("Meddelandet: " + newMessage + " kunde inte hanteras i n\ufffdgon del.");
                    // A message that could not be routed is logged and then passed through
                    // handleMessage once more.
                    handleMessage(newMessage, "Error");
                }

            } catch (SQLException e) {
                logger.error("Mysql-error: Vad har h\u00e4nt ", e);
                // Any database error replaces dbApi with whatever verifyDbApiConnection returns,
                // and the loop continues with the next pass.
                dbApi = MessageCommon.verifyDbApiConnection(false, 0, dbApi, dbUrl, dbUser, dbPassword, logger);
            }
        }
    }

    /**
     * Offers the presence data to each GPRS client in list order. It stops at the first client
     * whose waitPresenceInfoReceived returns true, so later clients are not asked, and if no
     * client accepts it the data is dropped.
     */
    private void sendPresenceDataToGprsClient(String messageId, String patientId, String presence) throws SQLException {
        synchronized (gprsClients) {
            Iterator<GprsClient> iterator = gprsClients.iterator();
            GprsClient client;
            while (iterator.hasNext()) {
                client = iterator.next();
                if (client.waitPresenceInfoReceived(messageId,patientId,presence)) {
                    break;
                }
            }
        }
    }
}
