/*
 * Builds outgoing Antenna frames. The two-digit KOM plus data get a one-digit checksum and are
 * wrapped in C...D. Repeated characters are then replaced by 'B'.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

import se.dravavia.dm80.common.logger.SttLogger;

public class AntennaCommon {

	static public int PROTOCOL_ID = 2;

	/**
	 * Sums the digit values of each non-'A' character, adds the string length and keeps the last
	 * decimal digit. For example, "0412" gives 0+4+1+2+4=11, so "1". Null or empty input gives "".
	 */
	static public String calcChecksum(String KOM, SttLogger logger) {

		if(KOM == null)
			return "";

		int kOMLen = KOM.length();
		if(KOM.length() == 0)
			return "";

		int checksum = 0;
		for(int i=0; i < KOM.length(); i++) {

			if(KOM.charAt(i) != 'A') {
				checksum += (KOM.charAt(i) - '0');
			}
		}

		checksum += kOMLen;

		String chkSumStr = "" + checksum % 10;
		return chkSumStr;

	}

	static public String constructCompleteMessage(String KOM, String DATA, SttLogger logger) throws Exception {

		if(DATA.length() > 30) {
			if(logger != null) logger.error("AntennaEncoder:constructCompleteMessage() DATA-parameter too long (len="+DATA.length()+"). Max 30");
			throw new Exception("Data too long, max 30 chars");
		}

		// A single-digit KOM is padded, so "4" becomes "04"; any length other than 2 then throws.
		if(KOM.length() == 1) {
			KOM = '0' + KOM;
		}

		if(KOM.length() != 2) {
			if(logger != null) logger.error("KOM parameter length wrong, should be at least 1 char");
			throw new Exception("KOM parameter length wrong, should be at least 1 char");

		}

		String stripedString = KOM + DATA;

		String checksumStr = calcChecksum(stripedString, logger);

		String completeMessage = stripedString + checksumStr;
		completeMessage = "C" + completeMessage + "D";

		String correctedMessage = handleRepeatedCharacters(completeMessage);

		return correctedMessage;
	}

	/**
	 * Each character equal to the one written just before it becomes 'B'. A further repeat is
	 * compared with that 'B', so "111" gives "1B1".
	 */
	public static String handleRepeatedCharacters(String completeMessage) {
		String correctedMessage = "";
		char prevChar = 0;
		char nextChar = 0;

		for (int i=0; i < completeMessage.length(); i++) {
			nextChar = completeMessage.charAt(i);

			if((prevChar != 0) && (nextChar == prevChar)) {
				nextChar = 'B';
			}
	
			correctedMessage = correctedMessage + nextChar;
			
			
			prevChar = nextChar;
		}
		return correctedMessage;
	}

}
