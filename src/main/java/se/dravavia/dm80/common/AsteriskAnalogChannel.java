/*
 * Static helpers for Asterisk calls. They find a live channel on the server by name, by its DAHDI
 * channel variable or by a SIP peer prefix. They also collect DTMF digits from an AGI channel,
 * play DTMF tones on a live channel and hang it up. The methods share no state, and each lookup
 * scans the server's full channel list on every call. getDtmfMessage works on the AgiChannel side
 * of a call, while the tone and hangup methods act on the AsteriskChannel side, which callers get
 * from one of the lookup methods.
 */
package se.dravavia.dm80.common;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.AsteriskServer;
import org.asteriskjava.live.HangupCause;
import org.asteriskjava.live.ManagerCommunicationException;
import org.asteriskjava.live.NoSuchChannelException;

import se.dravavia.dm80.common.logger.SttLogger;

public class AsteriskAnalogChannel {

  /**
   * Same value as AST_STATE_UP (6) in the channel state list in AlarmSwitch; any other status ends
   * DTMF collection with an exception.
   */
  private static final int AGI_CHANNEL_STATUS_UP = 6;


  /**
   * States of the digit collection loop in getDtmfMessage. INIT moves straight to WAIT_CHAR, and
   * WAIT_CHAR goes to STORE_CHAR on a digit or to FINISHED on a timeout. STORE_CHAR then returns
   * to WAIT_CHAR.
   */
  private enum dtmfState {DTMF_FINISHED, DTMF_INIT, DTMF_STORE_CHAR, DTMF_WAIT_CHAR}

  public static AsteriskChannel getChannelFromAsteriskServer(String channelNameToBeSearched,
                                                             AsteriskServer getChannelFromAsteriskServer,
                                                             SttLogger logger)
          throws ManagerCommunicationException {

    AsteriskChannel retChannel = null;

    logger.debug("getChannelFromAsteriskServer()");
    // The loop does not stop at a match, so when several channels share the name, the last one in
    // the server's list is returned; null means no match.
    for (AsteriskChannel actChannel : getChannelFromAsteriskServer.getChannels()) {
      logger.debug("equal? " + channelNameToBeSearched + "  == " + actChannel.getName());
      if (actChannel.getName().compareTo(channelNameToBeSearched) == 0) {
        retChannel = actChannel;
        logger.debug("FOUND! Asterisk Channel " + channelNameToBeSearched + " " + actChannel.getName());
      }
    }
    return retChannel;
  }

  // Should only be used when PRI
  public static AsteriskChannel getChannelFromAsteriskServerwithISDN(String channelNameToBeSearched,
                                                                     AsteriskServer getChannelFromAsteriskServer,
                                                             SttLogger logger)
          throws ManagerCommunicationException {

    AsteriskChannel retChannel = null;

    logger.debug("getChannelFromAsteriskServer()");
    for (AsteriskChannel actChannel : getChannelFromAsteriskServer.getChannels()) {
      logger.debug("getChannelFromAsteriskServer()" + actChannel.getVariable("PRI_CHANNEL"));
      logger.debug("equal? " + channelNameToBeSearched + "  == " + actChannel.getName() + " " + actChannel.getVariable("DAHDI"));
      // Matches on the DAHDI channel variable rather than the channel name. Channels without that
      // variable are skipped, and as above the last match wins.
      if (actChannel.getVariable("DAHDI") != null)
        if (actChannel.getVariable("DAHDI").compareTo(channelNameToBeSearched) == 0) {
          retChannel = actChannel;
          logger.debug("FOUND! Asterisk Channel " + channelNameToBeSearched + " " + actChannel.getName());
        }
    }
    return retChannel;
  }

  //
  // Returns on first found....
  //
  protected static AsteriskChannel getChannelFromAsteriskServer(String [] channelToBeSearchedArray,
                                                                AsteriskServer getChannelFromAsteriskServer,
                                                                SttLogger logger)
                                                                    throws ManagerCommunicationException {

    AsteriskChannel retChannel = null;

    // Once a channel is found, later names are not searched, but each search that does run rescans
    // every server channel. An empty array returns null.
    for(int itemInList = 0; itemInList<channelToBeSearchedArray.length; itemInList++ )
    {
      if (retChannel == null) {
        retChannel = AsteriskAnalogChannel.getChannelFromAsteriskServer(channelToBeSearchedArray[itemInList], getChannelFromAsteriskServer, logger);
      }
    }
    return retChannel;
  }

  // Used when connecting to SIP phones
  public static AsteriskChannel getSIPFromAsteriskServer(String channelNameToBeSearched,
                                                                 AsteriskServer getChannelFromAsteriskServer,
                                                                 SttLogger logger)
          throws ManagerCommunicationException {


    AsteriskChannel retChannel = null;
    Integer     adressLimit;
    String      sipAdress = "";

    for (AsteriskChannel actChannel : getChannelFromAsteriskServer.getChannels()) {

      // Cuts the name at the first dash, so a channel named SIP/1001-0000000a compares as
      // SIP/1001; a name without a dash is compared whole.
      adressLimit = actChannel.getName().indexOf("-");
      logger.debug("getChannelFromAsteriskServer " + adressLimit);
      sipAdress = adressLimit >= 0 ? (String) actChannel.getName().subSequence(0, adressLimit) : actChannel.getName();

      logger.debug("equal? " + channelNameToBeSearched + "  == " + actChannel.getName() + " " + adressLimit);
      if (sipAdress.compareTo(channelNameToBeSearched) == 0) {
        retChannel = actChannel;
        logger.debug("FOUND! Asterisk Channel " + channelNameToBeSearched + " " + actChannel.getName());
      }
    }
    return retChannel;
  }

  /**
   *  Used for analog calls from landline
   *  This should handle single AND/OR multiple tones from remote party
   */

  public static String getDtmfMessage(
                                      SttLogger logger,
		                                  AgiChannel agiChannel,
				                              int DTMF_requestTimeOutInSeconds,
				                              int DTMF_timeOutForEachDigitInMilliSeconds) throws Exception
  {


    // Returned as collected; it stays empty when the first wait times out.
    String strDTMF = "";

    char newChar = 0;
    int  stringPosition = 0;
  	boolean keepLooping = true;


    dtmfState currentDTMFstate = dtmfState.DTMF_INIT;

  
    try
    {
    	logger.debug("getDtmfMessage()" +
    			" timeout = " + DTMF_requestTimeOutInSeconds + " secs");

      // The timeout applies to each digit wait, not to the whole message. With 5 seconds,
      // waitDelay is 5000 ms, and collection ends once 5 seconds pass with no new digit.
      int waitDelay = 1000*DTMF_requestTimeOutInSeconds;
      logger.debug("getDtmfMessage()" +
      " waitDelay " + waitDelay + " ms");
    
	    while( keepLooping )
	    {
	      try
	      {
	        // Runs before every state, including FINISHED. A channel that is no longer up
	        // therefore makes the method throw instead of returning the digits already gathered.
	        if (agiChannel.getChannelStatus() != AGI_CHANNEL_STATUS_UP)
	        {
	         logger.info("getDtmfMessage():" +
	                " Channel down detected - " );
	         throw new Exception("Channel is not available anymore... channel status value = " + agiChannel.getChannelStatus());
	        }
	      }
	      catch(AgiException e)
	      {
	        throw new Exception("Channel problems: " + e.getMessage());
	      }

	      switch( currentDTMFstate )
	      {
	        case   DTMF_INIT: 
	          currentDTMFstate  =  dtmfState.DTMF_WAIT_CHAR;
	        break;

	        case   DTMF_WAIT_CHAR:
	        try
	        {
              
              if (agiChannel.getChannelStatus() == AGI_CHANNEL_STATUS_UP)
	          {
	            // A zero result counts as a timeout with no digit pressed and ends collection; for
	            // example, digits 1 and 2 followed by silence return "12".
	            newChar = agiChannel.waitForDigit(waitDelay);

	            if (newChar > 0) {
	              currentDTMFstate = dtmfState.DTMF_STORE_CHAR;
	            }
	            else
	            {
	              logger.debug("Kom inga fler tecken, blev timeout anv\u00e4nde: " + waitDelay +" ms)");
	              currentDTMFstate = dtmfState.DTMF_FINISHED;
	            }
	          }
	          else // State is not UP anymore
              {
                throw new SttException("Channel disconnected while waiting for digits!");
              }
                  	
          }
          catch(AgiException ae)
          {
            //Inget mer att ta emot
            currentDTMFstate = dtmfState.DTMF_FINISHED;
          }
          break;

	        case   DTMF_STORE_CHAR:
	          // Appends the digit and goes back to waiting, so digits come back in the order they
	          // were pressed.
	          strDTMF += String.valueOf(newChar);
	          currentDTMFstate = dtmfState.DTMF_WAIT_CHAR;
	        break;

	        case   DTMF_FINISHED:
	          logger.debug("total l\u00e4ngd=" + strDTMF.length());
	        logger.debug("String=" + strDTMF);
	        keepLooping = false;
	        break;
	        default:
	        break;
	      }
	    }// end while( keepLooping )
    }
	catch(Exception e)
	{
		throw e;
	}

 	
    return strDTMF;
  }

  //
  // End of getDtmfMessage()
  //


  public static void hangup(SttLogger logger,
 		                      AsteriskChannel  asteriskChannel) {
    // A null channel only logs this start line and returns.
    logger.debug("hangup()" +
                 " start");

    // Short pause before hanging up the channel
    if (asteriskChannel != null) {
      try {
    		 Thread.sleep(350);
         logger.debug("Now calling channel.hangup(HangupCause.AST_CAUSE_NORMAL);");
         // An interrupt during the pause above jumps past this call and leaves the channel up.
         // Manager and missing-channel errors are only logged.
         asteriskChannel.hangup(HangupCause.AST_CAUSE_NORMAL);
         asteriskChannel = null;
      } catch (ManagerCommunicationException e) {
        logger.error(e.getMessage());
      } catch (NoSuchChannelException e) {
        logger.error(e.getMessage());
      } catch (InterruptedException e) {
      } finally {
        logger.debug("hangup()" +
                " end");
      }
    }
    
  }


  /**
   * Plays dtmfString one character at a time, pausing so that each tone plus its gap takes about
   * DTMF_lengthOfDTMFTone + DTMF_timeBetweenTonesInMs. Any channel or manager error stops the
   * remaining tones and is rethrown as SttException. An empty string sends nothing.
   */
  protected static void playDtmfACK(SttLogger logger,
                                    String dtmfString,
				                            AsteriskChannel channel,
				                            int DTMF_lengthOfDTMFTone,
				                            int DTMF_timeBetweenTonesInMs) throws SttException {

		// Each tone sent takes the next slot of these 50-entry arrays, indexed by timerIndex.
		long timerValueBefore[] = new long[50];
		long timerValueAfter[]  = new long[50];
		long timerValueAfterSleep[]  = new long[50];
		int i,j,len, timerIndex;
		
		timerIndex = 0;

    String sentString[] = new String[50];


    logger.debug("playDtmf()" +
                " start: " + dtmfString);
	    len = dtmfString.length();
		for(j=0;j<len;j++)
		{
			try 
			{
                timerValueBefore[timerIndex] = System.currentTimeMillis();
                channel.playDtmf(dtmfString.substring(j,j+1));
	            sentString[timerIndex] = dtmfString.substring(j,j+1);
			} 
			catch (NoSuchChannelException e) 
			{
	            throw new SttException("Channelproblem because: " + e.getMessage());
        } 
        catch (ManagerCommunicationException mce) 
			{
                throw new SttException("Asterisk Mananger communication error because: " + mce.getMessage());
      } 
      catch (IllegalArgumentException iae) {
                throw new SttException("Problem because: " + iae.getMessage());
            }

			try{
	            timerValueAfter[timerIndex] = System.currentTimeMillis();
	    			
	            // No pause follows the last tone.
	            if ( j < len - 1)
	            {
		            // Pause between tones, reduced by the time already spent sending the tone
		            long sleepLength = DTMF_lengthOfDTMFTone + DTMF_timeBetweenTonesInMs -
		                               (timerValueAfter[timerIndex] - timerValueBefore[timerIndex]);
		                
		        
                    // The pause is capped at the gap length and skipped when sending already took
                    // longer than tone plus gap. For example, with a 100 ms tone, a 50 ms gap and
                    // a 30 ms send, the sum is 120, capped to 50. A 200 ms send gives -50 and no
                    // sleep.
                    if( sleepLength > 0 )
                    {
                      if( sleepLength > DTMF_timeBetweenTonesInMs)
		              {
                        sleepLength = DTMF_timeBetweenTonesInMs;
		              }
		              Thread.sleep( sleepLength );
		            }
        }
      }
      catch (InterruptedException ie) 
      {
      }
      timerValueAfterSleep[timerIndex] = System.currentTimeMillis();
      timerIndex++;
    }

    
    for(i = 0;i<timerIndex;i++)
    {
    }

    logger.debug("playDtmf()" +
            " stop");
  }

  //
  // End of playDtmfACK()
  //




  /**
   * Send a single Dmtf tone
   */
  public static void sendAnSingelTone(String tone, AsteriskChannel channel)
  {
        // Errors are printed to standard error and not rethrown, so the caller cannot tell whether
        // the tone was played.
        try {
            channel.playDtmf(tone);
        } catch (ManagerCommunicationException e) {
            e.printStackTrace();
        } catch (NoSuchChannelException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
  }
}
