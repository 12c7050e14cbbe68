/*
 * Repeatedly burns CPU with a billion-step arithmetic loop, then sleeps 100 ms and appends one
 * mpstat report to a log file through a shell, until the thread is interrupted.
 */
package se.dravavia.dm80.systemwatch;

import java.io.IOException;

import se.dravavia.dm80.common.logger.SttLogger;

public class CpuLoadLogger implements Runnable {

	private static final SttLogger logger = SttLogger.getLogger(CpuLoadLogger.class);

	private void cpuLog() {
		String[] command = new String[3];
		// sh -c is used so the shell handles the >> append redirection; Runtime.exec alone would
		// hand it to mpstat as a plain argument.
		command[0] = "sh";
		command[1] = "-c";
		command[2] = "mpstat >>/var/www/cpuload.log";

		logger.debug("CpuLoadLogger: executing command: " + String.join(" ", command));
		Runtime rt = Runtime.getRuntime();

		try {
			rt.exec(command);
		} catch (IOException e1) {
			logger.fatal("CpuLoadLogger: could not execute shell command (mpstat)");
		}

	}

	@Override
	public void run() {
		try {
			doWork();
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private void doWork() {
		int magic = 1;

		
		while (true) {
			logger.debug("CpuLoadLogger: looping to 100000 to steal cputime :-)");

			int i;
			// The bound fits in an int, so the loop ends with i at 1000000001, the value logged
			// after it.
			for (i = 0; i <= 1000000000; i++) {
				magic = (i + i) * 12313 / 90329 + magic * i;
				if (i == 500000000 ) {
				logger.debug("magic tal:");
				}
			}
			
			logger.debug("Nu klar med loopen, slutvarde:" + i);
			
			try {
				Thread.sleep(100);
				logger.debug("CpuLoadLogger: awake");
				cpuLog();
			} catch (InterruptedException ie) {
				logger.fatal("CpuLoadLogger: Error sleep, didnt work because: " + ie.getMessage());
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

}
