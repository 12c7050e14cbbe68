package se.dravavia.dm80.common.logger;

import java.util.ArrayList;

/**
 * SttLogger writes log messages to STDOUT.
 *
 * Every line is prefixed with the syslog priority of the log event,
 * followed by the level, the logger name and the current thread id.
 * Messages above the logger's verbosity, or from a muted logger, are dropped.
 */
public class SttLogger {

	private String name;
	private LogLevel verbosity;
	private boolean muted;

	/**
	 * LogLevel mimics the log levels defined by RFC3164 
	 */
	public enum LogLevel {
		/**
		 * A higher number means more verbose. An event prints when its number is at most the
		 * logger's verbosity. TRACE (8) lets everything through, and EMERG (0) lets only EMERG
		 * through.
		 */
		TRACE     (8),
		DEBUG     (7),
		INFO      (6),
		NOTICE    (5),
		WARNING   (4),
		ERROR     (3),
		CRITICAL  (2),
		ALERT     (1),
		EMERG     (0);

		final int LEVEL;
		private LogLevel(int level) {
			LEVEL = level;
		}

		public String toFormat() {
			// Syslog priorities stop at 7, so TRACE prints with "<7>", the same prefix as DEBUG.
			return "<" + Math.min(7, LEVEL) + ">";
		}

		/**
		 * Unknown names give def, or WARNING when def is null. Names must match exactly, so
		 * "debug" is not DEBUG. A null level makes valueOf throw NullPointerException, which is
		 * not caught here.
		 */
		public static LogLevel parseOrDefault(String level, LogLevel def) {
			try {
				return LogLevel.valueOf(level);
			} catch (IllegalArgumentException e) {
				return def == null ? LogLevel.WARNING : def;
			}
		}
	}

	/**
	 * 30 is only the starting capacity, and deeper traces grow the list. Causes are not included.
	 * Each line looks like "\tat pkg.Cls.run(Cls.java:42)".
	 */
	static ArrayList<String> fmtStackTrace(Throwable e) {
		StackTraceElement[] trace = e.getStackTrace();
		ArrayList<String> lines = new ArrayList<>(30);
		for (StackTraceElement ste : trace) {
			lines.add("\tat " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ":" +
					ste.getLineNumber() + ")");
		}
		return lines;
	}

	/**
	 * Private logging function that formats the message and decides if
	 * anything should actually be logged.
	 */
	private void log(LogLevel lvl, String message) {
		// The filter runs before any formatting, so a dropped message costs no string building. A
		// null verbosity makes this line throw. A printed line looks like "<6>INFO
		// Name[Thread-12]: text".
		if ( muted || lvl.LEVEL > verbosity.LEVEL ) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(lvl.toFormat()).append(lvl).append(' ').append(name);
		sb.append("[Thread-").append(Thread.currentThread().getId());
		sb.append("]: ").append(message);
		System.out.println(sb);
	}

	/**
	 * Helper function that logs message + throwable
	 */
	private void  log(LogLevel lvl, String message, Throwable e) {
		// Every line is filtered and printed separately, so lines from other threads can land
		// between them.
		log(lvl, message);
		log(lvl, e.toString());
		for (String line : fmtStackTrace(e) ) {
			log(lvl, line);
		}
	}
	private void log(LogLevel lvl, Throwable t) {
		log(lvl, "Exception encountered in thread " + Thread.currentThread(), t);
	}

	/**
	 * Fetches a SttLogger from the logger pool.
	 *
	 * @param clazz Logger for the named class.
	 */
	public static SttLogger getLogger(Class<?> clazz) {
		SttLoggerManager manager = SttLoggerManager.getInstance();
		return manager.getLogger(clazz);
	}
	/**
	 * Fetches a SttLogger from the logger pool.
	 *
	 * @param name Name of the logger.
	 */
	public static SttLogger getLogger(String name) {
		SttLoggerManager manager = SttLoggerManager.getInstance();
		return manager.getLogger(name);
	}
	/**
	 * Creates a new SttLogger that unlike the pooled loggers from
	 * getLogger(name) will not be centrally managed but still function as
	 * any SttLogger.
	 */ 
	public static SttLogger getUnManagedLogger(Class<?> clazz) {
		return getUnManagedLogger(clazz.getSimpleName());
	}
	/**
	 * Creates a new SttLogger that unlike the pooled loggers from
	 * getLogger(name) will not be centrally managed but still function as
	 * any SttLogger.
	 */ 
	public static SttLogger getUnManagedLogger(String name) {
		// Unmanaged loggers start at TRACE and ignore the configured verbosity.
		return new SttLogger(name, LogLevel.TRACE); 
	}
	/**
	 * Creates a new SttLogger that unlike the pooled loggers from
	 * getLogger(name) will not be centrally managed but still function as
	 * any SttLogger.
	 */ 
	public static SttLogger getUnManagedLogger(String name, LogLevel level) {
		return new SttLogger(name, level); 
	}

	/**
	 * protected constructor ensures that consumers of this class use the method
	 * factories
	 */ 
	protected SttLogger(String name, LogLevel verbosity) {
		this.name = name;
		this.verbosity = verbosity;
		this.muted = false;
	}

	/**
	 * Creates a new verbose unmanaged SttLogger with the given name.
	 */ 
	protected SttLogger(String name) {
		this(name, LogLevel.TRACE);
	}

	/**
	 * Sets the verbosity of the SttLogger.
	 */ 
	public void setLevel(LogLevel verbosity) {
		this.verbosity = verbosity;
	}

	/**
	 * Get the current local name of the SttLogger
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the mute state of this logger. If muted all messages passed will be
	 * disregarded completely
	 */
	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public final void trace(String message) {
		log(LogLevel.TRACE, message);
	}
	public final void debug(String message) {
		log(LogLevel.DEBUG, message);
	}
	public final void info(String message) {
		log(LogLevel.INFO, message);
	}
	public final void notice(String message) {
		log(LogLevel.NOTICE, message);
	}
	public final void warn(String message) {
		log(LogLevel.WARNING, message);
	}
	public final void warn(String message, Throwable e) {
		log(LogLevel.WARNING, message,  e);
	}
	public final void warn(Throwable t) {
		log(LogLevel.WARNING, t);
	}
	public final void error(String message) {
		log(LogLevel.ERROR, message);
	}
	public final void error(String message, Throwable e) {
		log(LogLevel.ERROR, message,  e);
	}
	public final void error(Throwable t) {
		log(LogLevel.ERROR, t);
	}
	public final void fatal(String message) {
		// fatal is written at CRITICAL, which has syslog priority 2.
		log(LogLevel.CRITICAL, message);
	}
	public final void fatal(String message, Throwable t) {
		log(LogLevel.CRITICAL, message, t);
	}
	public final void fatal(Throwable t) {
		log(LogLevel.CRITICAL, t);
	}
}
