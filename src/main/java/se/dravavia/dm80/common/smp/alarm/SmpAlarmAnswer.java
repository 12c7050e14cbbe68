/*
 * Holds the heartbeat interval from an SMP alarm reply; the constructor reads
 * data.heartbeatInterval. heartBeatIntervalExists tells whether the value came from the server,
 * since getHeartBeatIntervalInMinutes otherwise returns the default of 1.
 */
package se.dravavia.dm80.common.smp.alarm;

import org.json.JSONException;
import org.json.JSONObject;

import se.dravavia.dm80.common.logger.SttLogger;

public class SmpAlarmAnswer {
	
	static int HEARTBEAT_INTERVAL_DEFAULT = 1;
    
    private int heartBeatIntervalInMinutes = HEARTBEAT_INTERVAL_DEFAULT;
    private boolean heartBeatIntervalExists = false;
    private SttLogger logger;
    
	public SmpAlarmAnswer(SttLogger logger, JSONObject response){
		this.logger = logger;
		parseAlarmResponse(response);
	}
	
	public boolean heartBeatIntervalExists() {
		return heartBeatIntervalExists;
	}
	
	public int getHeartBeatIntervalInMinutes() {
		return heartBeatIntervalInMinutes;
	}
	
    private void parseAlarmResponse(JSONObject jsonObj) {
        
        if (jsonObj.has("data")) {
        
            JSONObject dataObj = null;
            try {
                dataObj = jsonObj.getJSONObject("data");
                handleHeartBeatInterval(dataObj);
            } catch (JSONException e) {
                
                // A data field that is not a JSON object only logs the reply and leaves the
                // defaults in place.
                logger.error("Error parsing json-data from server = " + jsonObj.toString());
            }
        }
    }

    private void handleHeartBeatInterval(JSONObject dataObj) {
        try {
            // A missing or non-integer interval keeps the default and leaves the flag false; it
            // only logs the error.
            int intInterval = dataObj.getInt("heartbeatInterval");
            heartBeatIntervalInMinutes = intInterval;
            heartBeatIntervalExists = true;
        } catch (Exception e) {
            logger.error("Error = " + e.getMessage() + ": parsing heartbeat interval. Got this from "
                        + "server = " + dataObj.toString()); 
        }
    }

}
