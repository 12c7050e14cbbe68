package se.dravavia.dm80.common.logger;

/**
 * This class can simply be registered as the default uncaught exception handler
 * To do so, add the following snippet to the main method:
 * <pre>
 *     Thread.setDefaultUncaughtExceptionHandler(new SttUncaughtExceptionLogger());
 * </pre>
 */
public class SttUncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable t) {
		SttLogger logger = SttLogger.getLogger(SttUncaughtExceptionLogger.class);
		if (logger != null) {
			// Logged at ERROR, so it prints unless this logger is muted or set below ERROR.
			logger.error("There was an uncaught exception in thread: " + thread, t);
		} else {
			// The fallback prints at priority <4> and lists only the stack frames, without the
			// exception text.
			System.out.println("<4>There was an uncaught exception in thread: " + thread);
			for (String sf : SttLogger.fmtStackTrace(t)) {
				System.out.println("<4>" + sf);
			}
		}
	}

}
