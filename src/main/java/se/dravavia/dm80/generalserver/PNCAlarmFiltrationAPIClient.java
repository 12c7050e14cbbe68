/*
 * Polls the filtration API at the configured interval and replaces the stored PNC alarm
 * filtrations with the JSON array it returns. The constructor points the inherited polling loop at
 * the filtration interval and URL settings. handleResponse clears the table and stores each valid
 * element. Nothing is done between polls.
 */
package se.dravavia.dm80.generalserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dravavia.dm80.callmanager.everything.CallManagerSettings;
import se.dravavia.dm80.common.database.MCUDBHelper;

public class PNCAlarmFiltrationAPIClient extends PNCAlarmTranslationAPIClient {

    public PNCAlarmFiltrationAPIClient(MCUDBHelper mcuDB) {
        super(mcuDB);
        sleepMinutesSettingId = CallManagerSettings.CallManagerInt.PNC_ALARM_FILTRATION_API_CALL_INTERVAL_MINUTES;
        urlSettingId = CallManagerSettings.CallManagerString.PNC_ALARM_FILTRATION_API_URL;
    }

    @Override
    protected void doMaintenance() {
    }

    @Override
    protected void handleResponse(String response) {
        logger.debug("Got response: " + response);

        JSONArray arr = null;
        try {
            arr = new JSONArray(response);
        } catch (JSONException je) {
            logger.error("Failed to parse response: " + je);
        }

        // Filtrations are cleared only after the body parses as an array, so an unparseable
        // response keeps the previous set, while an empty array [] leaves none stored.
        if (arr != null) {
            mcuDb.clearPNCAlarmFiltrations();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = null;
                try {
                    // A non-object element, such as a bare number, is logged and skipped.
                    obj = arr.getJSONObject(i);
                } catch (JSONException je) {
                    logger.error("Failed to parse JSON object at position " + i);
                }

                if (obj != null) {
                    try {
                        // All five keys must be present; a missing one throws JSONException, which
                        // skips only this element while the others are still stored.
                        String alarmCode = obj.getString("AlarmCode");
                        String incomingAlarmType = obj.getString("IncomingCallCode");
                        String outgoingAlarmType = obj.getString("ConvertToCallCode");
                        String startTime = obj.getString("StartTime");
                        String endTime = obj.getString("EndTime");

                        mcuDb.setPNCAlarmFiltration(alarmCode, incomingAlarmType, outgoingAlarmType, startTime, endTime);
                    } catch (JSONException je) {
                        logger.error("Failed to parse JSON object. Object string: " + obj.toString() + ", Error: " + je);
                    }
                }
            }
        }
    }
}
