/*
 * Reads the server's "sendBlobs" list of blob type ids and uploads each requested blob in list
 * order: 0 is the log, 1 is firmware and 2 is settings. handleSendBlobs is the entry point; it
 * hands the reply to handleBlobTypes, which turns the array into ints and passes them to sendBlobs
 * for dispatch. Each upload builds a fresh uploader from the shared logger, server config and
 * device protocol. A settings upload also sets a flag that callers read through
 * settingsBlobWasUploaded().
 */
package se.dravavia.dm80.common.smp.blobtypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocol.Protocol;
import se.dravavia.dm80.common.smp.ServerConfig;

public class SmpBlobTypeHandler extends Object {
	
	private SttLogger logger = null;
	/**
	 * Starts false in the constructor and is set to true only in sendBlobs, with no reset
	 * afterwards, so it stays true for the rest of this handler's life.
	 */
	private boolean settingsBlobWasUploaded;

	public String unitHash;

	private ServerConfig serverConfig;

	private Protocol deviceProtocol;

	public SmpBlobTypeHandler(SttLogger logger, ServerConfig serverConfig, Protocol deviceProtocol) {
		this.logger = logger;
		settingsBlobWasUploaded = false;
		unitHash = "";
		this.serverConfig = serverConfig;
		this.deviceProtocol = deviceProtocol;
	}
	
	/**
	 * Returns null when "sendBlobs" is missing or is not an array, because the JSON exception is
	 * caught and logged, so callers must check for null. optInt turns a non-numeric entry into 0,
	 * so [2,"x"] becomes {2,0}, and sendBlobs then treats the 0 as a log request.
	 */
	private int[] getNumbersArrayFromJsonArray(JSONObject jsonObj) {
		int[] numbers = null;
		try {
			// The jsonArray is for example [5,2,9]
			JSONArray sendBlobsArray = jsonObj.getJSONArray("sendBlobs");
			logger.debug("sendBLobsArray = " + sendBlobsArray);
			numbers = new int[sendBlobsArray.length()];
			for(int i = 0; i < sendBlobsArray.length(); i++) {
				numbers[i] = sendBlobsArray.optInt(i);
			}
		} catch (Exception e) {
			logger.error("handleAlarmResponseDataField error because: " + e.getMessage());
		}

		return numbers;
	}

	/**
	 * Ids other than 0, 1 and 2 match no case and are skipped without a log line. Duplicates are
	 * sent again, so [2,0,2] uploads settings, then the log, then settings.
	 */
	private void sendBlobs(int[] numbers) {

		for (int i = 0; i < numbers.length; i++) {
			int blobTypeId = numbers[i];

			switch (blobTypeId){

			case 0 : {
				logger.debug("BLOB_TYPE_LOG");
				SmpBlobLog blobLog = new SmpBlobLog(logger, serverConfig);
				blobLog.send_Blob_type_log();
				break;
			}

			case 1 : {

				logger.debug("BLOB_TYPE_FIRMWARE");
				SmpBlobFireware firmware  = new SmpBlobFireware(logger, serverConfig);
				firmware.send_Blob_Type_Firmware();
				break;
			}	

			case 2 : {
				logger.debug("BLOB_TYPE_SETTINGS");
				SmpBlobSettings blobSettings = new SmpBlobSettings(logger, serverConfig, deviceProtocol);
				blobSettings.send_Blob_Type_Settings(); 
				// The send method returns nothing, so the flag is set once the call returns,
				// whether or not the upload worked.
				settingsBlobWasUploaded = true;
				break;
			}
			}
		}
	}

	/**
	 * Does nothing when the reply has no "sendBlobs" key.
	 */
	public void handleSendBlobs(JSONObject jsonObj) {
		if (jsonObj.has("sendBlobs")) {
			handleBlobTypes(serverConfig, jsonObj);
		}
	}

	@SuppressWarnings("unused")
	private void checkSettingsblobUpdateNecessaryUNUSED(JSONObject jsonObj) {
		
		logger.info("checkSettingsblobUpdateNecessary");
		
		String serverSettingsHash = "";
		try {
			if (jsonObj.has("settingsHash")) {
				serverSettingsHash = jsonObj.getString("settingsHash");
			}
		} catch (JSONException e) {
			logger.warn("Missing field SettingsHash in json from SMP server");
		}
		
		// Get unitHash from clip
		SmpBlobSettings blobSettings = new SmpBlobSettings(logger, serverConfig, deviceProtocol);
		unitHash = blobSettings.getUnitHash();

		logger.info("SettingsHash från smp = " + serverSettingsHash);
		logger.info("UnitHash från clip = " + unitHash);
		
		if (! serverSettingsHash.equals(unitHash)) {
			logger.info("hämta settingsblob från smp..."); 
			SmpBlobSettings settingsBlob = new SmpBlobSettings(logger, serverConfig, deviceProtocol); 
			settingsBlob.fetchSettingsBlob(serverSettingsHash);
		}
		else {
			// Nothing to do
			logger.info("Båda hashar var lika, vi har rätt settings i clip");
		}

	}

	public void handleBlobTypes(ServerConfig serverConfig, JSONObject jsonObj) {

		// A null array means parsing failed, so nothing is sent.
		int[] numbers = getNumbersArrayFromJsonArray(jsonObj);
		if (numbers != null) {
			sendBlobs(numbers);
		}

	}

	public boolean settingsBlobWasUploaded() {
		return settingsBlobWasUploaded;
	}

}
