package se.dravavia.dm80.common.smp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import se.dravavia.dm80.common.logger.SttLogger;

/**
 * Hashes and hex text of the blobs exchanged with SMP.
 */
public final class SmpEncoding {

	private SmpEncoding() {
	}

	/** SHA-256 of the data as upper case hex, the form the blob hashes are compared in. */
	public static String encodeSHA256(byte[] data, SttLogger logger) {
		try {
			return byteArrayToHexString(MessageDigest.getInstance("SHA-256").digest(data), logger, true);
		} catch (NoSuchAlgorithmException e) {
			logger.error("SHA-256 is not available", e);
			return "";
		}
	}

	/** Two hex digits per byte, no separators. */
	public static String byteArrayToHexString(byte[] data, SttLogger logger, boolean upperCase) {
		if (data == null) {
			logger.error("byteArrayToHexString: no data");
			return "";
		}
		String format = upperCase ? "%02X" : "%02x";
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(String.format(format, b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * The bytes of hex text (either case, two digits per byte). Returns null when the text has an
	 * odd length or a character that is not a hex digit.
	 */
	public static byte[] hexStringToByteArray(SttLogger logger, String hex) {
		String text = hex == null ? "" : hex.trim();
		if (text.length() % 2 != 0) {
			logger.error("hexStringToByteArray: odd length " + text.length());
			return null;
		}
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(text.charAt(2 * i), 16);
			int low = Character.digit(text.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				logger.error("hexStringToByteArray: not hex at position " + (2 * i));
				return null;
			}
			data[i] = (byte) ((high << 4) | low);
		}
		return data;
	}
}
