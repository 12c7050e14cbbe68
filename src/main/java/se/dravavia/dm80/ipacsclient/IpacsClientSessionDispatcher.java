/*
 * Launches up to clientCount session handlers on its own cached thread pool, spaced by
 * clientDelay, then polls every 500 ms until every launched handler reports inactive or stop()
 * clears the running flag. Afterwards it asks each handler to stop and waits up to 15 s for them.
 * Only when the handlers ended by themselves does it call IpacsClient.stopByDispatcher, which
 * shuts down the pool running this dispatcher. The running flag is also checked by the launch loop
 * and the delay helper, so a stop request cuts launching short.
 */
package se.dravavia.dm80.ipacsclient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import se.dravavia.dm80.common.logger.SttLogger;

class IpacsClientSessionDispatcher implements Runnable {

    IpacsClientSessionDispatcher(SttLogger logger, IpacsClientParameters params,
                                 IpacsClient client)
    {
        this.logger = logger;
        this.params = params;
        this.client = client;
        // Sized by clientCount; slots for sessions that were never launched stay null, which the
        // loops below check for.
        messageHandlers = new IpacsClientSessionHandler[params.clientCount];
    }

    @Override
    public void	run() {

        int i = 0;
        boolean allTerminated = false;

        logger.debug("IpacsClientSessionDispatcher: Starting session handlers...");
        dispatcherStarted = true;
        ExecutorService runHandlers = Executors.newCachedThreadPool();

        // Launching ends at clientCount, at MAX_CLIENT_SESSIONS, or as soon as stop() clears the
        // flag.
        while (((dispatcherStarted) && (i < params.clientCount) && (i < MAX_CLIENT_SESSIONS))) {
            logger.info("Server address: " + params.serverAdress);
            messageHandlers[i] = new IpacsClientSessionHandler(logger, i, params);
            runHandlers.execute(messageHandlers[i]);
            i++;
            // With more than one client the delay also follows the last launch, before polling
            // starts.
            if(params.clientCount > 1) {
                waitForStopOrTimeout(params.clientDelay);
            }
        }
        while (dispatcherStarted) {
            i = 0;
            allTerminated = true;
            // The scan stops at the first handler still active. With clientCount 0 nothing is
            // active, so the dispatcher ends at once and calls the client back.
            while ((i < params.clientCount) && (allTerminated)) {
                if ((messageHandlers[i] != null) && (messageHandlers[i].getActive())) {
                    allTerminated = false;
                }
                i++;
            }
            if (!allTerminated) {
                msDelay(500);
            }
            else {
                dispatcherStarted = false;
            }
        }
        logger.debug("IpacsClientSessionDispatcher: Dispatcher ends...");

        for (i = 0; i < params.clientCount; i++) {
            if (messageHandlers[i] != null) {
                messageHandlers[i].stop();
            }
        }
        runHandlers.shutdown();
        try {
            boolean ended = runHandlers.awaitTermination(15, TimeUnit.SECONDS);
            if (ended) {
                logger.debug("IpacsClientSessionDispatcher: Shutdown completed.");
            }
            else {
                logger.debug("IpacsClientSessionDispatcher: Timeout while waiting for termination, shutdown failed!");
            }

        }
        catch (InterruptedException ex) {
            logger.debug("IpacsClientSessionDispatcher: Interrupted while waiting for tasks to finish.");
        }
        // allTerminated is true only when the last scan found no active handler. If stop() cleared
        // the flag during the 500 ms sleep, it stays false and the client is not called back.
        if (allTerminated) {
            client.stopByDispatcher();
        }
    }

    public void	stop() {

        dispatcherStarted = false;
    }

    /**
     * Short delays are one plain sleep. Longer ones are cut into 100 ms slices so that stop() is
     * noticed; for example, 2550 ms gives 25 slices (2.5 s), because the remainder is dropped.
     */
    private void waitForStopOrTimeout(long delay)
    {
        if(delay < 1000) {
            msDelay(delay);
        }
        else
        {
            long rounds = delay / 100;
            while(dispatcherStarted && rounds > 0)
            {
                msDelay(100);
                rounds--;
            }
        }
    }

    /**
     * An interrupt is logged and swallowed, so the delay simply ends early and the caller carries
     * on.
     */
    private void	msDelay(long ms) {

        try {
            Thread.sleep(ms);
        }
        catch(InterruptedException ex) {
            logger.debug("IpacsClientSessionDispatcher: Error - msDelay() terminated prematurely due to interruption.");
        }
    }

    private final SttLogger                 logger;
    private final IpacsClient client;
    private final IpacsClientSessionHandler[] messageHandlers;
    private final IpacsClientParameters params;
    private final int MAX_CLIENT_SESSIONS = 1000;
    private boolean	                        dispatcherStarted = false;
}
