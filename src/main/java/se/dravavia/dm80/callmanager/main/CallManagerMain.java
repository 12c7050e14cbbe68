package se.dravavia.dm80.callmanager.main;

import org.asteriskjava.fastagi.DefaultAgiServer;
import org.asteriskjava.util.LogFactory;

import se.dravavia.dm80.common.logger.SttUncaughtExceptionLogger;

/**
 * Starts the FastAGI server (port 4573). Script names are mapped to classes by
 * fastagi-mapping.properties on the class path; each name gets one shared script instance.
 */
public class CallManagerMain {

	public static void main(String[] args) throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(new SttUncaughtExceptionLogger());
		LogFactory.setClassLoader(AsteriskJavaLogger.routeToSttLogger());
		new DefaultAgiServer().startup();
	}
}
