/*
 * Base class for posting device diagnostics to the server's AddDiagnostics endpoint. A subclass
 * builds a diagnostics JSON object in sendDiagnostics, passes it to sendToSMP, then passes the
 * returned connection to parseSendDiagnosticsResponseFromSMP. The endpoint, credentials and
 * timeouts are shared through package-visible fields, and the timeouts are kept in seconds.
 */
package se.dravavia.dm80.common.smp.diagnostics;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.smp.JSONutils;
import se.dravavia.dm80.common.smp.SmpCommonFunctions;
import se.dravavia.dm80.common.smp.SmpInternet;

public abstract class SmpDiagnostics {

	SttLogger logger;
	String username = "";
	String password = "";
	String serverUrl = "";

	int alarmConnectTimeoutSecs;
	int alarmReadTimeoutSecs;

	public SmpDiagnostics(SttLogger logger, String serverUrl, String username, String password, int alarmConnectTimeoutSecs, int alarmReadTimeoutSecs) {

		this.logger = logger;
		this.serverUrl = serverUrl;
		this.username = username;
		this.password = password;

		this.alarmConnectTimeoutSecs = alarmConnectTimeoutSecs;
		this.alarmReadTimeoutSecs = alarmReadTimeoutSecs;
	}

	abstract public void sendDiagnostics();

	/**
	 * SmpCommonFunctions wraps the payload with the serial number and credentials. The method
	 * returns null when the send fails, and the caller passes that null on to the parser.
	 */
	HttpURLConnection sendToSMP(String serialNumber, JSONObject diagnostics) {
		HttpURLConnection con = null;
		// Send diagnostics as json

		JSONObject jsonSuperCap = SmpCommonFunctions.makeJsonForDiagnostics(serialNumber, username, password, logger, diagnostics);

		logger.info("Sending to url = " + serverUrl + "/API/Alarm.ashx?command=AddDiagnostics");
		// The timeouts are converted from seconds to milliseconds at send time, so 30 becomes
		// 30000.
		con = SmpCommonFunctions.send_StringToSMP("/API/Alarm.ashx?command=AddDiagnostics", serverUrl, alarmConnectTimeoutSecs * 1000, alarmReadTimeoutSecs * 1000, logger, jsonSuperCap.toString());
		if (con == null) {
			logger.error("Failed to send super cap diagnostics to SMP");
		}
		return con;
	}

	/**
	 * Returns true only for an HTTP 200 whose JSON body has "ok" set to true. A null connection
	 * throws a NullPointerException at getResponseCode, and a body without "ok" throws a
	 * JSONException. Both are caught and logged and give false. The finally block closes any
	 * non-null connection, including one already closed after its body was read.
	 */
	boolean parseSendDiagnosticsResponseFromSMP(HttpURLConnection con) {

		boolean success = false;
		try {

			int HttpResult = con.getResponseCode();
			if (HttpResult == HttpURLConnection.HTTP_OK) {
				// Get response from server
				String jsonString = SmpInternet.getResponseString(con, logger);

				SmpInternet.closeConnection(con);

				logger.debug("JSONString = " + jsonString);
				JSONObject jsonObj = JSONutils.createJSONObjectFromString(jsonString, logger);
				success = jsonObj.getBoolean("ok");	
				if (success == false) {
					logger.error("HashStatusResponse: ok = false. .");
				}
			}		
			else {
				if (con != null) {
					logger.error("HTTP-POST failed because (HttpResult) = " + con.getResponseMessage());
				}  
			}


		}
		catch (Exception e) {
			logger.error("Error when parsing diagnostics response: " + e.getMessage());		
		} finally {
			if (con != null) {
				SmpInternet.closeConnection(con);
			}
		}

		return success;

	}
}
