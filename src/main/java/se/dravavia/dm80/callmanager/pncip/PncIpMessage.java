package se.dravavia.dm80.callmanager.pncip;

import java.nio.charset.Charset;

import javax.xml.bind.DatatypeConverter;

/**
 * Helper class for communication with PNC IP+.
 */
public class PncIpMessage	
{
	/**
	 * Generate a 16 byte key.
	 * 
	 * @param iv - Initialization Vector
	 * @param method - encryption method, key is chosen depending on method
	 * @return 
	 *   byte[] key, or null for an unsupported method
	 */
	private static byte[] generateKey(byte[] iv, int method) {
		byte[] key;

		switch (method) {
		case 0: 
			key = DatatypeConverter.parseHexBinary("PNC_KEY_0_PLACEHOLDER");
			break;
		case 1: 
			key = DatatypeConverter.parseHexBinary("00000000000000000000000000000000");
			break;
		case 2: 
			key = DatatypeConverter.parseHexBinary("PNC_KEY_2_PLACEHOLDER");
			break;
		case 3: 
			key = DatatypeConverter.parseHexBinary("PNC_KEY_3_PLACEHOLDER");
			break;
		case 4: 
			key = DatatypeConverter.parseHexBinary("PNC_KEY_4_PLACEHOLDER");
			break;
		case 5: 
			key = DatatypeConverter.parseHexBinary("PNC_KEY_5_PLACEHOLDER");
			break;
		case 6: 
			key = DatatypeConverter.parseHexBinary("PNC_KEY_6_PLACEHOLDER");
			break;
		case 7: 
			key = DatatypeConverter.parseHexBinary("PNC_KEY_7_PLACEHOLDER");
			break;
		case 8: 
			key = DatatypeConverter.parseHexBinary("PNC_KEY_8_PLACEHOLDER");
			break;
		case 9: 
			key = DatatypeConverter.parseHexBinary("PNC_KEY_9_PLACEHOLDER");
			break;
		default: key = null;
		}
		if (key != null) {
			for (int i = 0; i < 8; i++) {		
				key[i] ^= iv[i];		
			}
		}
		return key;
	}
	
	/**
	 * Encodes the message.
	 * The message is padded with spaces (0x20) to a multiple of 8 bytes
	 * and encrypted with TEA unless the method is 1 (no encryption).
	 * 
	 * 8 extra bytes are added in front in order to store the length information 
	 * (uint32_t, little endian) and encryption method (uint8_t). 
	 * 
	 * @param message (String)
	 * @param iv (16 hex characters)
	 * @param method (supports 0-9)
	 * @return byte[]
	 */
	public static byte[] encode(String message, byte[] iv, int method) {
		
		byte[] plain = message.getBytes(Charset.forName("UTF-8"));

		// fill message with spaces if it's not x times 8
		if (plain.length % 8 != 0) {
			byte[] padded = new byte[(plain.length / 8 + 1) * 8];
			System.arraycopy(plain, 0, padded, 0, plain.length);
			for (int i = plain.length; i < padded.length; i++) {
				padded[i] = 0x20;
			}
			plain = padded;
		}
		
		byte encrypted[];
		if (method != 1) {
			TEA xtea = new TEA(generateKey(iv, method));
			encrypted = xtea.encode(plain);					
		} else {
			encrypted = plain;
		}
		
		// 8 extra bytes are added in order to store the length information 
		byte[] packet = new byte[encrypted.length + 8];
		System.arraycopy(encrypted, 0, packet, 8, encrypted.length);

		// store the length of the message first in the msg_buff
		packet[0] = (byte) (encrypted.length & 0x00FF);
		packet[1] = (byte) ((encrypted.length >>> 8) & 0x00FF);
		packet[2] = (byte) ((encrypted.length >>> 16) & 0x00FF);
		packet[3] = (byte) ((encrypted.length >>> 24) & 0x00FF);
		packet[4] = (byte) (method);

		return packet;
	}

	/**
	 * Decodes the message
	 * msg (byte[]) 
	 * iv (16 hex characters)
	 * method: supports 0-9
	 * @return byte[] (decrypted message)
	 */
	public static byte[] decode(byte[] message, byte[] iv, int method) {
		byte plain[];
		if (method != 1) {
			TEA xtea = new TEA(generateKey(iv, method));			
			plain = xtea.decode(message);					
		} else {
			plain = message;
		}
		return plain;
	}

	private final int SIZE_TEABAG = 8;
	
	byte[] msgBuffer;
	int msgLength;
	int expectedLength;
	State state;
	boolean encryptionEnabled;
	int encryptionMethod;

	enum State {
		MSG_STATE_NEW,
		MSG_STATE_GOTLEN,
		MSG_STATE_COMPLETE,
	}
	
	public PncIpMessage(int buffSize)
	{
		msgBuffer = new byte[buffSize];
		msgLength = SIZE_TEABAG; 
		expectedLength = 0;
		state = State.MSG_STATE_NEW;
		encryptionEnabled = true;
		encryptionMethod = 0;
	}

	/**
	 *  Add a number of bytes to message from socket receptor. 
	 * @param received byte-array
	 * @return true if successful
	 */
	public boolean addBytes(byte[] data, int count) {
		if (msgBuffer.length - msgLength >= count) {
				System.arraycopy(data, 0, msgBuffer, msgLength, count);
				msgLength += count;
				if (msgLength >= expectedLength) {
					state = State.MSG_STATE_COMPLETE;
				}
				return true;
		}
		return false;
	}
	
	/**
	 * Get Message data length. Excluding the header.
	 * @return int, length
	 */
	public int getMsgDataLength() {
		return (msgLength > SIZE_TEABAG) ? msgLength - SIZE_TEABAG : 0;
	}

	public void empty() {
		for (int i = 0; i < msgBuffer.length; i++)
			msgBuffer[i] = 0;
		msgLength = SIZE_TEABAG;
		state = State.MSG_STATE_NEW;
		expectedLength = 0;
	}

	public boolean isComplete() {
		return state == State.MSG_STATE_COMPLETE;
	}
	
	public void setEncryptionMethod(int method) {
		encryptionMethod = method;
		encryptionEnabled = (method != 1);
	}
}
