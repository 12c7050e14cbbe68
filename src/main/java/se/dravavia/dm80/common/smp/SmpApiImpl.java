/*
 * Builds the JSON body for the GetBlobContent command, with credentials nested under
 * "authentication" and the settings hash identifying the blob. The request asks for the content
 * base64-encoded, and inline rather than as a file.
 */
package se.dravavia.dm80.common.smp;

import org.json.JSONObject;

import se.dravavia.dm80.common.logger.SttLogger;

public class SmpApiImpl implements SmpApiInterface {

    /**
     * Of these three codes, only the base64 one is sent by this class.
     */
    private static final int ENCODING_TYPE_HEX = 1;
    private static final int ENCODING_TYPE_BASE64 = 2;
    private static final int ENCODING_TYPE_RAW = 3;

    @Override
    public JSONObject makeJsonForCommandFetchSettingsBlob(SttLogger logger, String username, String password, String serverSettingsHash) {

        JSONObject cred = new JSONObject();
        JSONObject parent = new JSONObject();

        String commandString = "GetBlobContent";

        try {
            parent.put("command", commandString);
            cred.put("username", username);
            cred.put("password", password);
            parent.put("authentication", cred);
            parent.put("hash", serverSettingsHash);
            parent.put("encodingType", ENCODING_TYPE_BASE64);
            parent.put("outputAsFile", false);

        } catch (Exception e) {
            // A failed put is logged, and the partly filled object is still returned.
            logger.info("Error because: " + e.getMessage());
        }

        return parent;
    }
}
