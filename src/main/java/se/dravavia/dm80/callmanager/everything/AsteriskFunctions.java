/*
 * Asks Asterisk, through the manager connection, to run the CLI command MeetMe kick followed by
 * the channel name and 2.
 */
package se.dravavia.dm80.callmanager.everything;

import java.io.IOException;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.CommandAction;
import org.asteriskjava.manager.response.ManagerResponse;

import se.dravavia.dm80.common.logger.SttLogger;

public class AsteriskFunctions {
   
	 public static void kickUserFromConference(ManagerConnection managerConnection, SttLogger logger , String incomingChannelName) {
		 	logger.info("Kicking called party from conference");
	        CommandAction ca = new CommandAction("MeetMe kick " + incomingChannelName + " 2");
	        ManagerResponse response;
	        try {
	            // Waits up to 10000 ms for the response and logs its status. Timeout, I/O, state
	            // and argument errors are logged and never thrown, so callers cannot see a
	            // failure.
	            response = managerConnection.sendAction(ca, 10000);
	            logger.debug("Kickstatus=" + response.getResponse());
	        } catch (TimeoutException te) {
	            logger.error("Timeout exception, command failed because: " + te.getMessage());
	        } catch (IOException ie ) {
	            logger.error("Timeout exception, command failed because: " + ie.getMessage());
	        } catch (IllegalStateException is) {
	            logger.error("Error because: " + is.getMessage());
	        } catch (IllegalArgumentException iae) {
	        	logger.error("Error because: " + iae.getMessage());
	        }	    	 
	     }

	
}
