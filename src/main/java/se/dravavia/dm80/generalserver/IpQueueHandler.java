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
import se.dravavia.dm80.common.queue.MessageInfo;

/**
 * Hands the messages that GeneralMessageHandler queued for IP (TES) channels to the logged-on
 * IpClient of each channel, exclusive priority first, then high, medium and low. TO_DATA -1 means
 * any master channel. A client takes one message at a time: an answered message is removed by
 * GeneralMessageHandler when the answer comes back, an unanswered one is sent again when the
 * client is free, at most MaxSendCount times, and with UseTimeout it is dropped once it is older
 * than Timeout seconds. Clients that died or logged out are shut down and taken off the list.
 */
public class IpQueueHandler implements Runnable {
    private static final int POLL_INTERVAL_MS = 300;
    private static final String MASTER_CHANNEL = "-1";

    private final SttLogger logger = SttLogger.getLogger(IpQueueHandler.class);
    private final String dbPassword = "DB_PASSWORD";
    private final String dbUrl = "jdbc:mariadb://localhost:3306/stt";
    private final String dbUser = "sttdbuser";

    private final List<IpClient> ipClients;
    /** Message id to the client it was last posted to and how often it was sent. */
    private final Map<String, IpClient> sentTo = new HashMap<String, IpClient>();
    private final Map<String, Integer> sendCounts = new HashMap<String, Integer>();
    private DbApi dbApi;

    public IpQueueHandler(List<IpClient> ipClients) {
        this.ipClients = ipClients;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
            }
            try {
                dispatch();
            } catch (SQLException e) {
                logger.error("IpQueueHandler: Mysql-error ", e);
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
        for (DbApi.OutgoingQueueMessage row : dbApi.getIpHandlerQueueMessages()) {
            waiting.add(row.messageId);
            if (row.useTimeout && row.ageSeconds > row.timeout) {
                logger.info("IpQueueHandler: message " + row.messageId + " to channel " + row.toData + " timed out after " + row.timeout + " s, removed");
                dbApi.removeMessageFromIpHandlerQueue(row.messageId);
                continue;
            }
            IpClient last = sentTo.get(row.messageId);
            if (last != null && !last.readyToSend() && isListed(last)) {
                continue; // still waiting for that channel's answer
            }
            IpClient client = findReadyClient(row.toData);
            if (client == null) {
                continue;
            }
            int count = sendCounts.getOrDefault(row.messageId, 0);
            if (count > 0 && count >= row.maxSendCount) {
                logger.warn("IpQueueHandler: message " + row.messageId + " to channel " + row.toData + " not answered after " + count + " sends, removed");
                dbApi.removeMessageFromIpHandlerQueue(row.messageId);
                continue;
            }
            if (client.postMessage(row.message)) {
                logger.debug("IpQueueHandler: message " + row.messageId + " posted to channel " + client.getChannelNumber());
                if (new MessageInfo(row.message).message_cycle_completed) {
                    dbApi.removeMessageFromIpHandlerQueue(row.messageId); // no answer is awaited
                } else {
                    sentTo.put(row.messageId, client);
                    sendCounts.put(row.messageId, count + 1);
                }
            }
        }
        sentTo.keySet().retainAll(waiting);
        sendCounts.keySet().retainAll(waiting);
    }

    private IpClient findReadyClient(String toData) {
        synchronized (ipClients) {
            for (IpClient client : ipClients) {
                boolean addressed = MASTER_CHANNEL.equals(toData) ? client.isMaster()
                        : String.valueOf(client.getChannelNumber()).equals(toData);
                if (addressed && client.isAlive() == IpClient.AliveStatus.READY && client.readyToSend()) {
                    return client;
                }
            }
        }
        return null;
    }

    private boolean isListed(IpClient client) {
        synchronized (ipClients) {
            return ipClients.contains(client);
        }
    }

    private void removeDeadClients() {
        synchronized (ipClients) {
            Iterator<IpClient> iterator = ipClients.iterator();
            while (iterator.hasNext()) {
                IpClient client = iterator.next();
                if (client.isAlive() == IpClient.AliveStatus.DEAD || client.isAlive() == IpClient.AliveStatus.LOGGED_OUT) {
                    logger.info("IpQueueHandler: channel " + client.getChannelNumber() + " is " + client.isAlive() + ", removing it");
                    client.shutdownClient();
                    iterator.remove();
                }
            }
        }
    }
}
