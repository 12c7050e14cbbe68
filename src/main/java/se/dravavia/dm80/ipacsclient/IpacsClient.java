/*
 * Manages one dispatcher run. start builds an IpacsClientSessionDispatcher from the given
 * parameters and runs it on a new cached thread pool; a second start is ignored while the client
 * is running. Shutdown comes either from stop, which signals the dispatcher and waits up to 15
 * seconds for the pool, or from the dispatcher calling stopByDispatcher once all its sessions have
 * ended. All three methods are synchronized and share the started flag, so a start after either
 * shutdown creates a fresh dispatcher and pool.
 */
package se.dravavia.dm80.ipacsclient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import se.dravavia.dm80.common.logger.SttLogger;

public class IpacsClient {

    public IpacsClient(SttLogger logger) {
        this.logger = logger;
    }

    public synchronized void start(IpacsClientParameters params) {
        if (!started) {
            dispatcher = new IpacsClientSessionDispatcher(logger, params, this);
            runClient = Executors.newCachedThreadPool();
            runClient.execute(dispatcher);
            started = true;
        }
    }

    public synchronized void stop() {

        if (started) {
            logger.info("IpacsClient: Shutting down...");
            // The dispatcher is signalled first so it leaves its loops and stops its handlers;
            // shutdown() alone does not end a task that is already running.
            dispatcher.stop();
            runClient.shutdown();

            try {
                boolean ended = runClient.awaitTermination(15L, TimeUnit.SECONDS);
                if (ended) {
                    logger.info("IpacsClient: Shutdown completed.");
                } else {
                    logger.info("IpacsClient: Timeout while waiting for termination, shutdown failed!");
                }
            } catch (InterruptedException ex) {
                logger.error("IpacsClient: Interrupted while waiting for tasks to finish.");
            }
        }

            started = false;
    }

    public synchronized void stopByDispatcher() {
        if (started) {
            // Runs on the dispatcher's own pool thread, so the pool is only shut down, not awaited.
            runClient.shutdown();
            started = false;

            logger.info("IpacsClient: All sessions terminated now. Shutting down...");
        }
    }

    private final SttLogger logger;
    private IpacsClientSessionDispatcher dispatcher;
    private ExecutorService runClient;
    private boolean started = false;
}
