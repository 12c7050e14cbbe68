package se.dravavia.dm80.common.utility;

/**
 * Base64 text of the encrypted socket and MMP frames, on top of java.util.Base64.
 */
public final class Base64 {

	private Base64() {
	}

	/** Standard alphabet, padded, on one line. */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Line breaks and other characters outside the alphabet are skipped. Returns null when the text
	 * is not Base64, so callers can tell a bad frame from an empty one.
	 */
	public static byte[] decode(String s) {
		if (s == null) {
			return null;
		}
		try {
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
