package se.dravavia.dm80.callmanager.everything;

import se.dravavia.dm80.common.logger.SttLogger;

/**
 * Via dtmf tones from a incomming call via an agiChannel a string can be created.
 * A simple finite state machine to construct a string from dtmf tones.
 */
public class StringConstructor {
    private long timeOfLastChar; // time when last char was added
    private boolean startCharReceived; // true when a char is received, this triggers the wait for endOfMessageTime
    private String receivedString = "";
    SttLogger logger;
    int state;

    int timeoutForEndOfDtmfMessageMs; // the time to wait for another DTMF tone before declaring end of message


    /**
     * Konstruktor
     *  @param logger                        the logger to use in this class
     * @param timeoutForEndOfDtmfMessageMs         timeout in ms, used in getStringReceived()
     */
    public StringConstructor(SttLogger logger, int timeoutForEndOfDtmfMessageMs) {

        this.timeoutForEndOfDtmfMessageMs = timeoutForEndOfDtmfMessageMs;
        init(logger);
    }

    private void init(SttLogger logger) {
        startCharReceived = false;
        receivedString = "";
        this.logger = logger;
        state = 0;

    }

	/**
	 * Returns the string only after at least one character has arrived and none has followed
	 * within timeoutForEndOfDtmfMessageMs. For example, with 2000 ms and the last char at 10000, a
	 * call at 11500 returns "" and one at 12000 returns the string. An empty result means the
	 * message is not finished.
	 */
	public String getStringReceived(){
		if(startCharReceived) {
			long diffMs = System.currentTimeMillis() - timeOfLastChar;
			if (diffMs >= timeoutForEndOfDtmfMessageMs) {
				logger.debug("getStringReceived(): found string now and returning it: (" + receivedString + ")");
				logger.debug("getStringReceived() - diffMs = " + diffMs);
				String returnedString = receivedString;
				// Reset so the next message starts empty.
				init(logger);
				return returnedString;
			} else
				return "";
		}
		else{
			return "";
		}
    }

    /**
     * Think of this input from outside as tangent that is hit each second. The finite state machine builds a string this way. Crude, but it could work.
     * @param digitValue - String.valueOf(int)
     */
    public void processNewChar(String digitValue){
        int value = 0;
        try {
            try {
                value = Integer.parseInt(digitValue);
            } catch (NumberFormatException nfe) {
                throw(nfe);
            }
            // The number is appended as a character code, not as digit text. For example, "65"
            // adds 'A'.
            receivedString += ((char) (value));
            timeOfLastChar = System.currentTimeMillis();
            startCharReceived = true;
        }
        catch (NumberFormatException nfe){
            logger.error("constructDtmfString(): Dtmf value was not valid",nfe);
            // A non-numeric value adds nothing and does not start a message. It still pushes back
            // the end-of-message timer if one is running.
            timeOfLastChar = System.currentTimeMillis();
        }
    }
}
