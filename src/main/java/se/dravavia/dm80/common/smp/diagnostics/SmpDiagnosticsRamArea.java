/*
 * Reads a device's saved RAM-area dump from disk, decodes up to 16 transmitter slots and posts
 * them as tx1Info through tx16Info. If no file can be read, nothing is sent.
 */
package se.dravavia.dm80.common.smp.diagnostics;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.smp.SmpFileHandling;

public class SmpDiagnosticsRamArea extends SmpDiagnostics {

	private boolean deleteFile;
	private String serialNumber;

	public SmpDiagnosticsRamArea(SttLogger logger, String serverUrl, String username, String password, int alarmConnectTimeoutSecs, int alarmReadTimeoutSecs, String serialNumber) {
		super(logger, serverUrl, username, password, alarmConnectTimeoutSecs, alarmReadTimeoutSecs);
		this.serialNumber = serialNumber;
	}

	@Override
	public void sendDiagnostics() {
		byte[] data;
		
		JSONObject diagnostics = null;

		// readBinaryFile returning null is treated as the file not existing for this serial
		// number.
		data = SmpFileHandling.readBinaryFile(makeCompleteFilePath(this.serialNumber), logger);
		if (data == null) {
			logger.info("No ram area exists for device (" + this.serialNumber + "). Not sending to SMP.");
		}
		else {
			diagnostics = new JSONObject();

			// Byte 1+i is slot i's presence flag. A flag equal to 1 fills the entry, and any other
			// value leaves an empty object, so all 16 keys are always sent. A flagged slot reads
			// its serial number up to byte 22+13*i, so the last slot needs 223 bytes. A shorter
			// file throws ArrayIndexOutOfBoundsException, which is not caught here.
			for (int i=0; i<16; i++) {
				JSONObject radioUnit = new JSONObject();
				int pos = i + 1; // ram_area starts with slaveCounter that must be skipped
				if (data[pos] == 1) {
					
					String serialNumber = parseTXSerialNumber(i, data);
					int batteryLevel = parseTXBatteryLevel(i, data);
					int batteryLowLevel = parseTXBatteryLowLevel(i, data);
					int SWType = parseTXSWType(i, data);
					
					logger.debug("TX data exists for pos: " + pos + ", serialNumber: " + serialNumber + ", SWType: " + SWType + ", batteryLevel: " + batteryLevel + ", batteryLowLevel: " + batteryLowLevel);
					radioUnit.put("serialNumber", serialNumber);
					radioUnit.put("batteryLevel", batteryLevel);
					radioUnit.put("batteryLowLevel", batteryLowLevel);
					radioUnit.put("swType", SWType);
				}

				// The key uses the 1-based position, so slot i=0 becomes "tx1Info".
				diagnostics.put("tx" + pos + "Info", radioUnit);
			}
		}

		if (diagnostics != null) {
			HttpURLConnection con = sendToSMP(this.serialNumber, diagnostics);
			parseSendDiagnosticsResponseFromSMP(con);
		}
	}

	/**
	 * For serial "123" the path is /var/lib/dm80/audfiles/ramarea-reads/ram-123.bin.
	 */
	private static String makeCompleteFilePath(String serialNumber) {
		String filename = "ram-" + serialNumber + ".bin";
		String completeFilePath  = "/var/lib/dm80/audfiles/ramarea-reads/" + filename;
		return completeFilePath;
	}
	
	/**
	 * Reads the byte as unsigned, so (byte)-1 becomes 255.
	 */
	private int unsignedFromByte(byte b) { 
		return (int)(b) & 0xFF;
	}
	
	// 23: first serial number, 5 bytes
	// 13: each tx entry is 13 bytes
	private String parseTXSerialNumber(int txPos, byte[] data) {
		// Slot 0 reads bytes 23 to 27 and slot 1 reads bytes 36 to 40. Each byte is printed in
		// decimal, padded to two digits except the third, so bytes 1,2,3,4,5 give "S010230405".
		// Values above 99 print in full, which makes the string longer.
		int pos = 23 + 13 * txPos;
		String serial = "S" + String.format("%02d",unsignedFromByte(data[pos+0])) 
				+ String.format("%02d",unsignedFromByte(data[pos+1])) 
				+ String.format("%1d",unsignedFromByte(data[pos+2])) 
				+ String.format("%02d",unsignedFromByte(data[pos+3])) 
				+ String.format("%02d",unsignedFromByte(data[pos+4]));
		return serial;
	}
	
	// 17: first BatteryLevel, 1 byte
	// 13: each tx entry is 13 bytes
	private int parseTXBatteryLevel(int txPos, byte[] data) {
		// Slot 0 reads byte 17 and slot 2 reads byte 43. The low level and SW type use the next
		// two bytes of the same slot.
		int pos = 17 + 13 * txPos;
		return ((int)data[pos]) & 0xFF;
	}
	
	private int parseTXBatteryLowLevel(int txPos, byte[] data) {
		int pos = 18 + 13 * txPos;
		return ((int)data[pos]) & 0xFF;
	}

	private int parseTXSWType(int txPos, byte[] data) {
		int pos = 19 + 13 * txPos;
		return ((int)data[pos]) & 0xFF;
	}

}
