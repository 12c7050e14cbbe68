/*
 * Starts a ping buffer sender on a cached thread pool, then keeps this thread waiting in
 * one-second sleeps. An interrupt ends the wait, stops the pool with shutdownNow and returns.
 */
package se.dravavia.dm80.systemwatch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.smp.ping.SmpPingBufferSender;
import se.dravavia.dm80.common.smp.statistics.SmpStatisticsTask;

public class SmpTasks implements Runnable {

	private SmpStatisticsTask smpStatisticsTask;
	private SmpPingBufferSender smpPingBufferSender;
	private ExecutorService smpRunServer;

	private final SttLogger logger = SttLogger.getLogger(SmpTasks.class);

	@Override
	public void run() {

		// starta smp-threads

		// executor
		this.smpRunServer = Executors.newCachedThreadPool();

		// Buffersender
		this.smpPingBufferSender = new SmpPingBufferSender(logger);
		this.smpRunServer.execute(this.smpPingBufferSender);


		// halla igang smpsenderna
		while (true) {
			try {
				// The loop does no work itself; it only holds this thread open while the pool
				// runs.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// avbruten: stang executorn och avsluta
				this.smpRunServer.shutdownNow();
				// Re-sets the interrupt flag that the thrown sleep cleared, so callers still see
				// it.
				Thread.currentThread().interrupt();
				return;
			}

		}

	}

}
