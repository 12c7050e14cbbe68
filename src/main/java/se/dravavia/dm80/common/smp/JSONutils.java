/*
 * Parses a string into a JSONObject. On a parse error it logs at debug level and returns null
 * instead of throwing, so callers must check for null.
 */
package se.dravavia.dm80.common.smp;

import org.json.JSONException;
import org.json.JSONObject;

import se.dravavia.dm80.common.logger.SttLogger;

public class JSONutils {

    public static JSONObject createJSONObjectFromString(String string, SttLogger logger) {
        JSONObject job = null;
        try {
            job = new JSONObject(string);
        } catch (JSONException e) {
            logger.debug("JSONException" + e.getMessage());
        }
        return job;
    }
}
