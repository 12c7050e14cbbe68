/*
 * Runs a polling client thread that takes messages from its own database-backed queue and can post
 * messages to the general handler's input queue. The constructor opens the database connection and
 * queue API, then lets the subclass set up its own resources through init_custom, releasing the
 * shared ones if that fails. msgQueueName is only set by setMessageSenderDetails, so that call has
 * to come before run for the loop to poll a named queue. run loops until shutdownClient clears the
 * flag, testing the connection every five seconds and reconnecting on SQLException, then calls
 * shutdown_custom and freeResources.
 */
package se.dravavia.dm80.generalserver;

import java.io.IOException;
import java.sql.SQLException;

import se.dravavia.dm80.common.PersistantQueueApi;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.queue.Header;
import se.dravavia.dm80.common.queue.MessageInfo;

public abstract class DM80ClientBase implements Runnable {
    /**
     * Seconds handed to verifyDbApiConnection as the retry limit when the connection is lost.
     */
    private int MAX_DBAPI_RECONNECT_TIME_SECS = 30;

    /**
     * Queue that sendMessageToGeneralMessageHandler posts to.
     */
    private static final String GENERAL_HANDLER_INPUT_QUEUE = "STT.GeneralQueueHandler.inqueue";

    private final String dbUrl = "jdbc:mariadb://localhost:3306/stt";
    private final String dbUser = "sttdbuser";
    private final String dbPassword = "<db-password>";

    /**
     * Minimum gap between two connection tests in the main loop.
     */
    private final long NEXT_DBAPI_CHECK_INTERVAL_MS = 5000;

    /**
     * Replaced in init_start by a logger for the implementation class passed to the constructor.
     */
    protected SttLogger logger = SttLogger.getLogger(this.getClass());

    String msgQueueName;

    /**
     * The loop only acts on LOGGED_IN and STARTUP_OR_RUNTIME_PROBLEM; in the other states the
     * switch does nothing.
     */
    enum ClientStates{LOGGED_IN,  LOGGED_OUT, STARTUP_OR_RUNTIME_PROBLEM, TIMEOUT_NODATA_LINE_DEAD};
    private ClientDefinitions.AliveStatus aliveStatus;

    MessageFunctions msgFunctions;
    private PersistantQueueApi queueApi;
    String lastSentMessageId;
    long sentMessageAtTime;

    int timeoutActive;

    private ClientStates state;
    /**
     * Volatile so that a shutdownClient call from another thread is seen by the loop in run.
     */
    private volatile boolean runningFlag;

    protected DbApi dbApi;

    int readyToSend;

    protected Integer general_TIMEOUT_SECS;
    protected Integer general_detectHackerTimeSpanSeconds;
    protected Integer general_maxHackAttempts;
    protected int general_blockTimeSeconds;
    protected int general_maxResponseTimeoutSecs;

    /**
     * Epoch milliseconds after which the next connection test is due.
     */
    long lastDbApiCheckTime;

    //Abstract methods implemented by subclasses
    abstract void init_custom() throws SQLException, IOException; //tar hand om egna saker
    protected abstract void shutdown_custom();  //stänger av egna saker

    /**
     * Order matters: the database and queue API must exist before init_custom runs, and if
     * init_custom fails they are freed before the exception is rethrown.
     */
    public DM80ClientBase(Class<?> implementationClass) throws IOException, SttException, SQLException {
        init_start(implementationClass);
        try {
            init_custom();
        } catch (SQLException | IOException e) {
            freeResources();
            throw e;
        }
        init_end();
    }

    /**
     * Sets the client to LOGGED_IN and READY before connecting; an SQLException is logged and
     * rethrown so the constructor fails.
     */
    private void init_start(Class<?> implementationClass) throws SQLException {
        this.logger = SttLogger.getLogger(implementationClass);

        aliveStatus = ClientDefinitions.AliveStatus.STARTING;

        runningFlag = true;

        readyToSend = 1;
        state = ClientStates.LOGGED_IN;
        aliveStatus = ClientDefinitions.AliveStatus.READY;

        try {
            dbApi = new DbApi(dbUrl, dbUser, dbPassword);
            queueApi = new PersistantQueueApi(logger, dbApi);
        } catch (SQLException se) {
            logger.error("Kunde inte skapa db-koppling, klient f\ufffdr koppla upp igen");
            throw(se);
        }

        msgFunctions = new MessageFunctions();

        // Zero is always below the current time, so the first loop pass tests the connection.
        lastDbApiCheckTime = 0; //Forces a db check at once
    }

    private void init_end() {
    }


    /**
     * Builds the private queue name, e.g. type name "X" and id "7" give "STT.X.7", and an empty id
     * gives "STT.X"; a null id throws NullPointerException.
     */
    public void setMessageSenderDetails(Header.Type clientName, String clientId) {
        msgQueueName = "STT." + clientName.getName();
        if (!clientId.equals("")){
            msgQueueName += "." + clientId;
        }
        msgFunctions.setHeaderInfo(clientName,  clientId);
    }

    public boolean readyToSendUNUSED() {
        if (readyToSend == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prefix for this client's log lines; subclasses override it.
     */
    public String clientIDInfo() {
        return "[ID:Client ID missing, method clientIDInfo() needs to be overridden.";
    }

    public ClientDefinitions.AliveStatus isAlive() {
        return (aliveStatus);
    }
    public void run() {
        doWork();
    }

    private void doWork() {
        logger.debug(this.clientIDInfo() + ": Startar run()");

        state = ClientStates.LOGGED_IN;

        //Huvudloop
        while (runningFlag) {
            try {
                // One millisecond pause keeps the loop from spinning at full CPU.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                //Ignored
            }

            try {
                //Check that db connection still works
                if (dbApi != null && lastDbApiCheckTime < System.currentTimeMillis()) {
                    // Example: a test at time t moves the next due time to t + 5000 ms.
                    lastDbApiCheckTime = System.currentTimeMillis() + NEXT_DBAPI_CHECK_INTERVAL_MS;
                    dbApi.testConnection();
                }

                switch (state) {
                    case LOGGED_IN: {
                /*
                STATE_LOGGED_IN
                 */
                        if (queueApi.messageInQueue(msgQueueName, dbApi)) {
                            //Create a Messageinfo obj for the messge:
                            String message = queueApi.receiveMsg(msgQueueName, dbApi, null);
                            logger.debug(this.clientIDInfo() + ": Hihi hittade ett mess i v\ufffdr privata queuen: " + message);
                            MessageInfo currentMessageInfo = new MessageInfo(message);
                            onNewMessageFromGeneralServer(currentMessageInfo);

                            //Release client to new tasks if specified in connector subcleass
                            if (currentMessageInfo.message_cycle_completed) {
                                releaseSendLock();
                                continue;
                            }

                            //make extra test here to ensure fields exists
                            boolean passedTests = true;
                            // All three fields must be non-empty for the message to be recorded.
                            if (currentMessageInfo.TO_TYPE.equalsIgnoreCase("") || currentMessageInfo.xml.equalsIgnoreCase("") || currentMessageInfo.messageId.equalsIgnoreCase("")) {
                                logger.error("N\ufffdgot f\ufffdlt i returnedInfo \ufffdr tomt, vilket \ufffdr felaktigt.");
                                logger.info("to-type=" + currentMessageInfo.TO_TYPE);
                                logger.info("xml=" + currentMessageInfo.xml);
                                logger.info("msgid=" + currentMessageInfo.messageId);
                                passedTests = false;
                            }
                            if (passedTests) {
                                //Save returnInfo together with this messageId in MsgFunctions
                                msgFunctions.addMessageInfo(currentMessageInfo.messageId, currentMessageInfo);

                                //Save id of sent message response timeout control
                                lastSentMessageId = currentMessageInfo.messageId;
                                sentMessageAtTime = System.currentTimeMillis();
                                timeoutActive = 1;

                                //Decide whether the message may be sent
                                boolean okToSendMessage = false;

                                // Case-insensitive search for a "<post>" tag anywhere in the xml;
                                // without it the message is logged as discarded.
                                if (currentMessageInfo.xml.toLowerCase().indexOf("<Post>".toLowerCase()) != -1) {
                                    okToSendMessage = handlePostFromDM80(currentMessageInfo.xml);
                                }

                                if (!okToSendMessage) {
                                    logger.debug(this.clientIDInfo() + ": Message fr\ufffdn dm80 kastas pga det ej blivit godk\ufffdnt. ");
                                }
                            }
                        }
                        break;
                    }
                    // The loop does not leave this state itself; it sleeps five seconds per pass
                    // until shutdownClient clears the flag.
                    case STARTUP_OR_RUNTIME_PROBLEM: {
                /*
                STATE_PROBLEM_FAILURE
                Client hamnat i ett läge där den ej kan starta eller göra sitt jobb.
                 */
                        logger.warn(this.clientIDInfo() + ": STARTUP_OR_RUNTIME_PROBLEM. Shutting down client.");
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            //Ignored
                        }
                        break;
                    }
                }
            } catch(SQLException e) {
                // Reached for an SQLException from the connection test or the queue calls; a null
                // result means reconnecting failed within the time limit, so the client goes to
                // the problem state and reports DEAD.
                dbApi = MessageCommon.verifyDbApiConnection(true, MAX_DBAPI_RECONNECT_TIME_SECS, dbApi, dbUrl, dbUser, dbPassword, logger);
                if (dbApi == null) {
                    logger.error("Couldn't not reconnect database after " + MAX_DBAPI_RECONNECT_TIME_SECS + " secs retrying");
                    state = ClientStates.STARTUP_OR_RUNTIME_PROBLEM;
                    aliveStatus = ClientDefinitions.AliveStatus.DEAD;
                }
            }
        }
        // Runs on the client thread once the flag is cleared, subclass cleanup first, then the
        // shared resources.
        shutdown_custom();
        freeResources();
    }


    public void releaseSendLock() {
        readyToSend = 1;
    }

    /**
     * Called with each received message before the base class checks its fields.
     */
    protected void onNewMessageFromGeneralServer (MessageInfo msgInfo) {
        //to be overriden
    }


    //Return true if succeeded.
    public boolean sendMessageToGeneralMessageHandler(String message) throws SQLException {
        // Returns true whenever postMsg returns; an SQLException from it reaches the caller.
        queueApi.postMsg(GENERAL_HANDLER_INPUT_QUEUE, message, dbApi);
        return(true);
    }

    /**
     * Used both by the constructor's failure path and at the end of run; both references are
     * nulled afterwards.
     */
    private void freeResources() {
        if (dbApi != null) {
            dbApi.shutdown();
        }
        dbApi = null;

        queueApi.shutdown();
        queueApi = null;
    }

    /**
     * Case-insensitive substring test of tag within indata.
     */
    public boolean tagExists(String indata, String tag) {
        if (indata.toLowerCase().indexOf(tag.toLowerCase()) != -1) {
            return true;
        } else {
            return false;
        }
    }


    private boolean handlePostFromDM80(String indata) {
        boolean okToSendReply = true;

        return(okToSendReply);
    }

    public void shutdownClient() {
        // The loop exits at its next check of the flag, after finishing the current pass.
        runningFlag = false;
    }
}
