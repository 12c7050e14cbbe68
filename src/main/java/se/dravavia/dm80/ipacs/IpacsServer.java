/*
 * Builds and runs the IPACS server from its parts. The constructor creates the shared buffers and
 * wires them together. Three socket handlers on fixed ports all feed the rx buffer, and the rx
 * broker reads it and writes to the tx buffer and the WLR data buffer. The WLR processor shares
 * that buffer, and the WLR alarm buffer is shared with the alarm handler, while the tx broker gets
 * the tx buffer and the socket handlers. start() runs each component on one cached pool, and
 * stop() signals them and waits for the pool to end.
 */
package se.dravavia.dm80.ipacs;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import se.dravavia.dm80.callmanager.everything.CallManagerSettings;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.ipacs.settings.IpacsSettings;

public class IpacsServer {
    private IpacsLogger log;
    private IpacsServerParameters params;
    private IpacsSocketHandler [] socketHandlers = new IpacsSocketHandler [3];
    private IpacsRxMessageBroker rxBroker;
    private IpacsTxMessageBroker txBroker;
    private IpacsWlrMessageProcessor wlrProcessor;
    private IpacsWlrAlarmHandler wlrAlarmHandler;
    private IpacsITWHandler itwHandler;
    private IpacsMessageBuffer rxBuffer;
    private IpacsMessageBuffer txBuffer;
    private final int DATA_TIMEOUT = 2000;
    private final int SOCKET_TIMEOUT = 2000;
    private final int MAX_RX_QUEUE_SIZE = 4048;
    private final int MAX_TX_QUEUE_SIZE = 4048;
    private final int MAX_HANDLERS = 1000;
    private ExecutorService runServer;
    private boolean started = false;

    private final SttLogger logger = SttLogger.getLogger(this.getClass());

    /**
     * Public and static so other classes can read it; each constructor call overwrites it from
     * IpacsSettings.
     */
    public static boolean IPACS_Advanced_Logging = false;
    private IpacsWlrMessageBuffer wlrBuffer;
    private IpacsWlrMessageBuffer wlrAlarmQueueBuffer;
    private final int WLR_DATA_TIMEOUT = 100;
    private final int WLR_ALARM_QUEUE_TIMEOUT = 2000;
    private final int MAX_WLR_QUEUE_SIZE = 2048;
    private final int MAX_WLR_ALARM_QUEUE_SIZE = 512;
    /**
     * Fallback language ID, used when reading the call manager setting throws an IOException.
     */
    private int LANGUAGE_ID = 9;

    public IpacsServer() {
        IpacsSettings settings = IpacsSettings.getInstance();
        IPACS_Advanced_Logging = settings.get(IpacsSettings.IpacsBool.IPACS_Advanced_Logging);
        logger.debug("IPACS_Advanced_Logging "+(IPACS_Advanced_Logging?"true":"false"));

        params = new IpacsServerParameters();

        itwHandler = new IpacsITWHandler(logger, params);

        rxBuffer = new IpacsMessageBuffer(logger, "RX-buffer", MAX_RX_QUEUE_SIZE, DATA_TIMEOUT);
        txBuffer = new IpacsMessageBuffer(logger, "TX-buffer", MAX_TX_QUEUE_SIZE, DATA_TIMEOUT);
        wlrBuffer = new IpacsWlrMessageBuffer(logger, "WLR-databuffer", MAX_WLR_QUEUE_SIZE, WLR_DATA_TIMEOUT);
        wlrAlarmQueueBuffer = new IpacsWlrMessageBuffer(logger, "WLR-alarmbuffer", MAX_WLR_ALARM_QUEUE_SIZE, WLR_ALARM_QUEUE_TIMEOUT);

        // The log paths are built from params.audFilesParentDir at construction time, before
        // start() applies its default directory.
        log = new IpacsLogger(params.audFilesParentDir + "/ipacs_server_log.txt", params.audFilesParentDir+"/ipacs_aud_log.txt");
        rxBroker = new IpacsRxMessageBroker(log, logger, rxBuffer, txBuffer, MAX_HANDLERS, params, itwHandler, wlrBuffer);
        wlrProcessor = new IpacsWlrMessageProcessor(logger, params,wlrBuffer, wlrAlarmQueueBuffer);

        int languageId = LANGUAGE_ID;
        try {
            languageId = getUsedLanguage();
        } catch (IOException e) {
            logger.error(e.getMessage());
        }

        wlrAlarmHandler = new IpacsWlrAlarmHandler(logger, params,wlrAlarmQueueBuffer, languageId);

        // Each socket handler gets its own port and an index from 0 to 2, and all three push into
        // the same rx buffer. The tx broker receives the same array so it can send through any of
        // them.
        socketHandlers[0] = new IpacsSocketHandler(logger, rxBuffer, 59065, 0, SOCKET_TIMEOUT);
        socketHandlers[1] = new IpacsSocketHandler(logger, rxBuffer, 59294, 1, SOCKET_TIMEOUT);
        socketHandlers[2] = new IpacsSocketHandler(logger, rxBuffer, 60425, 2, SOCKET_TIMEOUT);

        txBroker = new IpacsTxMessageBroker(logger, txBuffer, socketHandlers);
    }

    public void start() {
        // The guard makes repeated calls a no-op until stop() resets started.
        if (!started) {
            if(params.audFilesParentDir==null)
                params.audFilesParentDir = new File(".");

            log.audLogStart();
            logger.debug("start audLogStart");
            runServer = Executors.newCachedThreadPool();
            // Socket handlers are submitted first, then the brokers and the two WLR tasks; these
            // tasks keep running, so the cached pool gives each of the seven its own thread.
            for (int i=0; i<3; i++)
                runServer.execute(socketHandlers[i]);
            runServer.execute(rxBroker);
            runServer.execute(txBroker);
            runServer.execute(wlrProcessor);
            runServer.execute(wlrAlarmHandler);
            started = true;
        }
    }

    public void stop() {
        if (started) {
            logger.debug("IpacsServer: Shutting down...");
            // The rx broker is signalled first so it stops dispatching, then the socket handlers
            // and the tx broker. shutdown() does not interrupt tasks, so awaitTermination succeeds
            // only if every task, including the WLR tasks, returns within 15 seconds.
            rxBroker.stop();
            for (int i=0; i<3; i++)
                socketHandlers[i].stop();
            txBroker.stop();
            runServer.shutdown();
            try {
                boolean ended = runServer.awaitTermination(15, TimeUnit.SECONDS);
                if (ended)
                    logger.debug("IpacsServer: Shutdown completed.");
                else
                    logger.debug("IpacsServer: Timeout while waiting for termination, shutdown failed!");
            } catch (InterruptedException ex) {
                logger.debug("IpacsServer: Interrupted while waiting for tasks to finish.");
            }
        }
        // Reset even when the server was never started or termination timed out, so a later
        // start() builds a new pool.
        started = false;
    }


    public void setDebugLevel(int level) {
    }

    public void setLogToFileMode(boolean mode) {
    }


    /**
     * Writes callback timing and flag values and a SIP account into the given parameters,
     * replacing whatever they held.
     */
    private void setDefaultParams(IpacsServerParameters params) {
        // Set default parameters

        params.callbackMode = 2;
        params.callbackTimer = 10;
        params.callbackVoiceSessTime = 18;
        params.callbackFlags1 = 7;
        params.callbackFlags2 = 138;
        params.callbackExtparFlags = 1;
        params.callbackRingSignals = 1;

        params.sipServerAddress = "172.17.14.2";
        params.sipUserID = "stt";
        params.sipUserPass = "<sip-password>";
        params.sipUserURI = "sip:stt1@172.17.14.2";
    }

    /**
     * Sleeps for ms milliseconds; an interruption ends the sleep early and is only logged.
     */
    private void msDelay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex){
            logger.debug("IpacsServer: Error - msDelay() terminated prematurely due to interruption.");
        }
    }

    /**
     * Reads the language ID from the call manager settings singleton; the constructor handles the
     * declared IOException.
     */
    private int getUsedLanguage() throws IOException {
        CallManagerSettings cmSettings = CallManagerSettings.getInstance();
        return cmSettings.get(CallManagerSettings.CallManagerInt.LANGUAGE_ID);
    }
}
