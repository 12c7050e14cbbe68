/*
 * Finds live Asterisk channels, plays DTMF strings on them through the manager connection, reads
 * DTMF replies through an AGI channel, and hangs channels up. Lookups scan the server's channel
 * list and match on the exact name, on the DAHDI channel variable, or on a name prefix. The
 * request methods choose a fixed string by protocol number and add a checksum for protocols 1 and
 * 2. They play that string and only then call getDtmfMessage, so listening starts after the tones
 * have gone out. All members are static and keep no state between calls.
 */
package se.dravavia.dm80.callmanager.everything;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.AsteriskServer;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.HangupCause;
import org.asteriskjava.live.ManagerCommunicationException;
import org.asteriskjava.live.NoSuchChannelException;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.SttProtocol;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocol.ProtocolBase;

public class AsteriskAnalogChannel {

    /**
     * States of getDtmfMessage: INIT passes straight to WAIT_CHAR, each digit goes through
     * STORE_CHAR and back to WAIT_CHAR, and a timeout or AGI error ends in FINISHED.
     */
    private enum dtmfState {
        DTMF_FINISHED,
        DTMF_INIT,
        DTMF_STORE_CHAR,
        DTMF_WAIT_CHAR
    }
	
	/**
	 * Scans every channel and keeps the last one whose name equals channelName exactly, since the
	 * loop does not stop at a match; returns null when none matches.
	 */
	public static AsteriskChannel getChannelFromAsteriskServer(String channelName, AsteriskServer asteriskServer, SttLogger logger) throws ManagerCommunicationException {
     
    	
    	logger.debug("getChannelFromAsteriskServer()");
    	 AsteriskChannel channel = null;
   
         for (AsteriskChannel asteriskChannel : asteriskServer.getChannels()) {
             logger.debug( "equal? " + channelName + "  == " + asteriskChannel.getName() );
             if (asteriskChannel.getName().compareTo(channelName) == 0) {
                     channel = asteriskChannel;
                     logger.debug("FOUND! Asterisk Channel " + channelName + " " + asteriskChannel.getName());
                     
             }
         }
         return channel;
     }


     /**
      * Matches channelName against each channel's DAHDI variable instead of its name; the null
      * check skips channels without that variable, and the last match wins.
      */
     public static AsteriskChannel getChannelFromAsteriskServerwithISDN(String channelName, AsteriskServer asteriskServer, SttLogger logger) throws ManagerCommunicationException {
          
       
         logger.debug("getChannelFromAsteriskServer()");
         AsteriskChannel channel = null;
         
         for (AsteriskChannel asteriskChannel : asteriskServer.getChannels()) {
        	 logger.debug("getChannelFromAsteriskServer()" + asteriskChannel.getVariable("PRI_CHANNEL"));  
      	     logger.debug( "equal? " + channelName + "  == " + asteriskChannel.getName()+ " "+ asteriskChannel.getVariable("DAHDI") );
             if (asteriskChannel.getVariable("DAHDI")!=null && asteriskChannel.getVariable("DAHDI").compareTo(channelName) == 0) {
             
                     channel = asteriskChannel;
                     logger.debug("FOUND! Asterisk Channel " + channelName + " " + asteriskChannel.getName());
                     
             }
         }
                     
         return channel;
     }    

     
     /**
      * Tries the names in array order, and once one resolves the later names are skipped. Example:
      * for {A, B} with only B present, A gives null and then B is looked up. An empty array gives
      * null.
      */
     protected static AsteriskChannel getChannelFromAsteriskServer(String[] channelArray, AsteriskServer asteriskServer, SttLogger logger) throws ManagerCommunicationException {

         AsteriskChannel channel = null;

         for (int i=0; i<channelArray.length; i++) {
             if (null == channel) {
                 channel = getChannelFromAsteriskServer(channelArray[i], asteriskServer, logger );
             }
         }
         return channel;
     }    	
     
     
    /**
     * Returns the first channel, in the server's iteration order, whose name starts with
     * channelName, or null; unlike the other lookups it does not need a full match.
     */
    public static AsteriskChannel getSIPFromAsteriskServer(String channelName, AsteriskServer asteriskServer, SttLogger logger) throws ManagerCommunicationException {

    	logger.trace("getSIPFromAsteriskServer()");
        for (AsteriskChannel ch : asteriskServer.getChannels()) {
            if (ch.getName().startsWith(channelName)) return ch;
        }

        return null;
    }	

    /**
     * A server whose manager connection has logged in before the server first reads Asterisk's
     * state. A server that logs in by itself reads its channels at its first use and once more when
     * it handles the login's connect event, emptying its list while that read runs, so a lookup
     * just after the first use could miss a channel that is up. A login that fails here is tried
     * again, and reported, at the server's first use.
     */
    public static DefaultAsteriskServer loggedInAsteriskServer(String hostname, String username, String password) {
        DefaultAsteriskServer server = new DefaultAsteriskServer(hostname, username, password);
        try {
            server.getManagerConnection().login();
        } catch (Exception e) {
            // the server's first use logs in again
        }
        return server;
    }
    
	/**
	 * Collects digits until one wait of DTMF_requestTimeOutInSeconds passes without a digit. Each
	 * digit restarts the full wait: with 3 s, the reply 12 allows up to 3 s before the 1 and again
	 * before the 2, then needs 3 s of silence to end. Returns an empty string if no digit arrives
	 * in the first wait.
	 */
	protected static String getDtmfMessage(SttLogger logger, AgiChannel agiChannel, int DTMF_requestTimeOutInSeconds, int DTMF_timeOutForEachDigitInMilliSeconds) throws SttException {
		String message = "";
        int charPos=0;
        char newChar = 0;
        boolean running = true;
        dtmfState state = dtmfState.DTMF_INIT;
        logger.debug("getDtmfMessage "+DTMF_requestTimeOutInSeconds);

        // Sould be in seconds:
        int waitDelay = 1000 * DTMF_requestTimeOutInSeconds;  // 1 000 = 1 sec
        logger.debug("waitDelay "+waitDelay);
        
        while (running) {
            
            switch (state) {
                case DTMF_INIT:
                    state = dtmfState.DTMF_WAIT_CHAR;
                	logger.debug("Get-DTMF-response start");
                    break;
                    
                case DTMF_WAIT_CHAR:
                    // The SttException for a channel that is not up is not an AgiException, so it
                    // leaves the method; only AGI errors end the read quietly, keeping the digits
                    // gathered so far.
                    try {
                    	// 6 = channel is up
                    	if (agiChannel.getChannelStatus() == 6) {                    
	                    	// A returned 0 is taken as the wait running out; any positive code is
	                    	// kept as one character.
	                    	newChar = (char) agiChannel.waitForDigit(waitDelay);
		                    
		                    // Om vi fick ett tecken, spara det ...
		                     if (newChar > 0) {
		                           state = dtmfState.DTMF_STORE_CHAR;     
		                       } else {
		                           // våran timeout gick ut, timenout => det är slut!
		                           
		                           logger.debug("Kom inga fler tecken, blev timeout använde: " + waitDelay + " ms)");
		                           
		                           state = dtmfState.DTMF_FINISHED;
		                       }
	                    }else {
	                        throw new SttException("Channel disconnected while waiting for digits!");
	                    }
                    } catch (AgiException ae) {
                        // Avbryt läsningen
                        state = dtmfState.DTMF_FINISHED;
                    }
                    break;
                    
                case DTMF_STORE_CHAR:
                
                	logger.debug("newChar " + newChar);
                	// Digits are appended in arrival order and the wait keeps its full length,
                	// unlike the reader in CallManager, which shortens it after the first digit.
                	message = message + String.valueOf(newChar);
                    
                    state = dtmfState.DTMF_WAIT_CHAR;
                    break;       
                
                case DTMF_FINISHED:
                	logger.debug("Get-DTMF-response stop");
                    running = false;
                    break;
                    
                default:
                    break;
            }
        }
        
        return message;
    }

    /**
     * Reads digits in rounds of DTMF_timeOutForEachDigitInMilliSeconds. Before the first digit,
     * empty rounds count toward a limit; after it, one empty round ends the read; digits never
     * count. The result is the first burst of digits, each arriving within one round of the
     * previous one.
     */
    protected static String getDtmfMessage2(AgiChannel agiChannel, int DTMF_requestTimeOutInSeconds, int DTMF_timeOutForEachDigitInMilliSeconds  ) throws AgiException, SttException {

            long timerValue[] = new long[50];
            long timerValueBefore[] = new long[50];
            char receivedValue[]= new char[50];
            int timerIndex;
            int cyclesBeforeTimeout;
            int i;

            char c = 0;
            String message ="";

            timerIndex=0;
            
            // Only empty waits count towards the timeout
            cyclesBeforeTimeout = 1000*DTMF_requestTimeOutInSeconds / DTMF_timeOutForEachDigitInMilliSeconds;
            // Example: 3 s with 700 ms rounds gives 3000 / 700 = 4 empty rounds, truncated by
            // integer division. A round length of 0 makes the division throw ArithmeticException.
            i = 0;
            while (i < cyclesBeforeTimeout) {

                // 6 = channel is up
                if (agiChannel.getChannelStatus() == 6) {

                    // Indices are taken modulo the array length, so past 50 digits the slots wrap
                    // and overwrite the oldest entries instead of running off the end. An
                    // AgiException from the wait is not caught here.
                    timerValueBefore[timerIndex % timerValueBefore.length] = System.currentTimeMillis();
                    c = (char) agiChannel.waitForDigit(DTMF_timeOutForEachDigitInMilliSeconds);
                    timerValue[timerIndex % timerValue.length] = System.currentTimeMillis();
                    receivedValue[timerIndex % receivedValue.length] = c;

                    if (c > 0) {
                        message += String.valueOf(c);
                        timerIndex++;
                    }else if(message.length()>0) {
                        break;

                    } else {
                        i++;
                    }
                } else {
                    throw new SttException("Channel disconnected while waiting for digits!");
                }

            }

            for (i=0; i<timerIndex; i++) {
            }
            return message;
    }
    
    /**
     * Waits 350 ms, then hangs up with the normal cause. A null channel does nothing, not even the
     * end log. Manager and missing-channel errors are only logged, and an interrupted wait skips
     * the hangup without an error log.
     */
    protected static void hangup(SttLogger logger, AsteriskChannel channel) {

    	logger.debug("hangup() start");
        if (!(channel == null)) {
            try {
                Thread.sleep(350);
                logger.debug("Now calling channel.hangup(HangupCause.AST_CAUSE_NORMAL);");
                channel.hangup(HangupCause.AST_CAUSE_NORMAL);
                
                channel = null;
                
                
            } catch (ManagerCommunicationException e) {
                logger.error(e.getMessage());
            } catch (NoSuchChannelException e) {
                logger.error(e.getMessage());;
            } catch (InterruptedException e) {
            } finally {
            	logger.debug("hangup() end");
            }
        }
    }
    
    
    /**
     * Plays a fixed string chosen by currentProtocol and returns the DTMF reply. Protocol 1 plays
     * tone 7, waits 500 ms and sends DA with an SttProtocol checksum. Protocol 2 waits 1000 ms and
     * sends C0601 with the checksum from that protocol's addChecksum, which is found by name
     * through ProtocolBase.GetMethod and cast to String. Protocol 3 sends # as is, and any other
     * number sends an empty string.
     */
    protected static String hangupWithDtmf(SttLogger logger, AsteriskChannel channel, AgiChannel agiChannel, int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs, int DTMF_requestTimeOutInSeconds, int currentProtocol) throws ManagerCommunicationException, SttException {
    	logger.debug("hangupWithDtmf() start");

    	String stringToSend="";
    	
    	  if (currentProtocol == 1) {
    		
    		  // Errors from this tone are only printed, so a failure here does not stop the string
    		  // below from being sent.
    		  sendAnSingelTone("7", channel);
    		  
              try {
                  Thread.sleep(500);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
           
              stringToSend = "DA";
              String answer = "";
        
              stringToSend = SttProtocol.addChecksum(stringToSend);
              
        }
        else if (currentProtocol == 2) {
            
        	logger.debug("Sleep i 1500 ms innan nedkoppling ");
			try{Thread.sleep(1000);}catch (InterruptedException e) {e.printStackTrace();}
			
			stringToSend = "C0601";
			String answer = "";
			
			stringToSend = (String)ProtocolBase.GetMethod(currentProtocol, "addChecksum", new Class[]{stringToSend.getClass()}, new Object[]{stringToSend}, logger);
		  
      }  
      else  if (currentProtocol == 3) {
      	stringToSend = "#";
      	String answer = "";
        }
    	
    	String answer;
    	
        try {
        	// The whole string is played before the reply is read; an IllegalArgumentException
        	// from either call becomes SttException.
        	se.dravavia.dm80.common.protocol.ProtocolFunctions.playDtmf(logger, stringToSend,channel,DTMF_lengthOfDTMFTone,DTMF_timeBetweenTonesInMs);
        		
        	answer = getDtmfMessage(logger, agiChannel, DTMF_requestTimeOutInSeconds, DTMF_timeBetweenTonesInMs);

            
        } catch (IllegalArgumentException e) {
        	logger.debug("hangupWithDtmf() end");
            throw new SttException("DTMF-string contains invalid characters. Please check your input!");
        }

    	logger.debug("hangupWithDtmf() end");
        return answer; 
    }


    /**
     * Same flow as hangupWithDtmf but without the tone and pauses: protocol 1 sends D7 with an
     * SttProtocol checksum, protocol 2 sends C0601 with the reflective checksum, protocol 3 sends
     * #, and any other number sends an empty string.
     */
    protected static String askForSoftwareVersion(SttLogger logger, AsteriskChannel channel, AgiChannel agiChannel, int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs, int DTMF_requestTimeOutInSeconds, int currentProtocol) throws ManagerCommunicationException, SttException {
    	logger.debug("Ask for software version start");

    	String stringToSend="";
    	
    	  if (currentProtocol == 1) {
              stringToSend = "D7";
              String answer = "";
        
              stringToSend = SttProtocol.addChecksum(stringToSend);
        }
        else if (currentProtocol == 2) {
			stringToSend = "C0601";
			String answer = "";
			
			stringToSend = (String)ProtocolBase.GetMethod(currentProtocol, "addChecksum", new Class[]{stringToSend.getClass()}, new Object[]{stringToSend}, logger);
      }  
      else  if (currentProtocol == 3) {
      	stringToSend = "#";
      	String answer = "";
        }
    	
    	String answer;
    	
        try {
        	se.dravavia.dm80.common.protocol.ProtocolFunctions.playDtmf(logger, stringToSend,channel,DTMF_lengthOfDTMFTone,DTMF_timeBetweenTonesInMs);
        		
        	answer = getDtmfMessage(logger, agiChannel, DTMF_requestTimeOutInSeconds, DTMF_timeBetweenTonesInMs);

        } catch (IllegalArgumentException e) {
        	logger.debug("Ask for version() end");
            throw new SttException("DTMF-string contains invalid characters. Please check your input!");
        }

    	logger.debug("Ask for version() end");
        return answer; 
    }


    /**
     * Plays each character as its own tone; the first failure stops the rest and is rethrown as
     * SttException with the cause's message. The arrays are sized to the string, and an empty
     * string plays nothing.
     */
    protected static void playDtmfACK(SttLogger logger, String dtmfString, AsteriskChannel channel, int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs) throws SttException {

        long timerValueBefore[] = new long[dtmfString.length()];
        long timerValueAfter[] = new long[dtmfString.length()];
        long timerValueAfterSleep[] = new long[dtmfString.length()];
        int timerIndex;
        String sentString[] = new String[dtmfString.length()];

        timerIndex=0;
    	logger.debug("playDtmf() start: " + dtmfString);

        int length = dtmfString.length();

        for (int j=0;j<length; j++) {
            try {
            	timerValueBefore[timerIndex] = System.currentTimeMillis();

            	channel.playDtmf(dtmfString.substring(j,j+1));

            	sentString[timerIndex] = dtmfString.substring(j,j+1);

            } catch (NoSuchChannelException e) {
                throw new SttException("Channelproblem because: " + e.getMessage());
            } catch (ManagerCommunicationException mce) {
                throw new SttException("Asterisk Mananger communication error because: " + mce.getMessage());
            } catch (IllegalArgumentException iae) {
            	throw new SttException("Problem because: " + iae.getMessage());
            }

            long sleepLength;

            // An interrupted sleep is ignored and the next character plays at once.
            try {
            	timerValueAfter[timerIndex] = System.currentTimeMillis();

                // Sleep only for what is left of tone + pause, at most the pause
                if (j<length-1) {
	                // Example with a tone of 100 ms and a pause of 50 ms: a call taking 80 ms
	                // leaves 70, cut to 50; one taking 130 ms leaves 20; one taking 200 ms leaves
	                // -50 and no sleep. The last character gets no pause.
	                sleepLength = DTMF_lengthOfDTMFTone+DTMF_timeBetweenTonesInMs - (timerValueAfter[timerIndex] - timerValueBefore[timerIndex]) ;
					if (sleepLength > 0) {
						if (sleepLength > DTMF_timeBetweenTonesInMs)
							sleepLength = DTMF_timeBetweenTonesInMs;
						Thread.sleep(sleepLength);
					}
                }
            } catch (InterruptedException e) {
            }

            timerValueAfterSleep[timerIndex] = System.currentTimeMillis();
            timerIndex++;
        }

        for (int i = 0; i < timerIndex; i++) {
        }

        logger.debug("playDtmf() stop");
    }

    /**
     * Errors are printed to standard error and not rethrown, so the caller cannot tell whether the
     * tone was played.
     */
    public static void sendAnSingelTone(String tone ,AsteriskChannel channel)
	{

		try{
			channel.playDtmf(tone);
		    } catch (ManagerCommunicationException e1) {
		        e1.printStackTrace();
		    } catch (NoSuchChannelException e1) {
		        e1.printStackTrace();
		    } catch (IllegalArgumentException e) {
		        e.printStackTrace();

		    }
		}
	 
}
