/*
 * Starts the server process: installs a JVM-wide handler so uncaught exceptions become log
 * entries, sends Asterisk-Java library logging to the application logger, then builds and starts
 * the server.
 */
package se.dravavia.dm80.ipacs;

import org.asteriskjava.util.LogFactory;

import se.dravavia.dm80.callmanager.main.AsteriskJavaLogger;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.logger.SttUncaughtExceptionLogger;

public class IpacsServerMain  {

	private static final SttLogger logger = SttLogger.getLogger(IpacsServerMain.class);

	public static void main(String[] args) {
		
		// Convert all uncaught exceptions to log messages
		Thread.setDefaultUncaughtExceptionHandler(new SttUncaughtExceptionLogger());

		// set log-factory handler for asterisk java
		LogFactory.setClassLoader(AsteriskJavaLogger.routeToSttLogger());

		logger.info("Staring new IPACS server");
		// Both handlers are installed before this line, so failures while the server is built and
		// started are already logged.
		IpacsServer application = new IpacsServer();
		application.start();

	}


}
