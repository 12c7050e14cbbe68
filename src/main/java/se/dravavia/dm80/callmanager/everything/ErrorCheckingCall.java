package se.dravavia.dm80.callmanager.everything;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.fastagi.BaseAgiScript;

import se.dravavia.dm80.common.logger.SttLogger;

/**
 *	Run error checking call 
 *	Answer and wait for user DTMF tones
 */
public class ErrorCheckingCall extends BaseAgiScript {
	
	/**
	 * Waittime in ms before server stop listening for dtmf from client
	 */
	private static int ERRORCHECKING_MAX_WAITTIME_FOR_DTMF_MS;

	private final SttLogger logger = SttLogger.getLogger(AsteriskAnalogChannel.class);
	/**
	 * Answers the call, collects DTMF digits until a wait passes with no digit, logs them, then
	 * hangs up.
	 */
	public void service(AgiRequest request, AgiChannel agiChannel) {
		try {
			answer();
			
			//Read settings from property CallManagerSettings
			CallManagerSettings cmSettings = CallManagerSettings.getInstance();			
			// The setting is read again on every call into a static field, so all calls share it
			// and a changed value applies from the next call.
			ERRORCHECKING_MAX_WAITTIME_FOR_DTMF_MS = cmSettings.get(CallManagerSettings.CallManagerInt.ERRORCHECKING_MAX_WAITTIME_FOR_DTMF_MS);

			
			logger.info("Startup parameters:");
			logger.info("ERRORCHECKING_MAX_WAITTIME_FOR_DTMF_MS = " + ERRORCHECKING_MAX_WAITTIME_FOR_DTMF_MS);
			
			boolean done = false;
			String allDTMFtones = "";
			while(!done) {
				//Wait max ERRORCHECKING_MAX_WAITTIME_FOR_DTMF_MS for first digit
				//Wait max ERRORCHECKING_MAX_WAITTIME_FOR_DTMF_MS between two digits
				char c;
				// waitForDigit returns 0 when the time passes with no digit, and that is the only
				// way out of the loop. The wait restarts after each digit, so with 5000 ms a
				// caller may take up to 5 s between digits.
				c = agiChannel.waitForDigit(ERRORCHECKING_MAX_WAITTIME_FOR_DTMF_MS);
				if( c == 0 )
				{
					done = true;
				} else {
					allDTMFtones += c;
				}
			}

			logger.debug("ErrorCheckingJava: got DTMF=" + allDTMFtones);
			
			agiChannel.hangup();
	        
		} catch (AgiException ae) { 
			logger.error("AgiException pga:" + ae.getMessage());
		}			
		
	}

}
