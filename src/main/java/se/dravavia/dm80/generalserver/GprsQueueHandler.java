package se.dravavia.dm80.generalserver;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.generalserver.gprs.GprsSettings;

/**
 * Hands the messages that GeneralMessageHandler queued in GprsQueue to the logged-on GprsClient
 * whose action id is the row's TO_DATA, oldest first. A client takes one message at a time: an
 * answered message is removed by GeneralMessageHandler when the answer comes back, an unanswered
 * one is sent again when the client is free, at most MaxRetries more times, and with UseTimeout it
 * is dropped once it is older than Timeout seconds. Dead clients are shut down and taken off the
 * list.
 */
public class GprsQueueHandler implements Runnable {
    private static final int POLL_INTERVAL_MS = 300;

    private final SttLogger logger = SttLogger.getLogger(GprsQueueHandler.class);
    private final String dbPassword = "DB_PASSWORD";
    private final String dbUrl = "jdbc:mariadb://localhost:3306/stt";
    private final String dbUser = "sttdbuser";
    private final int GPRSQUEUEHANDLER_DELAY_MS_BEFORE_PRINTING_THREAD_IS_ALIVE;

    private final List<GprsClient> gprsClients;
    /** Message id to the client it was last posted to and how often it was sent. */
    private final Map<String, GprsClient> sentTo = new HashMap<String, GprsClient>();
    private final Map<String, Integer> sendCounts = new HashMap<String, Integer>();
    private DbApi dbApi;

    public GprsQueueHandler(List<GprsClient> gprsClients) {
        this.gprsClients = gprsClients;
        GPRSQUEUEHANDLER_DELAY_MS_BEFORE_PRINTING_THREAD_IS_ALIVE = GprsSettings.getInstance().get(GprsSettings.GprsInt.ThreadAliveDelayMs);
    }

    @Override
    public void run() {
        long nextPrintTime = 0;
        while (true) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
            }
            if (System.currentTimeMillis() > nextPrintTime) {
                logger.trace("GprsQueueHandler still alive");
                nextPrintTime = System.currentTimeMillis() + GPRSQUEUEHANDLER_DELAY_MS_BEFORE_PRINTING_THREAD_IS_ALIVE;
            }
            try {
                dispatch();
            } catch (SQLException e) {
                logger.error("GprsQueueHandler: Mysql-error ", e);
                dbApi = MessageCommon.verifyDbApiConnection(false, 0, dbApi, dbUrl, dbUser, dbPassword, logger);
            }
        }
    }

    /** One pass over the queue. */
    void dispatch() throws SQLException {
        if (dbApi == null) {
            dbApi = MessageCommon.verifyDbApiConnection(false, 0, dbApi, dbUrl, dbUser, dbPassword, logger);
        }
        removeDeadClients();
        Set<String> waiting = new HashSet<String>();
        for (DbApi.OutgoingQueueMessage row : dbApi.getGprsHandlerQueueMessages()) {
            waiting.add(row.messageId);
            if (row.useTimeout && row.ageSeconds > row.timeout) {
                logger.info("GprsQueueHandler: message " + row.messageId + " to " + row.toData + " timed out after " + row.timeout + " s, removed");
                dbApi.removeMessageFromGprsHandlerQueue(row.messageId);
                continue;
            }
            GprsClient last = sentTo.get(row.messageId);
            if (last != null && !last.readyToSend() && isListed(last)) {
                continue; // still waiting for that client's answer
            }
            GprsClient client = findReadyClient(row.toData);
            if (client == null) {
                continue;
            }
            int count = sendCounts.getOrDefault(row.messageId, 0);
            if (count > 0 && count >= row.maxSendCount) {
                logger.warn("GprsQueueHandler: message " + row.messageId + " to " + row.toData + " not answered after " + count + " sends, removed");
                dbApi.removeMessageFromGprsHandlerQueue(row.messageId);
                continue;
            }
            if (client.postMessage(row.message)) {
                logger.debug("GprsQueueHandler: message " + row.messageId + " posted to " + row.toData);
                if (row.cycleCompleted) {
                    dbApi.removeMessageFromGprsHandlerQueue(row.messageId); // no answer is awaited
                } else {
                    sentTo.put(row.messageId, client);
                    sendCounts.put(row.messageId, count + 1);
                }
            }
        }
        sentTo.keySet().retainAll(waiting);
        sendCounts.keySet().retainAll(waiting);
    }

    private GprsClient findReadyClient(String toData) {
        synchronized (gprsClients) {
            for (GprsClient client : gprsClients) {
                if (String.valueOf(client.getPtActionId()).equalsIgnoreCase(toData)
                        && client.isAlive() == GprsClient.AliveStatus.READY && client.readyToSend()) {
                    return client;
                }
            }
        }
        return null;
    }

    private boolean isListed(GprsClient client) {
        synchronized (gprsClients) {
            return gprsClients.contains(client);
        }
    }

    private void removeDeadClients() {
        synchronized (gprsClients) {
            Iterator<GprsClient> iterator = gprsClients.iterator();
            while (iterator.hasNext()) {
                GprsClient client = iterator.next();
                if (client.isAlive() == GprsClient.AliveStatus.DEAD) {
                    logger.info("GprsQueueHandler: client " + client.getPtActionId() + " is DEAD, removing it");
                    client.shutdownClient();
                    iterator.remove();
                }
            }
        }
    }
}
