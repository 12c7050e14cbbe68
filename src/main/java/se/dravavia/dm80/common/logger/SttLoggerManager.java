package se.dravavia.dm80.common.logger;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.common.settings.SettingsHandler;

/**
 * The SttLoggerManager is singleton, the sole purpose of which is keeping track
 * of which loggers exist so as to ensure each gets only one instance reducing
 * redundant computation and memory usage.
 *
 * The verbosity of each new logger is read from the logging settings.
 */
class SttLoggerManager extends SettingsHandler {

	private static final String CONFIG_FILE_DEFAULT = "/etc/dm80/logging.xml";
	private static final String VERBOSITY_SETTING = "VERBOSITY";
	private static final String LOG_LEVEL_DEFAULT = "NOTICE";

	/**
	 * Keyed by simple name. Two classes with the same simple name in different packages get the
	 * logger created first, with its level.
	 */
	private final HashMap<String, SttLogger> loggers;
	private final SttLogger logger;

	/**
	 * The holder creates INSTANCE on the first getInstance call. Class initialisation makes that
	 * creation thread-safe.
	 */
	private static class SingeltonHolder {
		private static final SttLoggerManager INSTANCE = new SttLoggerManager(); 
	}

	private SttLoggerManager() {
		super(CONFIG_FILE_DEFAULT);
		loggers = new HashMap<>();
		// Built directly, not through SttLogger.getLogger. That call would run while INSTANCE is
		// still being assigned and would see null.
		logger = new SttLogger(getClass().getSimpleName());
	}

	@Override
	@Nullable
	protected String getDatabaseTableName(){
		return null;
	}

	/**
	 * Returns the registered SttLogger with the given name, or creates and
	 * registers a new one with the configured level.
	 */
	public synchronized SttLogger getLogger(String name) {
		SttLogger newLogger = loggers.get(name);
		if (newLogger == null) {
			// The global VERBOSITY is read first, and VERBOSITY_<name> overrides it when present.
			String verbosity = getString(VERBOSITY_SETTING, LOG_LEVEL_DEFAULT);
			// Check for verbosity rules for given created logger
			verbosity = getString(VERBOSITY_SETTING + '_' + name, verbosity);
			return newLogger(name, verbosity);
		}
		return newLogger;
	}

	// Detect log settings in order of generality. Highest priority goes last
	public synchronized SttLogger getLogger(Class<?> clazz) {
		SttLogger newLogger = loggers.get(clazz.getSimpleName());
		if (newLogger == null) {
			String verbosity = getString(VERBOSITY_SETTING, LOG_LEVEL_DEFAULT);
			// Check for verbosity rules for given created logger
			verbosity = getString(VERBOSITY_SETTING + '_' + clazz.getPackage().getName(), verbosity);
			verbosity = getString(VERBOSITY_SETTING + '_' + clazz.getName(), verbosity);
			return newLogger(clazz.getSimpleName(), verbosity);
		}
		return newLogger;
	}

	/**
	 * Creates a new SttLogger with a certain name and level, registers and
	 * return the resulting SttLogger as requested.
	 */
	private synchronized SttLogger newLogger(String name, String verbosity) {
		// A value that is not a level name falls back to NOTICE.
		SttLogger.LogLevel level = SttLogger.LogLevel.parseOrDefault(verbosity, SttLogger.LogLevel.NOTICE);
		SttLogger newLogger = new SttLogger(name, level);
		loggers.put(name, newLogger);
		return newLogger;
	}

	static public SttLoggerManager getInstance() {
		return SingeltonHolder.INSTANCE;
	}
	
}
