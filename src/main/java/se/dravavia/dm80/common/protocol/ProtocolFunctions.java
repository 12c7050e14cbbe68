package se.dravavia.dm80.common.protocol;

import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.ChannelState;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.logger.SttLogger;

/**
 * DTMF helpers shared by the protocols.
 */
public class ProtocolFunctions {


	/**
	 * This method plays a dtmf-sequence into the line, one character at a time,
	 * sleeping between the tones. Don't use this method for any other sound input!
	 *
	 * @param logger
	 * @param dtmfString
	 * @param channel
	 * @param DTMF_lengthOfDTMFTone
	 * @param DTMF_timeBetweenTonesInMs
	 * @throws SttException if a tone could not be played or the channel is no longer up
	 */
	public static void playDtmf(SttLogger logger, String dtmfString, AsteriskChannel channel, int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs) throws SttException{
		int timerIndex=0;
		// A null sequence is treated as empty, so nothing is played.
		if(dtmfString==null){
			dtmfString="";
		}
		logger.debug("playDtmf() message = "+dtmfString+" length="+dtmfString.length());

		logger.info("Sleeping between tones (ms) = " + DTMF_timeBetweenTonesInMs);

		long before = System.currentTimeMillis();
		long t1 = 0;
		long t2 = 0;
		long sleepLength = DTMF_timeBetweenTonesInMs;
		int length = dtmfString.length();
		// Each character is sent as its own tone, followed by a sleep of DTMF_timeBetweenTonesInMs
		// even after the last one; for example 7 tones with 70 ms gaps take at least 490 ms. A
		// zero or negative gap means no sleep.
		for (int j = 0; j < length; j++) {
			try {
				channel.playDtmf(dtmfString.substring(j, j + 1));
				// Checked after every tone so a hang-up stops the sequence; any failure aborts the
				// remaining tones with an SttException.
				if (channel.getState() != ChannelState.UP) {
					throw new Exception("Channel is not available anymore... channel status = " + channel.getState().toString());
				}
			} catch (Exception e) {
				throw new SttException("Problem because: " + e.getMessage());
			}
			try {
				if (j < length) {
					logger.debug("Sleeping " + DTMF_timeBetweenTonesInMs + " ms DTMF_lengthOfDTMFTone " + DTMF_lengthOfDTMFTone);
					sleepLength = DTMF_timeBetweenTonesInMs;
					if (sleepLength > 0) {
						if (sleepLength > DTMF_timeBetweenTonesInMs)
							sleepLength = DTMF_timeBetweenTonesInMs;
						Thread.sleep(sleepLength);
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new SttException("Interrupted while playing DTMF sequence");
			}
			timerIndex++;
		} // for
		long after = System.currentTimeMillis();
		double diffTime = after - before;
		double timePerCharMs = diffTime / length;
		logger.info("Total time spent per char sent: " + timePerCharMs + " ms");
		logger.debug("playDtmf() stop");
	}



	/**
	 * Enables full duplex because an alarm-message was received.
	 */
	public static void enableFullDuplex(AsteriskChannel incomingChannel, int currentProtocol, SttLogger logger, int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs){
		// Only protocols 1 to 3 have a sequence; failures are logged, not thrown.
		boolean tonesSent = false;
		try {
			if(currentProtocol == 1){
				playDtmf(logger, "2", incomingChannel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
				tonesSent = true;
			} else if(currentProtocol == 2){
				// Uses fixed 70 ms timings instead of the configured values.
				playDtmf(logger, "C0603BD", incomingChannel,70,70);
				tonesSent = true;
			} else if(currentProtocol == 3){
				playDtmf(logger, "4", incomingChannel, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs);
				tonesSent = true;
			} else {
				logger.info("No DTMF-sequence for enableFullDuplex for protocol = " + currentProtocol);
				tonesSent = false;
			}

		} catch (SttException e) {
			logger.error(e);
		}
		if(tonesSent){
			logger.info("Enabled full duplex" );
		}
	}

}
