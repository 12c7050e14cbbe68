/*
 * Shared constants for the serial link: framing control bytes, message-type letters, and helpers
 * for checksums, byte conversion and an eight-round bit-feedback sequence.
 */
package se.dravavia.dm80.common;

public final class SerialConstants {
	public final static byte NULL = 0x00;
	public final static byte STX = 0x02;
	public final static byte ETX = 0x03;
	public final static byte ENQ = 0x05;
	public final static byte ACK = 0x06;
	public final static byte NAK = 21;
	
	public final static char SERIAL_ALARM_MESSAGE                = 'A';
	public final static char SERIAL_ALARM_WITH_DATA_MESSAGE      = 'B';
	public final static char SERIAL_ACTION_REPORT_MESSAGE        = 'C';
	public final static char SERIAL_DATA_MESSAGE                 = 'D';
	public final static char SERIAL_STATUS_MESSAGE               = 'S';
	public final static char SERIAL_TIME_STAMP_MESSAGE           = 'T';
	
	
	public SerialConstants() {}
	
	/**
	 * XORs every byte, so an empty array gives 0; for example {0x02, 0x41, 0x03} gives 0x02^0x41 =
	 * 0x43, then 0x43^0x03 = 0x40.
	 */
	public static final byte calcChecksum(byte[] data){
    	byte sum = 0;
    	int l = data.length;
    	
    	for(int i = 0; i < l; ++i)
    	{
    		sum ^= data[i];
    	}
		
    	return sum;
	}
	public static int getPseudoRandomNumber(int inByte, int polynome){
		int bit;
		int key = inByte;
		
		// Each of the 8 rounds shifts the key left within 8 bits, then toggles its low bit once
		// for each set bit of key & polynome among bits 7 down to 1, so the new low bit is the
		// parity of those bits.
		for(int n = 0; n < 8; n++){
			bit = key & polynome;
			int mask = 128;
			key = key << 1;
			key = key & 255;
			
			for(int m = 1; m < 8; m++){
				int test = bit & mask;
				
				if(test != 0){
					key = (key ^ 1) & 255;
				}
				
				mask = mask >> 1;
			}
		}
		return key;
	}
	
	public static final int signedToUnsigned(byte signedByte){
		// Maps a byte to 0 to 255, so -1 becomes 255.
		int unsigned=signedByte & 0xff;
		return unsigned;
	}
    
}
