/*
 * Static helpers for SMP server calls: building JSON command bodies, posting a string to a server
 * page, truncating strings and producing a UTC timestamp. Each JSON builder uses the same layout:
 * a command name, credentials nested under "authentication", and command-specific fields.
 * send_StringToSMP writes the request body and hands the open connection back to the caller, who
 * reads the response. Failures are logged and turned into null or partly filled results rather
 * than thrown, except in makeJsonForDiagnostics.
 */
package se.dravavia.dm80.common.smp;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

import se.dravavia.dm80.common.logger.SttLogger;

public class SmpCommonFunctions {
    private final static SttLogger logger = SttLogger.getLogger(SmpCommonFunctions.class);

    public static String limitString(String input, int maxLength) {
        // Null becomes an empty string, so callers never get null back.
        if(input == null) {
            return "";
        }

        int returnedLength;

        int inputLength = input.length();

        returnedLength = inputLength;
        // Cuts to at most maxLength characters: "abcdef" with 4 gives "abcd", and "abc" with 4
        // stays "abc". A negative maxLength makes substring throw.
        if (returnedLength > maxLength) {
            returnedLength = maxLength;
        }

        return input.substring(0, returnedLength);
    }

    public static HttpURLConnection send_StringToSMP(String pageUrl, String serverUrl, int connectTimeoutMilliSecs, int readTimeoutMilliSecs, SttLogger logger, String string) {
        HttpURLConnection con = null;
        OutputStreamWriter serverWriter = null;
        try {
            // The URL is plain concatenation with no separator added, for example serverUrl +
            // "/API/Blob.ashx", so a trailing slash on serverUrl gives a double slash.
            con = SmpInternet.makeConnectionFromUrl(serverUrl + pageUrl, logger, connectTimeoutMilliSecs, readTimeoutMilliSecs);

            serverWriter = new OutputStreamWriter(con.getOutputStream());

            logger.debug("Posting: " + string);
            serverWriter.write(string);
            serverWriter.flush();
            // Closing the writer finishes the request body; the connection stays open so the
            // caller can read the response and must disconnect it.
            serverWriter.close();
            return con;
        } catch (Exception e) {
            logger.info("send_StringToSMP failed because: " + e.getMessage());
            // On any failure the writer and connection are released here, and null is returned, so
            // callers must check for null.
            if (serverWriter != null) {
                try {
                    serverWriter.close();
                } catch (Exception ignored) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
            return null;
        }
    }

    /**
     * Creates the JSON object for the HashStatus command, used directly by SMP
     * API calls
     *
     * @param blobTypeId  - blobTypeId to check with the ServerSettingsHash
     * @param logHash     - Hash on the ServerSettingsHash
     * @param logger      - The Logger thats used for debug output
     *
     * @return The JSON object thats later used directly with SMP API
     */
    public static JSONObject makeJsonForCommandHashStatus(int blobTypeId, String serialNumber, String logHash, String username, String password, SttLogger logger) {
        // As with the other builders, a failed put is logged and the partly built object is
        // returned.
        logger.debug("makeJsonHashStatusObject");

        JSONObject cred = new JSONObject();
        JSONObject parent = new JSONObject();

        String commandString = "HashStatus";
        try {
            parent.put("command", commandString);
            cred.put("username", username);
            cred.put("password", password);
            parent.put("authentication", cred);
            parent.put("blobTypeId", blobTypeId);
            parent.put("blobHash", logHash);
            parent.put("serialNumber", serialNumber);

        } catch (Exception e) {
            logger.info("Error because: " + e.getMessage());
        }
        return parent;
    }

    public static JSONObject makeJsonForDiagnostics(String serialNumber, String username, String password, SttLogger logger, JSONObject diagnostics) {
        JSONObject cred = new JSONObject();
        JSONObject parent = new JSONObject();

        String commandString = "AddDiagnostics";
        // No try/catch here, unlike the other builders, so a JSONException from put reaches the
        // caller.
        parent.put("command", commandString);
        cred.put("username", username);
        cred.put("password", password);
        parent.put("authentication", cred);
        parent.put("serialNumber", serialNumber);
        parent.put("diagnostics", diagnostics);

        return parent;
    }

    public static JSONObject makeJsonBlob(int blobTypeId, String blobName, String logHash, String logBlobData, String serialNumber, String username, String password, SttLogger logger) {
        JSONObject cred = new JSONObject();
        JSONObject parent = new JSONObject();

        String commandString = "AddBlob";
        try {
            parent.put("command", commandString);
            cred.put("username", username);
            cred.put("password", password);
            parent.put("authentication", cred);
            parent.put("blobTypeId", blobTypeId);
            parent.put("blobName", blobName);
            parent.put("blobHash", logHash);
            // logBlobData is sent exactly as given; no encoding is applied here.
            parent.put("blobData", logBlobData);
            parent.put("serialNumber", serialNumber);

        } catch (Exception e) {
            logger.info("Error because: " + e.getMessage());
        }
        return parent;
    }

    public static String getReceivedDateTime() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The clock reading does not depend on the Calendar's zone, so the output is always UTC in
        // 24-hour form. A new formatter is made on each call because SimpleDateFormat keeps
        // mutable state.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        String receivedDateTime = sdf.format(cal.getTime());
        return receivedDateTime;
    }
}
