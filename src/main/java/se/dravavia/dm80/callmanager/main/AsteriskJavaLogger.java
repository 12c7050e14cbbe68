package se.dravavia.dm80.callmanager.main;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.asteriskjava.util.Log;
import org.asteriskjava.util.LogFactory;

import se.dravavia.dm80.callmanager.everything.CallManagerSettings;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.logger.SttLogger.LogLevel;

/**
 * asterisk-java's log written through SttLogger "AsteriskJava". Verbosity comes from the call
 * manager setting ASTERISK_JAVA_VERBOSITY (a LogLevel name, default WARNING), and
 * ASTERISK_JAVA_MUTED=true silences it.
 *
 * LogFactory cannot be handed a Log: it uses slf4j, log4j 2 or java.util.logging, whichever its
 * class loader finds first. routeToSttLogger() gives the class loader to pass to
 * LogFactory.setClassLoader, which hides the first two, and sends the java.util.logging records
 * of org.asteriskjava to this logger. It must run before asterisk-java logs anything, because
 * LogFactory keeps its first choice.
 */
public class AsteriskJavaLogger implements Log {

	private static final String ASTERISK_JAVA_PACKAGE = "org.asteriskjava";

	/**
	 * A strong reference, so java.util.logging keeps the configured logger.
	 */
	private static Logger asteriskJavaLogger;

	private final SttLogger logger;
	private final LogLevel verbosity;
	private final boolean muted;

	public AsteriskJavaLogger() {
		CallManagerSettings settings = CallManagerSettings.getInstance();
		verbosity = LogLevel.parseOrDefault(settings.get(CallManagerSettings.CallManagerString.ASTERISK_JAVA_VERBOSITY), LogLevel.WARNING);
		muted = settings.get(CallManagerSettings.CallManagerBool.ASTERISK_JAVA_MUTED);
		logger = SttLogger.getUnManagedLogger("AsteriskJava", verbosity);
		logger.setMuted(muted);
	}

	/**
	 * Use as LogFactory.setClassLoader(AsteriskJavaLogger.routeToSttLogger()).
	 */
	public static synchronized ClassLoader routeToSttLogger() {
		final AsteriskJavaLogger log = new AsteriskJavaLogger();
		asteriskJavaLogger = Logger.getLogger(ASTERISK_JAVA_PACKAGE);
		asteriskJavaLogger.setUseParentHandlers(false);
		asteriskJavaLogger.setLevel(log.julLevel());
		asteriskJavaLogger.addHandler(new Handler() {
			private final SimpleFormatter formatter = new SimpleFormatter();

			@Override
			public void publish(LogRecord record) {
				String name = record.getLoggerName();
				String message = name.substring(name.lastIndexOf('.') + 1) + ": " + formatter.formatMessage(record);
				int level = record.getLevel().intValue();
				if (level >= Level.SEVERE.intValue()) {
					log.error(message, record.getThrown());
				} else if (level >= Level.WARNING.intValue()) {
					log.warn(message, record.getThrown());
				} else if (level >= Level.INFO.intValue()) {
					log.info(message);
				} else {
					log.debug(message, record.getThrown());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		return new ClassLoader(LogFactory.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.startsWith("org.slf4j.") || name.startsWith("org.apache.logging.log4j.")) {
					throw new ClassNotFoundException(name);
				}
				return super.loadClass(name, resolve);
			}
		};
	}

	/**
	 * The java.util.logging level that lets through what this logger prints, so messages that
	 * would be dropped are not even built.
	 */
	private Level julLevel() {
		if (muted) {
			return Level.OFF;
		} else if (verbosity.compareTo(LogLevel.DEBUG) <= 0) {
			return Level.ALL;
		} else if (verbosity.compareTo(LogLevel.NOTICE) <= 0) {
			return Level.INFO;
		} else if (verbosity == LogLevel.WARNING) {
			return Level.WARNING;
		}
		return Level.SEVERE;
	}

	@Override
	public void debug(Object message) {
		logger.debug(String.valueOf(message));
	}

	@Override
	public void debug(Object message, Throwable t) {
		if (t == null) {
			logger.debug(String.valueOf(message));
		} else {
			logger.debug(message + ": " + t);
		}
	}

	@Override
	public boolean isDebugEnabled() {
		return !muted && verbosity.compareTo(LogLevel.DEBUG) <= 0;
	}

	@Override
	public void info(Object message) {
		logger.info(String.valueOf(message));
	}

	@Override
	public void warn(Object message) {
		logger.warn(String.valueOf(message));
	}

	@Override
	public void warn(Object message, Throwable t) {
		if (t == null) {
			logger.warn(String.valueOf(message));
		} else {
			logger.warn(String.valueOf(message), t);
		}
	}

	@Override
	public void error(Object message) {
		logger.error(String.valueOf(message));
	}

	@Override
	public void error(Object message, Throwable t) {
		if (t == null) {
			logger.error(String.valueOf(message));
		} else {
			logger.error(String.valueOf(message), t);
		}
	}
}
