/*
 * Downloads a settings data blob and a write-mask blob from the SMP server and hands both to the
 * protocol layer. handle reads two hashes from the server's JSON, fetches one blob per hash
 * through getBlob, and Base64-decodes each blob. It calls Protocol.writeSettings only when both
 * blobs decode. getBlob posts a fetch request and passes the connection to
 * getSettingsBlobFromResponse, which extracts data.blobContent. The serial number and credentials
 * are copied from ServerConfig at construction, so later changes to that object are not seen here.
 */
package se.dravavia.dm80.common.smp.settingtypes;

import java.net.HttpURLConnection;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocol.Protocol;
import se.dravavia.dm80.common.smp.JSONutils;
import se.dravavia.dm80.common.smp.ServerConfig;
import se.dravavia.dm80.common.smp.SmpApiImpl;
import se.dravavia.dm80.common.smp.SmpApiInterface;
import se.dravavia.dm80.common.smp.SmpCommonFunctions;
import se.dravavia.dm80.common.smp.SmpInternet;

public class SmpSettingsDownloadHandler {
	private SttLogger logger;
	private ServerConfig serverConfig;
	private String serialNumber;
	private String username;
	private String password;

	private Protocol protocolObj;

		
	public SmpSettingsDownloadHandler(SttLogger logger, ServerConfig serverConfig, Protocol protocolObj){
		 this.logger = logger;
		 this.serverConfig = serverConfig;
		 this.serialNumber = serverConfig.alarmSerialNumber;
		 this.username = serverConfig.username;
		 this.password = serverConfig.password;
		 this.protocolObj = protocolObj;
	}
	
	
	public void handle(JSONObject jsonObj){
		checkSettingsblobUpdateNecessary(jsonObj);
	}	
	
	/**
	 * Both hashes start as empty strings, so a missing field and an unreadable field are handled
	 * the same way: no download is attempted.
	 */
	private void checkSettingsblobUpdateNecessary(JSONObject jsonObj){
		
		String	serverSettingsHash="";
		String	serverWriteMaskHash="";

		try {
			if (jsonObj.has("settingsHash"))
				serverSettingsHash = jsonObj.getString("settingsHash");
		}
		catch (JSONException e) {
			logger.warn("Missing field SettingsHash in json from SMP server");
		}
		try {
			if (jsonObj.has("writeMaskHash"))
				serverWriteMaskHash = jsonObj.getString("writeMaskHash");
		}
		catch (JSONException e) {
			logger.warn("Missing field writeMaskHash in json from SMP server");
		}
		
		logger.info("SettingsDataHash från smp = " + serverSettingsHash);
		logger.info("SettingsMaskHash från smp = " + serverWriteMaskHash);
		
		
		
		// Both hashes must be present. If only one is present, neither blob is fetched.
		if (serverSettingsHash.equals("")==false && serverWriteMaskHash.equals("")==false){
			logger.info("Hämtar settings-Datablob");
	    	byte[] settingsData = getBlob(serverSettingsHash);
	    	logger.info("Hämtar settings-Maskblob");
	    	byte[] settingsWriteMask = getBlob(serverWriteMaskHash);
	    	logger.info("Settings data och mask hämtade.");
	    	
    		// getBlob returns null on an empty response or invalid Base64. If either blob fails,
    		// the pair is not written at all rather than partly written.
    		if (settingsData != null && settingsWriteMask != null){
    			protocolObj.writeSettings(serialNumber, settingsData, settingsWriteMask);
    		}			
		}else{
			logger.info("No settings update available, or one or more files missing");
		}
	}
	
	
    /**
     * Masking with 0xff gives a value from 0 to 255, so every byte prints as exactly two lowercase
     * digits; for example, 0x0A gives "0a" and -1 gives "ff". Throws on a null array.
     */
    public String byteArrayToHex(byte[] a) {
    	   StringBuilder sb = new StringBuilder(a.length * 2);
    	   for(byte b: a)
    	      sb.append(String.format("%02x", b & 0xff));
    	   return sb.toString();
    }

	
	private byte[] getBlob(String blobHash){
		byte[] blobData =  null;
		// A new API object is created on each fetch, so each blob uses its own request and
		// connection.
		SmpApiInterface smpApi = new SmpApiImpl();
		JSONObject jsonFetchSettingsBlob = smpApi.makeJsonForCommandFetchSettingsBlob(logger, username, password, blobHash);
	    HttpURLConnection con = SmpCommonFunctions.send_StringToSMP("/API/Blob.ashx", serverConfig.serverUrl, serverConfig.alarmConnectTimeoutMilliSecs, serverConfig.alarmReadtimeoutMilliSecs, logger, jsonFetchSettingsBlob.toString());
		String settingsBlobInBase64String = getSettingsBlobFromResponse( con );
		SmpInternet.closeConnection(con);
		// An empty string means the HTTP call, the JSON "ok" flag or the blobContent lookup
		// failed, so null is returned without decoding.
		if (settingsBlobInBase64String.equals("") == false ){
			Base64.Decoder base64Decoder = Base64.getDecoder();
			
			byte[] decodedData = null;
			try{
				decodedData = base64Decoder.decode(settingsBlobInBase64String);
				logger.info("Length of decoded byte array = " + decodedData.length);
			    String hexString = byteArrayToHex(decodedData);
			    logger.info("hex string of received data = " + hexString);
			}catch (Exception e){
				logger.error("getBlobContent: illegal base64 data - " + e.getMessage());
			}
			// If decode threw, decodedData is still null here, so the caller receives null for
			// invalid Base64.
			blobData = decodedData;			
		}
		
		return blobData;
	}
	
	
    /**
     * Returns data.blobContent from a 200 response whose "ok" is true, and otherwise returns "". A
     * missing "ok" field makes getBoolean throw, and the outer catch logs it. A missing "data" or
     * a non-string blobContent is caught by the inner catch. The connection is closed again in
     * finally whatever the outcome.
     */
    private String getSettingsBlobFromResponse(HttpURLConnection con){ 
    	String settingsBlob = "";
    	logger.debug("getSettingsBlobFromResponse");
            try {
                      int HttpResult = con.getResponseCode();
                      logger.debug("After getResponseCode " + HttpResult);
                      if (HttpResult == HttpURLConnection.HTTP_OK ) {
                    	  logger.debug("HTTP_OK");
                        String jsonString = SmpInternet.getResponseString(con, logger);
                        SmpInternet.closeConnection(con);

                		logger.debug("JSONsvar = " + jsonString);
                		JSONObject jsonObj = JSONutils.createJSONObjectFromString(jsonString, logger);
                		

                		boolean success = jsonObj.getBoolean("ok");
                		
                		if (success){
                			logger.debug("ok = true");
                			try{
                				JSONObject dataObj = jsonObj.getJSONObject("data");
                				if (dataObj.has("blobContent")){
                					logger.debug("getSettingsBlobFromResponse found blobContent");
                					settingsBlob = dataObj.getString("blobContent");									
                				}
                			} catch (JSONException e) {
                				logger.debug("Error pga: " + e.getMessage());
                			}
                		}else{
                			logger.error("ok = false. Avbryter kontakt med servern.");
                		}
                      } else {
              			if (con!= null) logger.error("HTTP-POST failed because (HttpResult) =  " + con.getResponseMessage());                    }
            }catch (Exception e) {
            	logger.error("Error because: " + e.getMessage());
            } finally {
            	  if (con!= null)SmpInternet.closeConnection(con);
            }
        
            return settingsBlob;
    }	
	
}
