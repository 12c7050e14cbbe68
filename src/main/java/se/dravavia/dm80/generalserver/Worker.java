/*
 * Runs the general server's background maintenance loop against the local MariaDB database and the
 * TES REST service. The constructor keeps trying to connect once a second until it succeeds, then
 * resets session tables, makes sure a client UUID and REST token exist, loads timing parameters
 * and builds the queue and push helpers. run() wakes every 300 ms, or sooner when NotifyMessage
 * signals the shared static monitor, and calls doWork on its own interval. doWork purges timed-out
 * rows and allocations, pings logged-on GPRS clients, records TES health, runs the failover script
 * and refreshes the reason list. Each periodic task is throttled by its own timestamp field.
 */
package se.dravavia.dm80.generalserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import se.dravavia.dm80.callmanager.everything.RestApiUtility;
import se.dravavia.dm80.common.PersistantQueueApi;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.push.PushType;
import se.dravavia.dm80.common.push.Pusher;
import se.dravavia.dm80.common.watchdog.BaseClient;
import se.dravavia.dm80.generalserver.ipclient.IpSettings;
import se.dravavia.dm80.rest.tes.REST;
import se.dravavia.dm80.rest.tes.RestUtil;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.models.AlarmReasons;
import se.dravavia.dm80.rest.tes.responses.CheckConnectionData;

/**
 * Extends BaseClient, whose getName supplies the key under which reportStatus writes this thread's
 * watchdog status.
 */
public class Worker extends BaseClient implements Runnable
{
    // tes
    private TESRest tesRest = null;

    /**
     * Starts at 90 and is replaced by a system parameter once the database is reached.
     */
    private int proxyQuestionTES_TIMEOUT = 90;

    private static int COMMON_AUDIO_MESSAGES_ERASE_INTERVAL_MILLIS = 1000; // 1 sekund
    /**
     * These intervals are static but are overwritten from IpSettings in the constructor, so every
     * Worker uses the values loaded by the most recent construction.
     */
    private static int IPWORKER_DELAY_MS_BEFORE_PRINTING_THREAD_IS_ALIVE = 1000; // ms
    private static int IPWORKER_REPEAT_INTERVAL_MS_MAIN_WORK = 200; // ms
    private static int IPWORKER_REPEAT_INTERVAL_MS_TO_PRINT_CLIENTSTATUS = 2000; // ms
    /**
     * Passed to gprsMonitorDeleteTimeouts on every doWork pass; it is loaded from IpSettings.
     */
    private static int ALARMMONITOR_MAX_MINUTES_OLD_BEFORE_DELETION;
    /**
     * mRunFailOverScript starts at 0, so the first doWork pass runs the script and later passes
     * run it at most once per 5 seconds.
     */
    private static int FAIL_OVER_TIME_OUT = 5 * 1000;
    private long mRunFailOverScript;

    //Add timeout for check tes conn
    private static int CHECK_TES_CONNECTION_TIME_OUT = 5 * 1000;
    /**
     * Holds the time of the last TES health check; starting at 0 makes the first doWork pass check
     * immediately.
     */
    private long mCheckTesConnection;

    /**
     * These are minute values read from system parameters; a value of 0 switches off the matching
     * periodic refresh in its init and timeout methods.
     */
    private int WORKER_DELAY_MINS_BEFORE_PROXY_REASONLIST_UPDATE;
    private int WORKER_DELAY_MINS_BEFORE_PROXY_AUTHENTICATIONLIST_UPDATE;
    private int WORKER_DELAY_MINS_BEFORE_PROXY_PATIENT_TELEPHONE_TO_ALARMCODE_UPDATE;
    private int AUTHENTICATIONLIST_RELOAD;
    private String WORKER_MAX_PRESENCE_TES_DIRECT;
    private int RELEASE_SIP_LINE;

    /**
     * Default of 80 s, replaced in the constructor by the system parameter in seconds times 1000.
     */
    private static long KEEP_ALIVE_INTERVALL_MILLIS = 80000;
    /**
     * Used as the system-parameter key from which the keep-alive interval in seconds is read.
     */
    private static final String KEEP_ALIVE_DB_VALUE = "78";
    /**
     * Starts at 0, so the first doWork pass pings every logged-on GPRS client.
     */
    private long lastKeepAliveTime;

    private static final String GENERAL_HANDLER_INPUT_QUEUE = "STT.GeneralQueueHandler.inqueue";
    
    // DB::
    private static final String COBS_QUEUE = "STT.Cobs";

    private PersistantQueueApi queueApi;
    private DbApi dbApi;
	/**
	 * The same URL, user and password are reused when run() re-verifies the connection after an
	 * SQLException.
	 */
	private final String dbPassword = "<db-password>";
	private final String dbUrl = "jdbc:mariadb://localhost:3306/stt";
	private final String dbUser = "sttdbuser";
    
	private final SttLogger logger = SttLogger.getLogger(Worker.class);

    /**
     * When true, the next proxy_reasonList call queries TES without waiting for the delay to
     * elapse.
     */
    private boolean proxyQuery_reasonList_nyStartad;
    private long proxyQuery_reasonList_timeOfLastQuery;

    private boolean proxyQuery_authentication_nyStartad;
    private long proxyQuery_authentication_timeOfLastQuery;
    private long proxyQuery_authentication_timeOfLastQuery_reload;
    private String LastQueryOf_authentication;

    private boolean proxyQuery_patientTelephoneToAlarmcode_nyStartad;
    private long proxyQuery_patientTelephoneToAlarmcode_timeOfLastQuery;

    private long commonMessageErasedLastTime;
    /**
     * Static, so NotifyMessage wakes a Worker loop without needing an instance.
     */
    private final static Object workMonitor = new Object();

    private final Pusher pusher;

    /**
     * True when no TES ping is outstanding; checkTesConnection sends a new ping only while it is
     * true.
     */
    private boolean mRequestResponded;
    // End DB

    Worker() throws SQLException {
        super("Worker");

        // Starts true so the first health check can send a ping.
        mRequestResponded = true;

        IpSettings settings = IpSettings.getInstance();

        IPWORKER_DELAY_MS_BEFORE_PRINTING_THREAD_IS_ALIVE = settings.get(IpSettings.IpInt.ThreadAliveDelayMs);
        IPWORKER_REPEAT_INTERVAL_MS_TO_PRINT_CLIENTSTATUS = settings.get(IpSettings.IpInt.StatusRepeatIntervalMs);
        IPWORKER_REPEAT_INTERVAL_MS_MAIN_WORK = settings.get(IpSettings.IpInt.MainWorkIntervalMs);
        ALARMMONITOR_MAX_MINUTES_OLD_BEFORE_DELETION = settings.get(IpSettings.IpInt.AlarmMonitorMaxMinutesBeforeDelete);

        logger.trace("Start parameters:");
        logger.trace("IPWORKER_DELAY_MS_BEFORE_PRINTING_THREAD_IS_ALIVE = " + IPWORKER_DELAY_MS_BEFORE_PRINTING_THREAD_IS_ALIVE);
        logger.trace("IPWORKER_REPEAT_INTERVAL_MS_TO_PRINT_CLIENTSTATUS = " + IPWORKER_REPEAT_INTERVAL_MS_TO_PRINT_CLIENTSTATUS);
        logger.trace("IPWORKER_REPEAT_INTERVAL_MS_MAIN_WORK = " + IPWORKER_REPEAT_INTERVAL_MS_MAIN_WORK);
        logger.trace("ALARMMONITOR_MAX_MINUTES_OLD_BEFORE_DELETION = " + ALARMMONITOR_MAX_MINUTES_OLD_BEFORE_DELETION);

		// Retries until the DB connection and start-up writes succeed; an SQLException shuts down
		// any half-built DbApi and waits one second before the next attempt.
		boolean initFinished = false;
		while (!initFinished) {
			if (dbApi == null) {
				try {
					dbApi = new DbApi(dbUrl, dbUser, dbPassword);
					// Logged-on clients, channel usage, queues and watchdog rows are cleared, so
					// each start begins with no session state left from a previous run.
					dbApi.clearLoggedOnIpClients();
					dbApi.clearChannelUsage();
					dbApi.clearMsgQueue();
					dbApi.clearExclusiveQueue();
					dbApi.clearWatchDogTable();

					// The client UUID is created only when none is stored, so it stays the same
					// across restarts.
					if (dbApi.getDM80ClinetId() == null) {
						dbApi.insertDM80UUID(UUID.randomUUID().toString());
					}
                    if(!RestApiUtility.isRestApiTokenPresent(dbApi)){
                        RestApiUtility.createNewRestApiToken(dbApi);
                    }
					initFinished = true;

					WORKER_MAX_PRESENCE_TES_DIRECT = dbApi.SystemParameter("1");
                    logger.trace("WORKER_MAX_PRESENCE_TES_DIRECT = " + WORKER_MAX_PRESENCE_TES_DIRECT);
                    WORKER_DELAY_MINS_BEFORE_PROXY_PATIENT_TELEPHONE_TO_ALARMCODE_UPDATE = Integer.parseInt(dbApi.SystemParameter("2"));
                    logger.trace("WORKER_DELAY_MINS_BEFORE_PROXY_PATIENT_TELEPHONE_TO_ALARMCODE_UPDATE = " + WORKER_DELAY_MINS_BEFORE_PROXY_PATIENT_TELEPHONE_TO_ALARMCODE_UPDATE);
                    WORKER_DELAY_MINS_BEFORE_PROXY_REASONLIST_UPDATE = Integer.parseInt(dbApi.SystemParameter("3"));
                    logger.trace("WORKER_DELAY_MINS_BEFORE_PROXY_REASONLIST_UPDATE = " + WORKER_DELAY_MINS_BEFORE_PROXY_REASONLIST_UPDATE);
                    WORKER_DELAY_MINS_BEFORE_PROXY_AUTHENTICATIONLIST_UPDATE = Integer.parseInt(dbApi.SystemParameter("4"));
                    logger.trace("WORKER_DELAY_MINS_BEFORE_PROXY_AUTHENTICATION_UPDATE = " + WORKER_DELAY_MINS_BEFORE_PROXY_AUTHENTICATIONLIST_UPDATE);
                    AUTHENTICATIONLIST_RELOAD = Integer.parseInt(dbApi.SystemParameter("14"));
                    logger.trace("AUTHENTICATIONLIST_RELOAD = " + AUTHENTICATIONLIST_RELOAD);
                    RELEASE_SIP_LINE = Integer.parseInt(dbApi.SystemParameter("29"));
                    logger.trace("RELEASE_SIP_LINE = " + RELEASE_SIP_LINE);
                    proxyQuestionTES_TIMEOUT = Integer.parseInt(dbApi.SystemParameter("29"));
                    logger.trace("proxyQuestionTES_TIMEOUT = " + proxyQuestionTES_TIMEOUT);
                    // For example, a stored value of 60 gives 60 * 1000 = 60000 ms between
                    // keep-alive pings.
                    KEEP_ALIVE_INTERVALL_MILLIS = Integer.parseInt(dbApi.SystemParameter(KEEP_ALIVE_DB_VALUE)) * 1000;

                    // A failure to build the TES client is only logged; tesRest stays null, and
                    // the health check then records TES as unhealthy.
                    try {
                        tesRest = REST.getInstance(dbApi.con);
                    } catch (Exception ex){
                        logger.error(ex.getMessage());
                    }
				} catch (SQLException sqlex) {
					logger.error("Could not connect to db, retrying...");
					if (dbApi != null) {
						dbApi.shutdown();
					}
					dbApi = null;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
			}
		}
		// DB:
		dbApi.initCobsTable();
		// The queue API and pusher are built only after the loop above has produced a connected
		// dbApi.
		queueApi = new PersistantQueueApi(logger, dbApi);
		pusher = Pusher.getInstance(dbApi);

		// The init methods must run after the delay parameters are loaded, because each one reads
		// its delay to decide whether the first refresh is forced.
		initProxyQuestionReasonList();
		initProxyQuestionAuthenticationList();
		initProxyQuestionPatientTelephoneToAlarmcode();

		initCommonMessages();
    }

    private void initCommonMessages() {
        commonMessageErasedLastTime = 0;
    }

    private void initProxyQuestionReasonList() {
        // A non-zero delay forces a query on the first pass. A zero delay leaves the flag false,
        // and proxyQuery_reasonList_timeoutOfQueryElapsed also returns false for zero, so the list
        // is then never fetched.
        if ( WORKER_DELAY_MINS_BEFORE_PROXY_REASONLIST_UPDATE != 0 )
        {
            proxyQuery_reasonList_nyStartad = true;
            proxyQuery_reasonList_timeOfLastQuery = 0;
        }
        else
        {
            proxyQuery_reasonList_nyStartad = false;
        }
    }

    private void initProxyQuestionAuthenticationList() {
        // Reload time 0 makes the reload check in doWork see a very large elapsed time until the
        // timestamp is set.
        proxyQuery_authentication_timeOfLastQuery_reload = 0;

        if ( WORKER_DELAY_MINS_BEFORE_PROXY_AUTHENTICATIONLIST_UPDATE != 0 )
        {
            proxyQuery_authentication_nyStartad = true;
            proxyQuery_authentication_timeOfLastQuery = 0;
        }
        else
        {

            proxyQuery_authentication_nyStartad = false;
        }
    }

    private void initProxyQuestionPatientTelephoneToAlarmcode() {
        if ( WORKER_DELAY_MINS_BEFORE_PROXY_PATIENT_TELEPHONE_TO_ALARMCODE_UPDATE != 0 )
        {
            logger.info("initProxyQuestionPatientTelephoneToAlarmcode == true");
            proxyQuery_patientTelephoneToAlarmcode_nyStartad = true;
            proxyQuery_patientTelephoneToAlarmcode_timeOfLastQuery = 0;
        }
        else
        {
            proxyQuery_patientTelephoneToAlarmcode_nyStartad = false;
        }
    }

    @Override
    public void run()
    {
        logger.debug("Worker run()");
        // lastPrintingTime holds when the alive message was last logged, while the other two hold
        // the next due time, which is why their checks add no interval.
        long lastTimePrintingAliveClients = 0, lastUpdateTime2 = 0, lastPrintingTime = 0;

        while (true)
        {
        	try {
        		synchronized (workMonitor) {
        			try {
        				// Waits at most 300 ms. NotifyMessage can end the wait early, and an
        				// interrupt is only logged, so the loop keeps going either way.
        				workMonitor.wait(300);
        			} catch (InterruptedException ex) {
        				logger.debug("Workmonitor got interrupted!");
        			}
        		}

        		if (System.currentTimeMillis() > (lastPrintingTime + IPWORKER_DELAY_MS_BEFORE_PRINTING_THREAD_IS_ALIVE)) {
        			logger.trace("Worker still running");
        			lastPrintingTime = System.currentTimeMillis();
        		}

        		/*
        		 * Print alive clients thread
        		 */
        		if (System.currentTimeMillis() > (lastTimePrintingAliveClients)) {
        			logger.debug("Worker running");
        			// Storing now plus the interval means status is reported again only after, for
        			// example, 2000 ms with the default setting.
        			lastTimePrintingAliveClients = System.currentTimeMillis() + IPWORKER_REPEAT_INTERVAL_MS_TO_PRINT_CLIENTSTATUS;
        			reportStatus();
        		}

        		/*
        		 * doWork
        		 */
        		if (System.currentTimeMillis() > (lastUpdateTime2)) {
        			doWork();
        			// The next due time is taken after doWork returns, so the interval is measured
        			// from the end of one pass to the start of the next.
        			lastUpdateTime2 = System.currentTimeMillis() + IPWORKER_REPEAT_INTERVAL_MS_MAIN_WORK;
        		}
        	} catch (SQLException e) {
        		logger.error("Failed to connect to database pga: ", e);
				// Any SQLException from the reporting or doWork steps replaces dbApi with the
				// connection returned by verifyDbApiConnection, and the loop continues.
				dbApi = MessageCommon.verifyDbApiConnection(
						false,
						0,
						dbApi,
						dbUrl,
						dbUser,
						dbPassword,
						logger);
        	}//end catch
        }//end while
    }

    /**
     * The steps run in a fixed order on the loop thread, and an SQLException from any of them
     * skips the remaining steps for this pass.
     */
    void doWork() throws SQLException {
        dbApi.gprsMonitorDeleteTimeouts( ALARMMONITOR_MAX_MINUTES_OLD_BEFORE_DELETION );
        // A database flag requesting authentication from TES is consumed here: it sets the restart
        // flag and is then cleared so it acts once.
        if(dbApi.getAuthenticationFromTes()){
            proxyQuery_authentication_nyStartad = true;
            dbApi.disableGetAuthenticationFromTES();
        }
        dbApi.deAllocatePTAllocationsInTimeout();
        dbApi.deAllocatePhoneLineAllocationsInTimeout();

        sendKeepAliveToPhones();

        checkTesConnection();
        runFailOverScript();
        proxyQueries();
        // Recomputes the authentication restart flag from the reload interval on every pass.
        proxyQuery_authentication_timeoutOfQueryElapsed_nystart();

        dbApi.deAllocateSIPLineInTimeout();
    }

    private void sendKeepAliveToPhones() {
        if (shouldSendKeepAlive()) {
            List<String> gprsClientsId = dbApi.getLoggedOnGprsClientIds();
            final PushType newType = PushType.PING;

            // Pushes to all clients under the pusher's lock so they are sent as one batch; the
            // list is empty when no GPRS client is logged on.
            synchronized (pusher) {
                for (String gprsClientId : gprsClientsId) {
                    pusher.pushToDevice(gprsClientId, newType, null);
                }
            }
        }
    }

    private boolean shouldSendKeepAlive() {
        // With an interval of 80000 ms and a last send at 1,000,000 ms, this returns false until
        // the clock reaches 1,080,000 ms.
        if (System.currentTimeMillis() < (lastKeepAliveTime + KEEP_ALIVE_INTERVALL_MILLIS)) {
            return false;
        }

        // bump sent time and return true
        lastKeepAliveTime = System.currentTimeMillis();
        return true;
    }

    private boolean shouldSendConnectionCheck() {
        // Same pattern as shouldSendKeepAlive: returns true at most once per 5-second window and
        // records the time when it does.
        if(System.currentTimeMillis() < (mCheckTesConnection + CHECK_TES_CONNECTION_TIME_OUT)) {
            return false;
        }
        mCheckTesConnection = System.currentTimeMillis();
        return true;
    }

    private boolean shouldRunFailOver() {
        if(System.currentTimeMillis() < (mRunFailOverScript + FAIL_OVER_TIME_OUT)) {
            return false;
        }
        mRunFailOverScript = System.currentTimeMillis();
        return true;
    }

    private void proxyQueries() throws SQLException {
        proxy_reasonList();
    }
    private void checkTesConnection() {

        if (!shouldSendConnectionCheck()) {
            return;
        }

        // Each branch records a health result and ends with mRequestResponded true, so the next
        // 5-second check can always send a new ping.
        if(tesRest != null) {
            if (mRequestResponded) {
                try {
                    mRequestResponded = false;
                    Call<CheckConnectionData> pingCall = tesRest.ping();

                    // enqueue is asynchronous, so the result is saved later in a callback; until
                    // then mRequestResponded stays false.
                    pingCall.enqueue(new Callback<CheckConnectionData>() {
                        @Override
                        public void onResponse(Call<CheckConnectionData> call, Response<CheckConnectionData> response) {
                            // Healthy only when the body exists and its healthy field is exactly
                            // the string "true"; any other status or body is saved as unhealthy.
                            if (response.body() != null && response.body().healthy.equals("true")) {
                                mRequestResponded = true;
                                dbApi.saveTesHealthCheck(true);
                            } else {
                                dbApi.saveTesHealthCheck(false);
                                mRequestResponded = true;
                            }
                        }

                        @Override
                        public void onFailure(Call<CheckConnectionData> call, Throwable t) {
                            dbApi.saveTesHealthCheck(false);
                            mRequestResponded = true;
                        }
                    });
                } catch (Exception ex) {
                    logger.error("exception in send ping: " + ex);
                    dbApi.saveTesHealthCheck(false);
                    mRequestResponded = true;
                }
            } else {
                // A ping still unanswered when the next check is due is recorded as unhealthy, and
                // the flag is reset so the following check sends a fresh ping.
                dbApi.saveTesHealthCheck(false);
                mRequestResponded = true;
            }
        }
        else {
            logger.error("TESRest is null");
            dbApi.saveTesHealthCheck(false);
            mRequestResponded = true;
        }
    }

    private void runFailOverScript() {
        if (shouldRunFailOver()){
            try {
                // Runs the script through sudo and reads its standard output line by line.
                Process p = Runtime.getRuntime().exec("sudo -u root bash /opt/dravavia/scripts/failover.sh");
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String network;
                while ((network = in.readLine()) != null) {
                    // Stops at the first line that trims to eth0 or eth1 and saves that line as
                    // read, without trimming; if no line matches, nothing is saved.
                    if(network.trim().equals("eth0") || network.trim().equals("eth1")){
                        dbApi.saveNetworkInterface(network);
                        break;
                    }
                }
                in.close();

            } catch (IOException e) {
                e.printStackTrace();
                logger.error("Could not execute bash command");
            }
        }
    }

    private void proxy_reasonList() throws SQLException {

        // True on a forced start, or when at least the configured minutes have passed since the
        // last query.
        if ( ( proxyQuery_reasonList_nyStartad )
                ||
                ( ( !proxyQuery_reasonList_nyStartad )
                        && ( proxyQuery_reasonList_timeoutOfQueryElapsed() ) )
                )
        {
            if(tesRest != null) {
                Call<AlarmReasons> alarmReasonsCall = tesRest.listAlarmReasons();
                RestUtil.INSTANCE.enqueue(alarmReasonsCall, new Callback<AlarmReasons>() {
                    @Override
                    public void onResponse(Call<AlarmReasons> call, Response<AlarmReasons> response) {
                        // Retrieve the list from the body and update the database
                        if (response.body() == null) {
                            logger.error("Failed fetching alarm reasons, status " + response.code());
                            return;
                        }
                        // The callback opens and closes its own DbApi rather than using the loop's
                        // shared dbApi.
                        try (DbApi db = new DbApi()) {
                            db.updateReasonList(response.body().parameters);
                        } catch (SQLException ex) {
                            logger.error("Failed saving reason list");
                        }
                    }

                    @Override
                    public void onFailure(Call<AlarmReasons> call, Throwable t) {
                        logger.error("Failed fetching alarm reasons", t);
                    }
                });
            }
            else {
                logger.error("TESRest is null");
            }
            // The timestamp is set whether or not the request was sent or later succeeds, so a
            // failed fetch is retried only after the full delay.
            proxyQuery_reasonList_timeOfLastQuery = System.currentTimeMillis();
            proxyQuery_reasonList_nyStartad = false;
        }
    }

    private boolean proxyQuery_authentication_timeoutOfQueryElapsed()
    {
        boolean bElapsed = false;

        long now = System.currentTimeMillis();
        long diff = now - proxyQuery_authentication_timeOfLastQuery;
        // Integer division truncates to whole minutes: 119,999 ms gives 1 minute, which does not
        // reach a delay of 2.
        long diffMins = diff / ( 1000 * 60 );
        if ( WORKER_DELAY_MINS_BEFORE_PROXY_AUTHENTICATIONLIST_UPDATE != 0 )
        {
            bElapsed = ( diffMins >= WORKER_DELAY_MINS_BEFORE_PROXY_AUTHENTICATIONLIST_UPDATE );
        }

        return bElapsed;
    }

    private void proxyQuery_authentication_timeoutOfQueryElapsed_nystart() {
        long now = System.currentTimeMillis();
        long diff = now - proxyQuery_authentication_timeOfLastQuery_reload;
        long diffMins = diff / (1000 * 60);
        if (AUTHENTICATIONLIST_RELOAD != 0) {
            // With a non-zero reload setting the flag becomes true once the reload time is that
            // many whole minutes in the past; a zero setting keeps it false.
            proxyQuery_authentication_nyStartad = ( diffMins >= AUTHENTICATIONLIST_RELOAD );
        } else {
            proxyQuery_authentication_nyStartad = false;
        }
    }

    private boolean proxyQuery_reasonList_timeoutOfQueryElapsed()
    {
        boolean bElapsed = false;

        long now = System.currentTimeMillis();
        long diff = now - proxyQuery_reasonList_timeOfLastQuery;
        long diffMins = diff / ( 1000 * 60 );
        if ( WORKER_DELAY_MINS_BEFORE_PROXY_REASONLIST_UPDATE != 0 )
        {
            bElapsed = ( diffMins >= WORKER_DELAY_MINS_BEFORE_PROXY_REASONLIST_UPDATE );
        }

        return bElapsed;
    }

    public static void NotifyMessage()
    {
        // notify wakes one thread waiting on the shared monitor, which lets the run loop skip the
        // rest of its 300 ms wait.
        synchronized (workMonitor)
        {
            workMonitor.notify();
        }
    }

    // Cleanup at shutdown
    @Override
    protected void finalize() throws Throwable {
    	// Fields are nulled after shutdown so nothing in this object still refers to the closed
    	// connections.
    	if (dbApi != null) {
    		dbApi.shutdown();
    	}
    	dbApi = null;
    	
    	if (queueApi != null) {
    		queueApi.shutdown();
    	}
    	queueApi = null;
    }

    public void reportStatus() {
    	// Called from run every status interval; an SQLException from it goes to run's reconnect
    	// path.
    	dbApi.reportWatchdogStatus(getName(), null);
    }
}
