package se.dravavia.dm80.ipacs;

public class IpacsProtocolRoutines {
	
	/**
	 * Return the described string that correspond to the event code sent to the method
	 * @param	eventCode	The event code that is interpreted
	 * @return	String that describes the event code
	 */
	public static String getEventDescription(int eventCode) {
		for (int i=0; i < IpacsProtocolConstants.ALARMTYPE_VALUES.length; i++) {
			if (IpacsProtocolConstants.ALARMTYPE_VALUES[i] == eventCode) {
				return IpacsProtocolConstants.ALARMTYPE_STRINGS[i];
			}
		}
		return "Undefined Alarm Type: "+eventCode;
	}
	
	/**
	 * Find the index for the described string that correspond to the event code sent to the method
	 * @param	eventCode	The event code that is interpreted
	 * @return	index for the described string
	 */	
	public static int getEventIndex(int eventCode) {
		for (int i=0; i < IpacsProtocolConstants.ALARMTYPE_VALUES.length; i++) {
			if (IpacsProtocolConstants.ALARMTYPE_VALUES[i] == eventCode) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * General method to pack a record containing a string in a buffer
	 * @param	type	IPACS protocol record type code
	 * @param	text	string object to be stored in the record
	 * @param	buff	byte array in which the data is to be stored
	 * @param	pos	position for first byte in byte array in which the data is to be stored
	 * @param	asciiMode	if TRUE the input text buffer shall contain AscII characters, if FALSE character codes 0 - 9 shall correspond to 0x30 - 0x39
	 * @return	number of bytes stored in byte array
	 */
	public static int packRecordString(int type, String text, byte[] buff, int pos, boolean asciiMode) {
		int len = text.length();
		buff[pos++] = (byte)(len+1);
		buff[pos++] = (byte)type; 
		for (int i=0; i < len; i++) {
			if (asciiMode) {
				buff[pos++] = (byte)text.charAt(i);
			}
			else {
				buff[pos++] = (byte)(text.charAt(i) - 0x30);
			}
		}
		return len+2;		
	}
	
	/**
	 * Pack three 16 bit integers in an IPACS protocol record in a buffer
	 * @param	type	IPACS protocol record type code
	 * @param	data1	First word to be stored
	 * @param	data2	Second word to be stored
	 * @param	data3	Third word to be stored
	 * @param	buff	byte array in which the data is to be stored
	 * @param	pos	position for first byte in byte array in which the data is to be stored
	 * @return	number of bytes stored in byte array
	 */
	public static int pack3Ints(int type, int data1, int data2, int data3, byte[] buff, int pos) {
		buff[pos++] = (byte)7;
		buff[pos++] = (byte)type;
		buff[pos++] = (byte)((data1 >> 8) & 0xff);
		buff[pos++] = (byte)((data1) & 0xff);
		buff[pos++] = (byte)((data2 >> 8) & 0xff);
		buff[pos++] = (byte)((data2) & 0xff);
		buff[pos++] = (byte)((data3 >> 8) & 0xff);
		buff[pos++] = (byte)((data3) & 0xff);
		
		return 8;
	}

	/**
	 * General method to pack an integer in an IPACS protocol record in a buffer
	 * @param	type	IPACS protocol record type code
	 * @param	n	Number of octets the integer is to be stored in
	 * @param	dat	The integer that is to be stored in the record
	 * @param	buff	byte array in which the data is to be stored
	 * @param	pos	position for first byte in byte array in which the data is to be stored
	 * @return	number of bytes stored in byte array
	 */
	public static int packRecordInt(int type, int n, int dat, byte[] buff, int pos) {
		// At most three octets are stored
		if (n > 3) {
			n = 3;
		}
		buff[pos++] = (byte)(n+1);
		buff[pos++] = (byte)type; 
		for (int i=0; i < n; i++) {
			buff[pos++] = (byte)((dat >> (8*(n-i-1))) & 0xff);
		}
		return n+2;
	}

	/**
	 * General method to unpack a string from a buffer that contains an IPACS protocol record
	 * @param	buff	byte array from which the data is to be unpacked
	 * @param	pos	An index for the byte array position for the first byte of the record
	 * @param	asciiMode	if TRUE the returned text string shall contain AscII characters, if FALSE character codes 0 - 9 shall correspond to 0x30 - 0x39
	 * @return	String object constructed from the record
	 */
	public static String unpackRecordString(byte[] buff, int pos, boolean asciiMode) {
		String text = "";
		int recLength = btoi(buff[pos]);
		for (int i=0; i < recLength-1; i++) {
			if (asciiMode) {
				text = text + (char)buff[pos+i+2];
			}
			else {
				text = text + (char)(buff[pos+i+2] + 0x30);
			}
		}
		return text;
	}
	
	/**
	 * General method to unpack an integer from a buffer that contains an IPACS protocol record
	 * @param	buff	byte array from which the data is to be unpacked
	 * @param	pos	An index for the byte array position for the first byte of the record
	 * @return	value of the extracted integer
	 */
	public static int unpackRecordInt(byte[] buff, int pos) {
		int result = 0;
		int recLength = btoi(buff[pos]);
		for (int i=0; i < recLength-1; i++) {
			result <<= 8;
			result += btoi(buff[pos+i+2]);
		}
		return result;
	}
	
	/**
	 * General method to unpack a number of integers from a buffer that contains an IPACS protocol record
	 * @param	buff	byte array from which the data is to be unpacked
	 * @param	pos	An index for the byte array position for the first byte of the record
	 * @param	resultArray	Array of integer in which the extracted values are to be stored
	 * @return	number of extracted integers
	 */
	public static int unpackRecordInts(byte[] buff, int pos, int[] resultArray) {
		int result = 0;
		for (int i=0; i < resultArray.length; i++) {
			resultArray[i] = 0;
		}
		int recLength = btoi(buff[pos]);
		for (int i=0; i < recLength-1; i+=2) {
			int tmpInt = btoi(buff[pos+i+2]);
			tmpInt <<= 8;
			tmpInt += btoi(buff[pos+i+3]);
			if (result < resultArray.length) {
				resultArray[result++] = tmpInt;
			}
		}
		return result;
	}

	/**
	 * Method to find a record identified by type code in a buffer that contains IPACS protocol records
	 * @param	type	IPACS protocol record type code to look for
	 * @param	buff	byte array from which the data is to be unpacked
	 * @param	pos	An index for the byte array position for the first byte of the first IPACS protocol record
	 * @param	messageSize	Number of bytes occupied by the IPACS protocol records in the buffer
	 * @return	position of the record with the requested type. If none is found -1 is returned.
	 */
	public static int findRecord(int type, byte[] buff, int pos, int messageSize) {
		int recLen = 0;
		int result = -1;
		if (pos < messageSize) recLen = btoi(buff[pos]);
		if (recLen > 0 && pos < messageSize) {
			while (recLen > 0 && pos < messageSize && result == -1) {
				int recType = btoi(buff[pos+1]);
				if (recType == type) {
					result = pos;
				}
				else {
					pos += (recLen+1);
				}
				if (pos < messageSize) recLen = btoi(buff[pos]);
			}
		}
		
		return result;
	}
	
	/**
	 * Method to unpack IPACS protocol records into a string
	 * @param	buff	byte array from which the data is to be unpacked
	 * @param	pos	An index for the byte array position for the first byte of the first IPACS protocol record
	 * @param	messageSize	Number of bytes occupied by the IPACS protocol records in the buffer
	 * @return	String object that contains a description of the records
	 */
	public static String unpackRecordsToString(byte[] buff, int pos, int messageSize) {
		String text = null;
		int initialPos = pos;
		int recLen = btoi(buff[pos]);
		if (recLen > 0 && pos < messageSize) {
			text = "";
			while (recLen > 0 && pos < messageSize) {
				int recType = btoi(buff[pos+1]);
				pos += 2;
				switch (recType) {
				case 1:
					text += "Alarm code: ";
					for (int i=0; i < recLen-1; i++) {
						text += (char)(buff[pos+i] + 0x30);
					}
					break;
				case 2:
					{
						text += "Event time: ";
						int tmpInt = btoi(buff[pos]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos+1]);
						text += tmpInt;
					}
					break;
				case 3:
					{
						text += "Personal ID: ";
						int tmpInt = btoi(buff[pos]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos+1]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos+2]);
						text += tmpInt;
					}
					break;
				case 4:
					{
						text += "Adjusted time: ";
						int tmpInt = btoi(buff[pos]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos+1]);
						text += tmpInt;
					}
					break;
				case 5:
					{
						text += "Action: ";
						int tmpInt = btoi(buff[pos]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos+1]);
						text += tmpInt;
					}
					break;
				case 6:
					{
						text += "Vivago wrist watch ID: ";
						int tmpInt = btoi(buff[pos]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos+1]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos+2]);
						text += tmpInt;
					}
					break;
				case 7:
					{
						text += "RSSI: ";
						int tmpInt = btoi(buff[pos]);
						text += tmpInt;
					}
					break;
				case 8:
					text += "Vivago activity data ("+(recLen-1)+"): ";
					for (int i=0; i < recLen-1; i++) {
						text += btoi(buff[pos+i]) + " ";
					}
					break;
				case 10:
					{
						text += "General extra data: ";
						int tmpInt = btoi(buff[pos]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos+1]);
						text += "data1="+tmpInt;
						tmpInt = btoi(buff[pos+2]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos+3]);
						text += " data2="+tmpInt;
						tmpInt = btoi(buff[pos+4]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos+5]);
						text += " data3="+tmpInt;
					}
					break;
				case 41:		
					text = unpack4Bytes(text, buff, pos, "IPV4 address: ");
					break;
				case 42:		
					text = unpack4Bytes(text, buff, pos, "IPV4 net mask: ");
					break;
				case 43:		
					text = unpack4Bytes(text, buff, pos, "IPV4 Gateway: ");
					break;
				case 44:		
					text = unpack4Bytes(text, buff, pos, "IPV4 Primary DNS: ");
					break;
				case 45:		
					text = unpack4Bytes(text, buff, pos, "IPV4 Secondary DNS: ");
					break;
				case 51:	
					text += "ARC Internet address: ";
					for (int i=0; i < recLen-1; i++) {
						text += (char)(buff[pos+i]);
					}
					break;
				case 52:	
					{
						text += "ARC IPACS port: ";
						int tmpInt = btoi(buff[pos]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos+1]);
						text += tmpInt;
					}
					break;
				case 61:
					text += "SIP server addr: ";
					for (int i=0; i < recLen-1; i++) {
						text += (char)(buff[pos+i]);
					}
					break;
				case 62:
					text += "SIP User ID: ";
					for (int i=0; i < recLen-1; i++) {
						text += (char)(buff[pos+i]);
					}
					break;
				case 63:
					text += "SIP User pass: ";
					for (int i=0; i < recLen-1; i++) {
						text += (char)(buff[pos+i]);
					}
					break;
				case 64:
					text += "SIP URI: ";
					for (int i=0; i < recLen-1; i++) {
						text += (char)(buff[pos+i]);
					}
					break;
				case 65:
					text += "SIP Realm: ";
					for (int i=0; i < recLen-1; i++) {
						text += (char)(buff[pos+i]);
					}
					break;
				default:
					break;
				}
				pos += (recLen-1);
				text += " ";
				recLen = btoi(buff[pos]);
				if ((pos+recLen) > messageSize) {
					text += " Error: Too few data bytes in buffer: "+(messageSize - initialPos)+" for consistent unpacking of records.";
					text +="Data:";
					for (int i=initialPos; i < messageSize; i++) {
						text +=" Data["+i+"]="+btoi(buff[i]);
					}
					break;
				}
			}
		}
		return text;
	}
	
	private static	String unpack4Bytes(String inStr, byte[] buff, int pos,  String textStr) {
		String text = inStr;
		text += textStr;
		int tmp = btoi(buff[pos]);
		text += tmp+".";
		tmp = btoi(buff[pos+1]);
		text += tmp+".";
		tmp = btoi(buff[pos+2]);
		text += tmp+".";
		tmp = btoi(buff[pos+3]);
		text += tmp;
		return text;
	}
	
	/**
	 * General method for encryption/decryption of a data buffer.
	 * @param	buff	byte array that shall be encoded or decoded
	 * @param	offset	position of first byte that shall be encoded or decoded
	 * @param	encMode	Encoding mode. 0 = No encoding, 1-4 active encoding mode, 5 = one seed (mode 2) used for all bytes
	 * @param	inSeed	seed value used for initiating the encoding.
	 * @param	count	number of bytes in the buffer that shall be encoded or decoded
	 */
	static public void encodeOrDecodeBufferSTT(byte[] buff, int offset, int encMode, char inSeed, int count) {
		if (encMode > 5) encMode = 5;
		if (encMode > 0) {
			char seed = inSeed;
			if (encMode == 5) {
				encMode = 2;
				seed = getNewSTTRandom(encMode, seed);
				for (int i=0; i < count; i++) {
					char tmpChar = (char)(buff[offset+i] & 0xff);
					tmpChar ^= seed;					
					buff[offset+i] = (byte)tmpChar;
				}
			}
			else {
				if (encMode > 4) encMode = 4;
				for (int i=0; i < count; i++) {
					// Encode or decode all bytes in buffer
					seed = getNewSTTRandom(encMode, seed);
					char tmpChar = (char)(buff[offset+i] & 0xff);
					tmpChar ^= seed;					
					buff[offset+i] = (byte)tmpChar;
				}
			}
		}
	}

	/**
	 * Calculates a new seed for use in encryption/decryption process
	 * @param	encMode	Encoding mode, 1-4
	 * @param	seed	seed value to be used to calculate a new seed.
	 * @return	new seed
	 */
	static public char getNewSTTRandom(int encMode, char seed) {
		char[] polTab = {0x5c, 0x86, 0x35, 0xc4};
		char[] offTab = {0x4f, 0xbf, 0xbe, 0x11};
		char masked;
		char mask;
		encMode--;

		for (int i=0; i < 8; i++) {
			// Do AND with polynomial
			masked = (char)(seed & polTab[encMode]);
			// XOR of bits 7 to 1 goes into the lowest bit of the shifted seed
			mask = 0x80;
			seed <<= 1;
			seed &= 0xff;
			for (int j = 1; j < 8; j++) {
				if ((masked & mask) > 0) {
					seed ^= 0x01;
				}
				mask >>= 1;
			}
			seed -= offTab[encMode];
			seed &= 0xff;
		}

		// Extra XOR for modes 3 and 4
		if (encMode > 1) {
			seed ^= 0xa1;
		}

		return seed;
	}
	
	/**
	 * Look for a value in a simple info table
	 * @param	table	Info table
	 * @param	search	value to be found
	 * @return	index of found value or -1 if no value is found
	 */
	static public int scanInfoTable(int[][] table, int search) {
		int i = 0;
		int result = -1;
		while (result == -1 && i < table.length) {
			if (table[i][0] == search) {
				result = i;
			}
			i++;
		}
		return result;
	}
	
	/**
	 * Return a string with the decimal digits of the specified value with leading zeros if necessary
	 * @param	val	integer value to be converted to a string of digits
	 * @param	ctr	number of digits in final string
	 * @return	string with decimal digits with leading zeroes if necessary
	 */	
	public static String strWithZeroes(int val, int ctr) {
		String digits = "";
		for (int i=0; i < ctr; i++) {
			digits += val % 10;
			val /= 10;
		}
		String reversed = "";
		for (int i=digits.length()-1; i >= 0; i--) {
			reversed += digits.charAt(i);
		}
		return reversed;
	}

	public static int btoi(byte b) {
		return b & 0xFF;
	}
	
	public static int btoiBuff(byte[] b, int offset, int len) {
		int result = 0;
		for (int i=0; i < len; i++) {
			result <<= 8;
			result |= b[offset+i] & 0xFF;
		}
		return result;
	}
	
	/**
	 * Extract a byte at a specified (numeric) byte position from an integer value.
	 * @param	dat	integer value from which the byte shall be extracted
	 * @param	bytePos	Position of the byte to be extracted where a "0" indicates the less significant byte 
	 * @return	extracted byte
	 */		
	public static byte itob(int dat, int bytePos) {
		for (int i=0; i < bytePos; i++) {
			dat >>=8;
		}
		return (byte)((dat) & 0xff);
	}
	
	/**
	 * Copy an integer to a set of consecutive bytes in a byte array.
	 * The most significant byte is stored on lowest address.
	 * @param	buff	byte array in which integer shall be stored
	 * @param	offset	Start position for the integer value to be stored in byte array 
	 * @param	dat	Integer value from which the bytes shall be extracted
	 * @param	ctr	Number of bytes that are to be copied to buffer array
	 */
	public static void itobBuff(byte[] buff, int offset, int dat, int ctr) {
		for (int i=0; i < ctr; i++) {
			buff[offset+(ctr-1)-i] = (byte)((dat) & 0xff);
			dat >>=8;
		}
	}
	
	/**
	 * Return a string with the hexadecimal characters representing a byte
	 * @param	inp	byte object to be converted to a string of digits
	 * @return	string with hexadecimal digits representing the byte
	 */	
	public static String byteToHex(byte inp) {
		String hextab = "0123456789ABCDEF";
		int dat = btoi(inp);
		String text = "";
		text += hextab.charAt((dat >> 4)&0xf);
		text += hextab.charAt(dat & 0xf);
		return text;
	}
	
	/**
	 * Return a string with the hexadecimal characters representing the bytes of a byte array
	 * @param	buff	byte array to be converted to a string of digits
	 * @param	offset	Start position of the first byte to be converted
	 * @param	len	Number of bytes that are to be converted to a string of hex-ascii
	 * @return	String object with hexadecimal digits for the bytes
	 */
	public static String bytesToHex(byte[] buff, int offset, int len) {
		String text = "";
			for (int i=0; i < len; i++) {
				text += byteToHex(buff[offset+i]);
			}
		return text;
	}
	/**
	 * Return a string with the hexadecimal characters representing the low order bytes of an int
	 * @param	dat	int value to be converted to a string of hex digits
	 * @param	len	number of low order bytes to be included in the string
	 * @return	String object with hexadecimal digits for the bytes
	 */
	public static String intToHex(int dat, int len) {
			byte[] buff = new byte[4];
			String text = "";
			if (len > 4) len = 4;
			itobBuff(buff, 0, dat, len);
			for (int i=0; i < len; i++) {
				text += byteToHex(buff[i]);
			}
		return text;
	}
	/**
	 * Create a string with the content of a version information value
	 * @param	ver	version value to be unpacked to text
	 * @return	String object with the version as "major.minor.build"
	 */		
	public static String verToString(int ver) {
		String text = "";
		text += ((ver >> 16)&0xff) + "." + ((ver >> 8)&0xff) + "." + (ver & 0xff);
		return text;
	}
	
	/**
	 * Unpacks an alarm code from a IPACS protocol record buffer to a String object
	 * @param	buff	byte array from which an alarm code shall be unpacked 
	 * @param	pos	Start position for the IPACS protocol record 
	 * @return	String object with alarm code
	 */		
	@SuppressWarnings("unused")
	public static String getAlarmCode(byte[] buff, int pos) {
		String text = null;
		int recLen = btoi(buff[pos++]);
		if (recLen > 0) {
			text = "";
			while (recLen > 0) {
				int recType = btoi(buff[pos++]);
				switch (recType) {
				case 1:
					for (int i=0; i < recLen-1; i++) {
						text += (char)(buff[pos++] + 0x30);
					}
					break;
				case 2:
					{
						int tmpInt = btoi(buff[pos++]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos++]);
					}
					break;
				case 3:
					{
						int tmpInt = btoi(buff[pos++]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos++]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos++]);
					}
					break;
				case 4:
					{
						int tmpInt = btoi(buff[pos++]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos++]);
					}
					break;
				case 5:
					{
						int tmpInt = btoi(buff[pos++]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos++]);
					}
					break;
				case 6:
					{
						int tmpInt = btoi(buff[pos++]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos++]);
						tmpInt <<= 8;
						tmpInt += btoi(buff[pos++]);
					}
					break;
				case 7:
					{
						int tmpInt = btoi(buff[pos++]);
					}
					break;
				default:
					pos += (recLen-1);
					break;
				}
				recLen = btoi(buff[pos++]);
			}
		}	
		return text;
	}
	
	/**
	 * Converts a string to an IP-address in a null terminated byte array
	 * @param	buff	byte array that shall contain string with NULL added at the end 
	 * @param	text	input string to be copied to buffer
	 * @param	offset	Start position for the bytes in the buffer 
	 * @return	Number of bytes that are actually used in buffer. This is the length of the input string, plus 1 for null termination if the string is shorter than 48  
	 */			
	public static int stringToInetAddr(byte[] buff, String text, int offset) {
		int len = text.length();
		for (int i=0; i < len; i++) {
			buff[offset+i] = (byte)text.charAt(i);
		}
		if (len < 48) {
			buff[offset+len++] = 0;
		}
		return len;
	}
	
	/**
	 * Converts a byte string that contains a IP-address to a string 
	 * @param	buff	byte array that hold the string
	 * @param	ctr		number of bytes that are to be converted
	 * @param	offset	Start position for the IP-address in the buffer 
	 * @return	String object with content of the byte array  
	 */			
	public static String inetAddrToString(byte[] buff, int ctr, int offset) {
		String text = "";
		for (int i=0; i < ctr; ) {
			int tmp = btoi(buff[offset+i]);
			if (tmp < 32) {
				i = ctr;
			}
			else {
				text += (char)tmp;
				i++;
			}
		}
		return text;
	}
	
	/**
	 * Packs an alarm code String object as BCD digits in a buffer.
	 * Unused digit positions up to the total length (8 bytes) are filled with 0xA.
	 * @param	buff	byte array that shall contain alarm code 
	 * @param	text	input string to be copied to buffer
	 * @param	offset	Start position for the alarm code in the buffer 
	 * @return	Number of bytes that are actually used in buffer. This is always 8.
	 */			
	public static int stringToAlarmCode(byte[] buff, String text, int offset) {
		int len = text.length();
		int tmp2 = 0;
		int buffLen = 0;
		for (int i=0; i < 16; i++) {
			int tmp;
			if (i < len) {
				tmp = text.charAt(i);
				// AnsiAsciiToBcd
				tmp -= 0x30;
			}
			else {
				// Indicate we are out of digits
				tmp = 0xa;
			}
			if ((i % 2) == 0) {
				// First digit in BCD byte
				tmp2 = tmp << 4;
			}
			else {
				tmp2 |= tmp;
				buff[offset+buffLen++] = (byte)tmp2;
			}
		}
		return buffLen;
	}
	
	/**
	 * Unpacks BCD alarm code bytes in a buffer to a String object
	 * @param	buff	byte array with the alarm code 
	 * @param	ctr		number of digits that are to be converted
	 * @param	offset	Start position for the alarm code in the byte array
	 * @return	String object with alarm code
	 */			
	public static String alarmCodeToString(byte[] buff, int ctr, int offset) {
		int j = 0;
		int tmp2 = 0;
		String text = "";
		
		for (int i=0; i < ctr; i++) {
			int tmp;
			if (i % 2 == 0) {
				tmp2 = btoi(buff[offset+j++]);
				tmp = tmp2 >> 4;
			}
			else {
				tmp = tmp2 & 0x0f;
			}
			if (tmp == 0xa) {
				// Signals end of valid data
				break;
			}
			if (tmp <= 9) {
				// AnsiBcdToAscii
				text += (char)(tmp + 0x30);
			}
		}
		return text;
	}
	

	/**
	 * Unpacks an IPACS protocol record containing WLR data stores the content in a data object.
	 * @param	buff	byte array that contains the record 
	 * @param	pos	Start position for the record in the buffer 
	 * @param	messageSize	Number of bytes in IPACS block that contain IPACS protocol records 
	 * @param	wlrPacket	Object of IpacsWlrDataPacket type in which the content of the record shall be stored
	 * @return	True if the IPACS protocol record is valid for WLR, else False.
	 */			
	@SuppressWarnings("unused")
	public static boolean unpackRecordWlrData(byte[] buff, int pos, int messageSize, IpacsWlrDataPacket wlrPacket) {
		boolean result = false;
		int recLength = btoi(buff[pos]);
		if ((pos+recLength) < messageSize) {

			wlrPacket.setOriginator(btoi(buff[pos+2]));
			int tmpInt = btoi(buff[pos+3]);
			tmpInt <<= 8;
			tmpInt += btoi(buff[pos+4]);
			wlrPacket.setTime(tmpInt);
			wlrPacket.setType(btoi(buff[pos+5]));
			wlrPacket.setReason(btoi(buff[pos+6]));
			wlrPacket.setFseq(btoi(buff[pos+7]) & 0x0F);
			wlrPacket.setRseq(btoi(buff[pos+7]) >> 4);
			wlrPacket.setActRSSI(btoi(buff[pos+8]));
			for (int i=0; i < 4; i++) {
				wlrPacket.setRpAddress(i, btoi(buff[pos+i+9]));
			}
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Unpacks an IPACS protocol record containing output from a TAPS light transmitter and stores the content in a data object.
	 * @param	buff	byte array that contains the record 
	 * @param	pos	Start position for the record in the buffer 
	 * @param	messageSize	Number of bytes in IPACS block that contain IPACS protocol records 
	 * @param	wlrPacket	Object of IpacsWlrDataPacket type in which the content of the record shall be stored
	 * @return	True if the IPACS protocol record is valid for WLR, else False.
	 */			
	@SuppressWarnings("unused")
	public static boolean unpackRecordTapsLightData(byte[] buff, int pos, int messageSize, IpacsWlrDataPacket wlrPacket) {
		boolean result = false;
		int recLength = btoi(buff[pos]);
		if ((pos+recLength) < messageSize) {
			int data0 = btoi(buff[pos+2]);
			wlrPacket.setOriginator(data0 & 0xf);
			data0 >>= 4;
			wlrPacket.setRadioTechnology(data0 & 0xf);
			int tmpInt = btoi(buff[pos+3]);
			tmpInt <<= 8;
			tmpInt += btoi(buff[pos+4]);
			wlrPacket.setTime(tmpInt);
			wlrPacket.setType(btoi(buff[pos+5]));
			wlrPacket.setReason(btoi(buff[pos+6]));
			wlrPacket.setFseq(btoi(buff[pos+7]) & 0x0F);
			wlrPacket.setRseq(btoi(buff[pos+7]) >> 4);
			wlrPacket.setActRSSI(btoi(buff[pos+8]));
			for (int i=0; i < 4; i++) {
				wlrPacket.setRpAddress(i, btoi(buff[pos+i+9]));
			}
			tmpInt = btoi(buff[pos+13]);
			tmpInt <<= 8;
			tmpInt += btoi(buff[pos+14]);
			wlrPacket.setAlarmPos(tmpInt);
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Unpack the data bytes of an IPACS protocol record to an array of int
	 * @param	buff	byte array that hold the IPACS encoded bytes
	 * @param	pos		start position of the IPACS protocol record in the buffer 
	 * @param	resultArray	array of int objects to hold the decoded numerics
	 * @param	ctr	not used
	 * @return	number of values stored in resultArray
	 */		
	@SuppressWarnings("unused")
	public static int unpackRecordArray(byte[] buff, int pos, int[] resultArray, int ctr) {
		int result = 0;
		for (int i=0; i < resultArray.length; i++) {
			resultArray[i] = 0;
		}
		int recLength = btoi(buff[pos]);
		for (int i=0; i < recLength-1; i++) {
			int tmpInt = btoi(buff[pos+i+2]);
			if (result < resultArray.length) {
				resultArray[result++] = tmpInt;
			}
		}
		return result;
	}
	
}
