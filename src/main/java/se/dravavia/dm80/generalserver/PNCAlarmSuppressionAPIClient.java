/*
 * Polls the suppression API at the configured interval and replaces the stored PNC alarm
 * suppressions with the JSON array it returns. After each poll, doMaintenance asks the database to
 * clear expired ongoing suppressions. That step runs once per cycle even when no URL is set or the
 * call fails, because the base loop always calls it before sleeping.
 */
package se.dravavia.dm80.generalserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dravavia.dm80.callmanager.everything.CallManagerSettings;
import se.dravavia.dm80.common.database.MCUDBHelper;

public class PNCAlarmSuppressionAPIClient extends PNCAlarmTranslationAPIClient {

    public PNCAlarmSuppressionAPIClient(MCUDBHelper mcuDB) {
        super(mcuDB);
        sleepMinutesSettingId = CallManagerSettings.CallManagerInt.PNC_ALARM_SUPPRESSION_API_CALL_INTERVAL_MINUTES;
        urlSettingId = CallManagerSettings.CallManagerString.PNC_ALARM_SUPPRESSION_API_URL;
    }

    @Override
    protected void doMaintenance() {
        logger.debug("Clearing expired suppressions");
        mcuDb.clearExpiredPNCOngoingAlarmSuppressions();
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

        if (arr != null) {
            // Clearing happens only after a successful array parse: a malformed body keeps the
            // previous suppressions, and an empty array removes them all.
            mcuDb.clearPNCAlarmSuppressions();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = null;
                try {
                    obj = arr.getJSONObject(i);
                } catch (JSONException je) {
                    logger.error("Failed to parse JSON object at position " + i);
                }

                if (obj != null) {
                    try {
                        String alarmCode = obj.getString("AlarmCode");
                        String incomingAlarmType = obj.getString("IncomingCallCode");
                        String convertToAlarmType = obj.getString("ConvertToCallCode");
                        // MinutesToSuppress must convert to an int for getInt; otherwise
                        // JSONException skips just this element, and the remaining elements are
                        // still stored.
                        int minutesToSuppress = obj.getInt("MinutesToSuppress");

                        mcuDb.setPNCAlarmSuppression(alarmCode, incomingAlarmType, convertToAlarmType, minutesToSuppress);

                    } catch (JSONException je) {
                        logger.error("Failed to parse JSON object. Object string: " + obj.toString() + ", Error: " + je);
                    }
                }
            }
        }
    }
}
