package se.dravavia.dm80.common;

/**
 * Helpers for data read from the flash of Careline alarm units.
 */
public final class CarelineFunctions {

	private CarelineFunctions() {
	}

	/**
	 * The unit's serial number from its five flash bytes, in the form the transmitters use: "S"
	 * and the bytes in decimal, two digits each except the middle one. Bytes 12,34,5,67,89 give
	 * "S123456789". Returns "" when fewer than five bytes were read, so the caller can retry.
	 */
	public static String makeSerialNumber(byte[] fiveFlashBytes) {
		if (fiveFlashBytes == null || fiveFlashBytes.length < 5) {
			return "";
		}
		return "S" + String.format("%02d", fiveFlashBytes[0] & 0xFF)
				+ String.format("%02d", fiveFlashBytes[1] & 0xFF)
				+ String.format("%1d", fiveFlashBytes[2] & 0xFF)
				+ String.format("%02d", fiveFlashBytes[3] & 0xFF)
				+ String.format("%02d", fiveFlashBytes[4] & 0xFF);
	}
}
