/*
 * Sends one alarm poll to an SMP server over HTTP and applies its reply. sendAlarm opens a
 * connection and posts an AddUnitAlarm JSON built from the shared ServerConfig. It then hands over
 * to the response reader, which checks the HTTP status and the "ok" flag. The reader passes the
 * "data" object to the settings download handler, the blob handler and the directive writer, then
 * wraps the reply in an SmpAlarmAnswer. The connection sits in a field used by both steps, so the
 * reader closes it when done. Failures are logged and give a null answer.
 */
package se.dravavia.dm80.common.smp.alarm;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocol.Protocol;
import se.dravavia.dm80.common.settings.SmpSettings;
import se.dravavia.dm80.common.smp.JSONutils;
import se.dravavia.dm80.common.smp.ServerConfig;
import se.dravavia.dm80.common.smp.SmpCommonFunctions;
import se.dravavia.dm80.common.smp.SmpInternet;
import se.dravavia.dm80.common.smp.blobtypes.SmpBlobTypeHandler;
import se.dravavia.dm80.common.smp.settingtypes.SmpSettingsDownloadHandler;

public class SmpAlarm {
    
    private SttLogger logger;
    
    /**
     * Shared between sendAlarm and the response reader. It is set to null once closed, so the
     * finally block does not close it a second time.
     */
    private HttpURLConnection con;
    private OutputStreamWriter serverWriter;

    private ServerConfig serverConfig;

    /**
     * Both timeouts are held in milliseconds. resolveSettings fills them from second values in
     * SmpSettings.
     */
    private int intAlarm_ReadTimeout_ms; 
    private boolean sendClientIpInPoll;
    private String clientIpAddress;
    private int clientPort;
    private int intAlarm_ConnectTimeout_ms;
    
    /**
     * Passed on unchanged to the settings download and blob handlers.
     */
    private Protocol deviceObj;
    /**
     * Receives the directives parsed from the reply's data object.
     */
    private DbApi dbApi;

    public SmpAlarm(SttLogger logger, String username, String password,
    				ServerConfig serverConfig, boolean sendClientIpInPoll,
    				String clientIpAddress, int clientPort, Protocol deviceObj,
    				DbApi dbApi) {
        this.logger = logger;
        this.serverConfig = serverConfig;
        this.sendClientIpInPoll = sendClientIpInPoll; 
        this.clientIpAddress = clientIpAddress;
        this.clientPort = clientPort;   
        this.deviceObj = deviceObj;
        this.dbApi = dbApi;
        
        resolveSettings();
    }

    private void resolveSettings() {
        SmpSettings settings = SmpSettings.getInstance();
        
        // Settings hold seconds and the connection takes milliseconds, so the value is scaled by
        // 1000: 10 s becomes 10000 ms.
        intAlarm_ConnectTimeout_ms = 1000 * 
        							 settings.get(SmpSettings.SmpInt.AlarmConnectTimeoutSecs);
        intAlarm_ReadTimeout_ms = 1000 *
        						  settings.get(SmpSettings.SmpInt.AlarmReadTimeoutSecs);
        
        logger.info("Alarm_ConnectTimeout_secs: " + intAlarm_ConnectTimeout_ms);
       	logger.info("Alarm_ReadTimeout_secs: " + intAlarm_ReadTimeout_ms);
    }

    public SmpAlarmAnswer sendAlarm(String serverUrl) {
        
        SmpAlarmAnswer alarmAnswer = null;
        
        String url = serverUrl + "/API/Alarm.ashx";
        logger.info("Sending to: " + url);
        
        try {
            
            con = SmpInternet.makeConnectionFromUrl(url, logger, intAlarm_ConnectTimeout_ms, 
            							intAlarm_ReadTimeout_ms);
            
            // A null connection skips the request entirely and leaves the answer null.
            if (con != null) {

                JSONObject alarmJson = makeJsonAlarmSendObject();
                // Built before anything is written, so the log line and every error message in the
                // response reader show the request with the password masked.
                String loggableJson = toLoggableString(alarmJson);

                logger.info("Alarm-json-string = " + loggableJson);
                
                OutputStream outputStream = con.getOutputStream();
                if (outputStream != null) {
                    serverWriter = new OutputStreamWriter(outputStream);
                    // The full JSON, including the real password, goes to the server; only the
                    // masked copy is ever logged.
                    serverWriter.write(alarmJson.toString());
                    serverWriter.flush();

                    // A failure closing the stream is ignored so that the response is still read.
                    try {
                        outputStream.close();
                    }
                    catch (IOException e) {
                    }
                    // The masked string is passed along only to be included in error logs.
                    alarmAnswer = fetchAndParseAlarmResponseFromSMP(loggableJson);
                }
            }
            else {
                logger.info("Failed to makeConnectionFromUrl()");
            }
            
        }   catch (Exception e) {
            // Exceptions from connecting, building or writing end here with a null answer. The
            // connection is closed here because the response reader, which would otherwise close
            // it, did not run.
            logger.info("Error because: " + e.getMessage());
            if (con != null) {
                SmpInternet.closeConnection(con);
            }
        }

        return alarmAnswer;
    }

    // Copy of the alarm json with the password masked, for logging
    private String toLoggableString(JSONObject alarmJson) {
        // Re-parses the serialized JSON to get a deep copy, so masking the nested authentication
        // object leaves the request that is sent untouched. If parsing fails, an empty string is
        // logged instead.
        try {
            JSONObject loggable = new JSONObject(alarmJson.toString());
            JSONObject auth = loggable.optJSONObject("authentication");
            if (auth != null) {
                auth.put("password", "***");
            }
            return loggable.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Reads the server reply to the request already written. It returns null for a non-200 status,
     * a body that is not JSON, "ok" false, a missing "data" field or any exception. Otherwise it
     * runs the data handlers and wraps the JSON in an SmpAlarmAnswer.
     */
    private SmpAlarmAnswer fetchAndParseAlarmResponseFromSMP(String postedData) {
        
        try { 
        
            //check the result code
            int HttpResult = con.getResponseCode();
            // Any status other than 200 ends here with null, including other 2xx codes.
            if (HttpResult != HttpURLConnection.HTTP_OK) { 
                if (con != null) {
                    logger.error("HTTP-POST failed because (HttpResult) =  "+ 
                    			  con.getResponseMessage() + ". Posted data was: " + 
                    			  postedData);
                }
            
                boolean redirect = false;
            
                // normally, 3xx is redirect
                int status = con.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    // Only 302, 301 and 303 count as redirects. They are logged together with the
                    // Location header but not followed, so a redirect still returns null.
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER) 
                    	redirect = true;
                }
                logger.warn("Response Code ... " + status);
                
                if (redirect) {                
                    // get redirect url from "location" header field
                    String newUrl = con.getHeaderField("Location");               
                    logger.warn("Wrong url in smp.xml? (Redirect unsupported currently but got redirect"
                                + " to URL : " + newUrl + ")");
                } 
                
                return null;
            }
            
            String jsonString = SmpInternet.getResponseString(con, logger);
            logger.debug("Response = " + jsonString);
            
            // Closed as soon as the body is read; nulling con keeps the finally block from closing
            // it again.
            SmpInternet.closeConnection(con);
            con = null;
        
            JSONObject jsonObj = JSONutils.createJSONObjectFromString(jsonString, logger);
            if (jsonObj == null) {
                logger.error("Got no valid response from SMP. Posted data was: " + postedData);
                return null;
            }
            
            // Found valid result from JSON query
            boolean success = jsonObj.getBoolean("ok");
            if (!success) {
                logger.error("Got result=unsuccessful from smp. Posted data was: " + 
                			  postedData);
                return null;
            }

            // A successful reply without data returns null, the same result a failure gives.
            if (jsonObj.has("data") == false) {
            	return null; // No data for this handler
            }
            
            // Runs before the answer is built, so settings, blobs and directives are applied even
            // though SmpAlarmAnswer itself reads only the heartbeat interval.
            handleAlarmResponseDataField(jsonObj);

            return new SmpAlarmAnswer(logger, jsonObj);
            
        } catch (Exception e) {
        	logger.error("Failed because: " + e.getMessage() + 
        		          ". Posted data was: " + postedData);
            return null;
        }
        finally {
            if (con != null) {
            	SmpInternet.closeConnection(con);
            }
        }
    }

    /**
     * Builds the AddUnitAlarm request, with the credentials nested under "authentication" and the
     * device configuration from serverConfig as top-level fields. If a put throws, the error is
     * logged and the partly filled object is still returned and sent.
     */
    private JSONObject makeJsonAlarmSendObject() {
    	
        String receivedDateTime = SmpCommonFunctions.getReceivedDateTime();    
        logger.debug("receivedDateTime: " + receivedDateTime);
        
        JSONObject cred = new JSONObject();
        JSONObject parent = new JSONObject();
                
        try {

        	parent.put("command", "AddUnitAlarm");
            cred.put("username", serverConfig.username);
            cred.put("password", serverConfig.password);
            parent.put("authentication", cred);
    
            parent.put("serialNumber", serverConfig.alarmSerialNumber);
            parent.put("alarmTypeId", serverConfig.ipacsHexAlarmType);
            parent.put("alarmCode", serverConfig.medicalAlarmCode);
           	parent.put("hardwareType", serverConfig.hwType);
            parent.put("softwareType", serverConfig.swType);
            parent.put("softwareVersion", serverConfig.softwareVersion);
            parent.put("receivedDateTime", receivedDateTime);
            parent.put("IPMedical", serverConfig.medicalReceiver);
            parent.put("IPTest", serverConfig.testAlarmReceiver);
            parent.put("alarmCodeTest", serverConfig.testAlarmCode);
            parent.put("protocolMedical", serverConfig.medicalAlarmProtocol);
            parent.put("protocolTest", serverConfig.testAlarmProtocol);
            parent.put("dialOutFlags", serverConfig.dialOutFlags);
            parent.put("callbackFlags", serverConfig.callbackFlags);
            parent.put("embeddedVoiceSessionFlags", serverConfig.embeddedVoiceSessionFlags);
            parent.put("callType", serverConfig.callType);
            parent.put("IMSI", serverConfig.deviceIMSI);
            parent.put("IMEI", serverConfig.deviceIMEI);
            parent.put("onlinePollInterval", serverConfig.onlinePollInterval);
            parent.put("testalarmInterval", serverConfig.testAlarmInterval);
            parent.put("apn", serverConfig.apn);

            // The client address and port are added only when the setting is on and the address is
            // non-empty; otherwise both keys are left out together.
            if (sendClientIpInPoll && !clientIpAddress.equals("")) {
                // Incoming IP and port of the client
                parent.put("clientIpAddress", clientIpAddress);
                parent.put("clientPort", clientPort);
            }
     
        } catch (Exception e) {
            logger.info("Error because: " + e.getMessage());
        }
        
        return parent;
    }

    /**
     * Applies the reply's data object in a fixed order: settings download, then blob handling,
     * then directives stored through dbApi. If data is not a JSON object, the stack trace is
     * printed and null is passed on to the handlers.
     */
    private void handleAlarmResponseDataField(JSONObject jsonObj) {

        JSONObject dataObj = null;
        
        try {
            dataObj = jsonObj.getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Server settings reach the device only when this per-device flag is set. Blobs and
        // directives below run either way.
        if (serverConfig.writeSettingsEnabledForDevice) {
        	logger.info("Settings write ENABLED for this device (" + serverConfig.alarmSerialNumber + 
        			     " in acl.txt)");
	        // TODO: Maybe we could re-use this object.
        	SmpSettingsDownloadHandler settingsDownloadHandler = null;
        	settingsDownloadHandler = new SmpSettingsDownloadHandler(logger, serverConfig, 
        														     deviceObj);
	        settingsDownloadHandler.handle(dataObj);
        }
        else {
        	logger.info("Settings write DISABLED for this device (" + serverConfig.alarmSerialNumber +
        			    " in acl.txt)");
        }
        
        SmpBlobTypeHandler blobTypeHandler = null;
    	blobTypeHandler = new SmpBlobTypeHandler(logger, serverConfig, deviceObj);
        blobTypeHandler.handleSendBlobs(dataObj);
 
        handleSMPDirectives(dataObj, serverConfig.alarmSerialNumber);
    }

    /**
     * Stores up to two optional directives in the database. Each one is parsed in its own try
     * block, so a bad runSuperCapTest value does not stop the firmware directive.
     */
    private void handleSMPDirectives(JSONObject dataObj, String serialNumber) {

        String parRunSuperCapTest = "runSuperCapTest";
        String parFirmwareUpgrade = "firmwareUpgrade";
        String parCustomerId = "customerId";
        String parCustomerName = "customerName";
        String parDistrictId = "districtId";
        String parDistrictName = "districtName";

        logger.debug("Reading SMP directives");

        if (dataObj.has(parRunSuperCapTest)) { 
            try {
                // getInt accepts a numeric or numeric-string value and throws JSONException for
                // anything else, which is logged without storing.
                int runSuperCapTest = dataObj.getInt(parRunSuperCapTest);
                logger.info("Got superCapTestMode SMPAudDirective: " + runSuperCapTest);
                dbApi.setSMPAudDirectiveSuperCapTestMode(serialNumber, runSuperCapTest);
            } catch (JSONException ex) {
                logger.error("Failed to parse SMP directive \"" + parRunSuperCapTest +
                		      "\": " + ex);
            }
        }
        // Once firmwareUpgrade is present, all four customer and district fields are required. If
        // any of them is missing or has the wrong type, the JSONException skips the whole redirect
        // directive and nothing is stored.
        if (dataObj.has(parFirmwareUpgrade)) {
            try {
                boolean firmwareUpgrade = dataObj.getBoolean(parFirmwareUpgrade);
                int customerId = dataObj.getInt(parCustomerId);
                String customerName = dataObj.getString(parCustomerName);
                int districtId = dataObj.getInt(parDistrictId);
                String districtName = dataObj.getString(parDistrictName);
                logger.info("Got SMPDirective firmware-upgrade (via redirection) : " +
                		     firmwareUpgrade + "," +
                		     customerId + "," +
                		     customerName + "," +
                		     districtId + "," +
                		     districtName);
                dbApi.setSMPAudDirectiveRedirect(serverConfig.alarmSerialNumber, 
                		                         firmwareUpgrade, 
                		                         customerId, 
                		                         customerName, 
                		                         districtId, 
                		                         districtName);
            } catch (JSONException ex) {
                logger.error("Failed to parse SMP directives: " + ex);
            }
        }
    }
}
