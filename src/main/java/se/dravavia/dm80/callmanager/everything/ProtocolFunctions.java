/*
 * Plays DTMF strings on an Asterisk channel one character at a time, pausing after each character,
 * and uses this to send the protocol-specific sequence that switches a call to full duplex.
 */
package se.dravavia.dm80.callmanager.everything;

import org.asteriskjava.live.AsteriskChannel;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.logger.SttLogger;

public class ProtocolFunctions {

	/**
	 * send dtmf string to a channel
	 *
	 * @param dtmfString                     the string to send
	 * @param agiChannel                     the channel to send string to
	 * @param DTMF_lengthOfDTMFTone          sets the length of the tone
	 * @param DTMF_lengthBetweenChars        sets the time between tones
	 * @throws SttException
	 */
	public static void playDtmf(SttLogger logger, String dtmfString, AsteriskChannel agiChannel, int DTMF_lengthOfDTMFTone,
								int DTMF_lengthBetweenChars)
			throws SttException {
		int c = 0;
		long lengthSleep = 0;
		if (dtmfString == null)
			dtmfString = "";
		logger.debug("playDtmf() message = " + dtmfString + " length=" + dtmfString.length());

		int length = dtmfString.length();
		for (int j = 0; j < length; j++) {
			c = j;
			try {
				// Each character is sent as its own DTMF call. Any failure ends the whole string
				// with an SttException, so the later digits are not played.
				agiChannel.playDtmf(dtmfString.substring(j, j + 1));
				logger.debug("DTMF " + dtmfString.substring(j, j + 1));
			} catch (Exception e) {
				throw new SttException("Problem because: " + e.getMessage());
			}
			// wait a while between DTMF:s
			try {
				// j is always below length here, so the pause also follows the last digit. It
				// lasts DTMF_lengthBetweenChars ms and is skipped when that value is zero or
				// negative.
				if (j < (length)) {
					logger.debug("Sleeping " + DTMF_lengthBetweenChars + " ms " + "DTMF_lengthOfDTMFTone " + DTMF_lengthOfDTMFTone);
					lengthSleep = DTMF_lengthBetweenChars;
					if (lengthSleep > 0) {
						if (lengthSleep > DTMF_lengthBetweenChars)
							lengthSleep = DTMF_lengthBetweenChars;
						Thread.sleep(lengthSleep);
					}
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag before turning the interruption into an
				// SttException.
				Thread.currentThread().interrupt();
				throw new SttException("Interrupted while playing DTMF");
			}
		}
		logger.debug("playDtmf() stop");
	}

	public static void enableFullDuplex(AsteriskChannel incomingChannel, int currentProtocol, SttLogger logger, int DTMF_lengthOfDTMFTone, int DTMF_lengthBetweenChars ) {
		try {
			// Protocol 1 sends "2" and protocol 3 sends "4". Protocol 2 waits 500 ms and then
			// sends a fixed sequence with 70 ms timing. Any other value sends nothing but still
			// logs that full duplex was enabled.
			if ( currentProtocol == 1 ) {
                playDtmf(logger, "2", incomingChannel, DTMF_lengthOfDTMFTone, DTMF_lengthBetweenChars);
			} else if ( currentProtocol == 2 ) {

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}

				playDtmf(logger, "C0603BD", incomingChannel, 70, 70);

			} else if ( currentProtocol == 3 ) {
                playDtmf(logger, "4", incomingChannel, DTMF_lengthOfDTMFTone, DTMF_lengthBetweenChars);
			}

			logger.info("Enabled full duplex");
		} catch (SttException e) {
			// DTMF failures are logged here and not passed on to the caller.
			logger.error(e);
		}
	}
}
