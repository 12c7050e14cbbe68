/*
 * Wraps a database-backed message queue whose post, check, receive and clear operations all
 * delegate to the DbApi passed into each call, so an instance holds only a logger and no
 * connection. A static map ties each queue name to a monitor object that a waiting thread
 * registers through waitForNewMessage. postMsg stores the message and then wakes one thread
 * waiting on that queue's monitor. A post made before any monitor is registered for the queue only
 * stores the message.
 */
package se.dravavia.dm80.common;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

public class PersistantQueueApi {

    private SttLogger logger;

    /**
     * The first monitor registered for a queue name is kept, and later calls with another monitor
     * for the same name do not replace it.
     */
    private static final Map<String, Object> monitors = new HashMap<String, Object>();

    public PersistantQueueApi(SttLogger logger, DbApi dbApi) throws SQLException {

        this.logger = logger;

    }

    public void clear(String queueName, DbApi dbApi) throws SQLException {
        dbApi.clearQueue(queueName);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        shutdown();
    }

    public void postMsg(String queueName, String msg, DbApi dbApi) throws SQLException {
        dbApi.postMsgInQueue(queueName, msg);
        notifyQueueWaiter(queueName);
    }

    public boolean messageInQueue(String queueName, DbApi dbApi) throws SQLException {
        return dbApi.queueHasMessages(queueName);
    }


    public String receiveMsg(String queueName, DbApi dbApi, String alarmNumber) throws SQLException {
        String message = dbApi.receiveQueueMsg(queueName, alarmNumber);
        return message;
    }

    public void shutdown() {
    }


    public static void waitForNewMessage(String queueName, Object monitor, int timeout) {
        if (!monitors.containsKey(queueName)) {
            synchronized (monitors) {
                monitors.put(queueName, monitor);
            }
        }
        synchronized (monitor) {
            try {
                // Returns after a notify, after timeout milliseconds, or on interrupt, which is
                // swallowed; a timeout of 0 waits until notified.
                monitor.wait(timeout);
            } catch (InterruptedException e) {
            }
        }
    }

    private static void notifyQueueWaiter(String queueName) {
        Object monitor;
        synchronized (monitors) {
            monitor = monitors.get(queueName);
            if (monitor == null) {
                return;
            }
        }

        synchronized (monitor) {
            // notify wakes at most one thread waiting on this monitor.
            monitor.notify();
        }
    }

}
