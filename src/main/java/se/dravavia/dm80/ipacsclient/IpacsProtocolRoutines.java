package se.dravavia.dm80.ipacsclient;

class IpacsProtocolRoutines {
	/**
	 * This method returns an English description of the alarm/event,
	 * given the alarm/event RCG type number.
	 */
	public static String getEventDescription(int eventCode) {
		for (int i=0; i<IpacsProtocolConstants.ALARMTYPE_VALUES.length; i++) {
			if (IpacsProtocolConstants.ALARMTYPE_VALUES[i] == eventCode) {
				return IpacsProtocolConstants.ALARMTYPE_STRINGS[i];
			}
		}
		// If code not found...
		return "Undefined Alarm Type: "+eventCode;
	}

	
	/**
	 * This method builds a record string in the buffer buff at a given position pos.
	 * A record string contains a length byte, a type byte, and the string itself.
	 * Unless asciiMode is set, 48 is subtracted from each character so that the
	 * character "0" becomes the value 0.
	 * @param type The type of record (decimal). It will be put on a byte in buff, as is.
	 * @param s The string to use to build the record.
	 * @param buff The target buffer of bytes in which the record will be pasted at the
	 * position given by pos.
	 * @param pos The position in buff at which to start pasting the RCG record.
	 * @param asciiMode If true, the characters are written as raw ASCII.
	 * @return Number of bytes written to buff.
	 */
	public static int packRecordString(int type, String s, byte buff[], int pos,
			boolean asciiMode) {
		int len = s.length();
		buff[pos++] = (byte)(len+1);	// +1 for the (now added) recordType byte!
		buff[pos++] = (byte)type;
		for (int i=0; i<len; i++) {
			if (asciiMode) {
				buff[pos++] = (byte)s.charAt(i);	// Raw ASCII.
			}
			else {
				buff[pos++] = (byte)(s.charAt(i)-48); // The digits '0'-'9' are shifted down to the values 0-9.
			}
		}
		return len+2;
	}

	
	/**
	 * This method builds a record integer in the buffer buff at a given position pos.
	 * A record integer contains a length byte, a type byte, and the data bytes.
	 * @param type The type of record (decimal). It will be put on a byte in buff, as is.
	 * @param n The length of the data (max 3 bytes).
	 * @param dat The integer to use to build the record.
	 * @param buff The target buffer of bytes in which the record will be pasted at the
	 * position given by pos.
	 * @param pos The position in buff at which to start pasting the RCG record.
	 * @return Number of bytes written to buff.
	 */
	public static int packRecordInt(int type, int n, int dat, byte buff[], int pos) {
		if (n > 3) {
			n = 3;
		}

		
		buff[pos++] = (byte)(n+1);	// +1 for the (now added) recordType byte!
		buff[pos++] = (byte)type;
		for (int i=0; i<n; i++) {
			buff[pos++] = (byte)((dat>>(8*(n-i-1)))&0xFF);
		}
		return n+2;
	}

} // end class IpacsProtocolRoutines
