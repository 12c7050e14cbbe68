/*
 * Finds live Asterisk channels by exact name, plays a DTMF string on a channel one tone at a time,
 * reads DTMF replies from an AGI channel and hangs channels up. hangupWithDtmf ties these
 * together: it builds the checksummed request, plays it with this class's playDtmf, and reads the
 * reply with AsteriskAnalogChannel.getDtmfMessage rather than with the reader defined here. All
 * members are static and hold no state between calls.
 */
package se.dravavia.dm80.callmanager.everything;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.AsteriskServer;
import org.asteriskjava.live.HangupCause;
import org.asteriskjava.live.ManagerCommunicationException;
import org.asteriskjava.live.NoSuchChannelException;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.SttProtocol;
import se.dravavia.dm80.common.logger.SttLogger;

public class CallManager {
    
	
    /**
     * States of getDtmfMessage: INIT, then WAIT_CHAR and STORE_CHAR alternating for each digit,
     * then FINISHED.
     */
    private enum dtmfState {
        DTMF_FINISHED,
        DTMF_INIT,
        DTMF_STORE_CHAR,
        DTMF_WAIT_CHAR
    }
	
    /**
     * Returns the last channel whose name equals channelName exactly, or null; the scan does not
     * stop early.
     */
    protected static AsteriskChannel getChannelFromAsteriskServer(String channelName, AsteriskServer asteriskServer) throws ManagerCommunicationException {
     
    	 AsteriskChannel channel = null;
   
         for (AsteriskChannel asteriskChannel : asteriskServer.getChannels()) {
             if (asteriskChannel.getName().compareTo(channelName) == 0) {
                     channel = asteriskChannel;
             }
         }
         return channel;
     }

     /**
      * The first name in array order that resolves to a channel wins. Later names are not looked
      * up once one is found, and an empty array gives null.
      */
     protected static AsteriskChannel getChannelFromAsteriskServer(String[] channelArray, AsteriskServer asteriskServer) throws ManagerCommunicationException {

         AsteriskChannel channel = null;

         for (int i=0; i<channelArray.length; i++) {
             if (null == channel) {
                 channel = getChannelFromAsteriskServer(channelArray[i], asteriskServer);
             }
         }
         return channel;
     }
	
	
	/**
	 * Waits a fixed time rather than the timeout arguments: up to 3000 ms for the first digit,
	 * then 400 ms for each next one. For the reply 123 it waits at most 3 s for the 1, and the
	 * read ends 400 ms after the 3 unless another digit comes.
	 */
	protected static String getDtmfMessage(SttLogger logger, AgiChannel agiChannel, int DTMF_requestTimeOutInSeconds, int DTMF_timeOutForEachDigitInMilliSeconds ) throws SttException {
		String message = "";
        int charPos=0;
        char newChar = 0;
        boolean running = true;
        dtmfState state = dtmfState.DTMF_INIT;

        int waitDelay=3000;
        
        while (running) {
            
            switch (state) {
                case DTMF_INIT:
                    state = dtmfState.DTMF_WAIT_CHAR;
                	logger.debug("Get-DTMF-response start");
                    break;
                    
                case DTMF_WAIT_CHAR:
                    // A channel that is not up throws SttException out of the method, since the
                    // catch takes only AgiException; an AGI error ends the read with the digits
                    // gathered so far.
                    try {
                    	// 6 = channel is up
                    	if (agiChannel.getChannelStatus() == 6) {                    
	                    	newChar = (char) agiChannel.waitForDigit(waitDelay);
		                    
		                    // Om vi fick ett tecken, spara det ...
		                     if (newChar > 0) {
		                           state = dtmfState.DTMF_STORE_CHAR;     
		                       } else {
		                           // våran timeout gick ut, timenout => det är slut!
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
                	message = message + String.valueOf(newChar);
                    
                    // Efter första tecknet väntar vi kortare tid
                    waitDelay=400;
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
     * Uses the same rounds as the AsteriskAnalogChannel version: empty rounds before the first
     * digit count toward the limit, an empty round after a digit ends the read, and digits never
     * count. Example: 3 s with 700 ms rounds gives 3000 / 700 = 4 empty rounds.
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
            i = 0;
            while (i < cyclesBeforeTimeout) {

                // 6 = channel is up
                if (agiChannel.getChannelStatus() == 6) {

                    timerValueBefore[timerIndex] = System.currentTimeMillis();
                    c = (char) agiChannel.waitForDigit(DTMF_timeOutForEachDigitInMilliSeconds);
                    timerValue[timerIndex] = System.currentTimeMillis();
                    receivedValue[timerIndex] = c;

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
     * Waits 350 ms and hangs up with the normal cause. A null channel is ignored, manager and
     * missing-channel errors are only logged, and an interrupt skips the hangup.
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
     * Always sends DA with a checksum from SttProtocol, with no protocol choice and no leading
     * tone, then returns the reply digits. Playing finishes before reading starts, and an
     * IllegalArgumentException from either call becomes SttException.
     */
    protected static String hangupWithDtmf(SttLogger logger, AsteriskChannel channel, AgiChannel agiChannel, int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs, int DTMF_requestTimeOutInSeconds) throws ManagerCommunicationException, SttException {
    	logger.debug("hangupWithDtmf() start");

        String stringToSend = "DA";
        String answer="";

        stringToSend = SttProtocol.addChecksum(stringToSend);

        try {
            playDtmf(logger, stringToSend,channel,DTMF_lengthOfDTMFTone,DTMF_timeBetweenTonesInMs);

            // The reply is read by AsteriskAnalogChannel.getDtmfMessage. After each digit it waits
            // the full DTMF_requestTimeOutInSeconds, not the 3000 or 400 ms of this class's
            // reader.
            answer =AsteriskAnalogChannel.getDtmfMessage(logger, agiChannel, DTMF_requestTimeOutInSeconds, DTMF_timeBetweenTonesInMs);
 
            
        } catch (IllegalArgumentException e) {
        	logger.debug("hangupWithDtmf() end");
            throw new SttException("DTMF-string contains invalid characters. Please check your input!");
        }

    	logger.debug("hangupWithDtmf() end");
        return answer;
    }

    
    
    /**
     * Plays each character of dtmfString as a separate tone and sleeps between them so that each
     * tone plus its pause fills its slot, never sleeping longer than the pause. The first failure
     * stops the rest and is rethrown as SttException.
     */
    protected static void playDtmf(SttLogger logger, String dtmfString, AsteriskChannel channel, int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs) throws SttException {

        long timerValueBefore[] = new long[50];
        long timerValueAfter[] = new long[50];
        long timerValueAfterSleep[] = new long[50];
        int timerIndex;
        String sentString[] = new String[50];

        timerIndex=0;
    	logger.debug("playDtmf() start: " + dtmfString);

        int length = dtmfString.length();

        for (int j=0;j<length; j++) {
            try {
            	timerValueBefore[timerIndex] = System.currentTimeMillis();

            	channel.playDtmf(dtmfString.substring(j,j+1));

            	sentString[timerIndex] = dtmfString.substring(j,j+1);

            } catch (NoSuchChannelException e) {
                throw new SttException("No channel found because: " + e.getMessage());
            } catch (ManagerCommunicationException mce) {
                throw new SttException("Asterisk Mananger communication error because: " + mce.getMessage());
            } catch (IllegalArgumentException iae) {
            	throw new SttException("Fel p\ufffd parametrar till channel.playDtmf(), men? ska ju vara r\u00e4tt kodat! Felet \u00e4r pga: " + iae.getMessage());
            }

            long sleepLength;

            // An interrupted sleep is ignored and the next character plays at once.
            try {
            	timerValueAfter[timerIndex] = System.currentTimeMillis();

                // Sleep only for what is left of tone + pause, at most the pause
                if (j<length-1) {
	                // Example with a tone of 80 ms and a pause of 40 ms: a call of 90 ms leaves 30
	                // ms to sleep; a call of 20 ms leaves 100, cut to 40; a call of 150 ms leaves
	                // -30 and no sleep. The last character gets no sleep.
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
	 
}
