/*
 * Serves incoming AGI calls by handing each one to a new TesDirectHandler along with a shared
 * Asterisk manager connection. The connection is created on first use and kept in the script
 * instance. Each call checks it with getVersion, and a failed check shuts the connection down and
 * clears it so the next call reconnects.
 */
package se.dravavia.dm80.callmanager.everything;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.fastagi.BaseAgiScript;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.ManagerCommunicationException;

import se.dravavia.dm80.common.logger.SttLogger;

public class TesDirect extends BaseAgiScript {

	private DefaultAsteriskServer asteriskServer = null;
	private final SttLogger logger = SttLogger.getLogger(TesDirect.class);


	/**
	 * Main method of TesDirect
	 *
	 * @param request the incomming request (contains caller ID)
	 * @param agiChannel the channel that originated the call
	 */
	public void service(AgiRequest request, AgiChannel agiChannel) {

		try{
			logger.info("TesDirect.service() called");

			final DefaultAsteriskServer server;
			// Creation and the health check run under the instance lock, so concurrent calls
			// cannot open two connections. The result is copied to a local so the call itself runs
			// outside the lock.
			synchronized (this) {
			if (asteriskServer == null) {
				asteriskServer = AsteriskAnalogChannel.loggedInAsteriskServer("localhost", "stt", "MANAGER_PASSWORD");
			}
			if (asteriskServer != null) {
				try {
					asteriskServer.getVersion();
				} catch (ManagerCommunicationException e) {
					logger.error("Kunde inte hämta asteriskversion pga: " + e.getMessage());
					if (asteriskServer != null) {
						asteriskServer.shutdown();
					}
					asteriskServer = null;
				}
			}
			server = asteriskServer;
			}

			// Without a working connection, the handler is not run and only a fatal entry is
			// logged.
			if (server == null) {
				logger.fatal("TesDirect: kan inte koppla upp mot DefaultAsteriskServer! Kan ej besvara samtalet!");
			} else {

				logger.debug("Main of TesDirect");

				TesDirectHandler tesDirectHandler = new TesDirectHandler();

				// Run TesDirect
				tesDirectHandler.service(request, agiChannel, server);

				logger.info("TesDirect.service()");

				tesDirectHandler = null;
			}

			logger.debug("End of TesDirect");

		} catch ( Exception e) {
			logger.error(e);
		}
	}
}
