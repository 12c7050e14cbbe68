/*
 * Entry point of the AGI script for incoming calls. On each call it makes sure there is a
 * logged-in Asterisk manager connection, shared by this script instance, and checks it with a
 * version request. It then hands the call to an AlarmHandler and shuts that handler down
 * afterwards. If the check fails, the connection is dropped, so the next call logs in again.
 * Exceptions are logged and not passed back to the AGI framework.
 */
package se.dravavia.dm80.callmanager.everything;

import java.io.IOException;
import java.sql.SQLException;
import java.util.InvalidPropertiesFormatException;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.fastagi.BaseAgiScript;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.ManagerCommunicationException;

import se.dravavia.dm80.common.logger.SttLogger;

public class Answer extends BaseAgiScript
{
	private DefaultAsteriskServer asteriskServer = null;

	private final SttLogger logger = SttLogger.getLogger(Answer.class);


	/**
	 * Answers an incoming call and passes it on to an AlarmHandler.
	 * 
	 * @param request
	 *            the AGI request
	 * @param agiChannel
	 *            the AGI channel of the call
	 */
	public void service(AgiRequest request, AgiChannel agiChannel) {

		try {

			logger.info("Answer.service() called");

			logger.info("Answer.service():1");
			
			logger.info("Answer.service():2");

			DefaultAsteriskServer server;
			// Guards the lazily created shared connection against calls running at the same time.
			// The connection is copied into the local server variable so the call itself runs
			// outside the lock.
			synchronized (this) {
			if (asteriskServer == null) {

				logger.info("Answer.service():3");
				asteriskServer = AsteriskAnalogChannel.loggedInAsteriskServer("localhost", "stt", "<password>");

			}

			logger.info("Answer.service():4");
			
			if(asteriskServer!=null){
			
				logger.info("Answer.service():5");
				try {
					
					// The version request serves as a liveness check. On failure the connection is
					// shut down and cleared, and with server null this call logs a fatal error
					// instead of being answered.
					asteriskServer.getVersion();
					logger.info("Answer.service():6");
					
				}
				catch(ManagerCommunicationException mce){
				
					logger.error("Kunde inte hämta asteriskversion pga: "+mce.getMessage());
					
					if(asteriskServer!=null)
					{
						asteriskServer.shutdown();
					}
					asteriskServer = null;
					
				}
			}
			
			server = asteriskServer;
			}

			logger.info("Answer.service():7");
		
			if(server!=null)
			{
				logger.info("Answer.service():8");
				AlarmHandler handler = null;
	
				try {
					
					handler = new AlarmHandler();
					logger.info("Answer.service():9");
					handler.service(request, agiChannel, server);
					logger.info("Answer.service():10");
				} catch (InvalidPropertiesFormatException ivfe) {
					logger.fatal("Kunde inte ta samtalet pga: ", ivfe);
				} catch (IOException ie) {
					logger.fatal("Kunde inte ta samtalet pga: ", ie);
				} catch (SQLException se) {
					logger.fatal("Kunde inte ta samtalet pga: ", se);
				} finally {
					// Runs even when service throws, so the handler is always shut down. A
					// RuntimeException then reaches the outer catch and is logged there.
					if (handler != null) {
						handler.shutdown();
					}
					handler = null;
				}
				logger.info("Answer.service():10");
			}
			else{
				logger.fatal("Kan inte koppla upp mot DefaultAsteriskServer! Kan ej svara på samtal!!!");
			}
			logger.info("Answer.service():11");

		} catch (Exception e) {

			
			
			logger.error(e);
		}
	}
}
