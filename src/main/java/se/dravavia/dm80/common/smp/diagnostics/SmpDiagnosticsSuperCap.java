/*
 * Puts one device's super capacitor test values into a single "superCapTest" object and posts it
 * under that device's serial number through the base class.
 */
package se.dravavia.dm80.common.smp.diagnostics;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import se.dravavia.dm80.common.logger.SttLogger;

public class SmpDiagnosticsSuperCap extends SmpDiagnostics {
	
	private SuperCapData superCapData;

	public SmpDiagnosticsSuperCap(SttLogger logger, String serverUrl, String username, String password, int alarmConnectTimeoutSecs, int alarmReadTimeoutSecs, SuperCapData superCapData) {
		super(logger, serverUrl, username, password, alarmConnectTimeoutSecs, alarmReadTimeoutSecs);
		this.superCapData = superCapData;
	}

	@Override
	public void sendDiagnostics() {

		JSONObject diagnostics = new JSONObject();		
		JSONObject superCapTest = new JSONObject();

		// Some JSON keys differ from the field names: attemptCtr becomes attemptCounter, and
		// testState, testResult and testMethod become state, result and method.
		superCapTest.put("hwType", superCapData.hwType);
		superCapTest.put("attemptCounter", superCapData.attemptCtr);
		superCapTest.put("state", superCapData.testState);
		superCapTest.put("result", superCapData.testResult);
		superCapTest.put("method", superCapData.testMethod);

		diagnostics.put("superCapTest", superCapTest);

		HttpURLConnection con = sendToSMP(superCapData.serialNumber, diagnostics);
		// The returned success value is discarded, so a failure only shows up in the logs.
		parseSendDiagnosticsResponseFromSMP(con);

	}
}
