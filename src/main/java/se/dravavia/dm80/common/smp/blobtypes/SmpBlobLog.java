/*
 * Uploads the device log file /var/lib/dm80/audfiles/log-transfers/log-<serial>.bin to the
 * server's /API/Blob.ashx endpoint as a single request holding both its SHA-256 hash and its
 * hex-encoded content. send_Blob_type_log reads and encodes the file, posts it, and passes the
 * open connection to send_Blob_type_log_parseSendBlobResponseFromSMP, which reads the reply and
 * closes the connection. Deleting the file is a separate step: the static cleanup builds the same
 * path and can be called without an instance. Errors are caught and logged, never thrown to the
 * caller.
 */
package se.dravavia.dm80.common.smp.blobtypes;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.smp.JSONutils;
import se.dravavia.dm80.common.smp.ServerConfig;
import se.dravavia.dm80.common.smp.SmpCommonFunctions;
import se.dravavia.dm80.common.smp.SmpEncoding;
import se.dravavia.dm80.common.smp.SmpFileHandling;
import se.dravavia.dm80.common.smp.SmpInternet;

public class SmpBlobLog
{

    private SttLogger    logger;
    private String       username;
    private String       password;
    private String       serialNumber;
    private ServerConfig serverConfig;

    /**
     * Copies the credentials and serial number once at construction. The ServerConfig object is
     * kept for the URL and timeouts, which are read on each send.
     */
    public SmpBlobLog(SttLogger logger, ServerConfig serverConfig)
    {
        this.logger = logger;
        this.username = serverConfig.username;
        this.password = serverConfig.password;
        this.serialNumber = serverConfig.alarmSerialNumber;
        this.serverConfig = serverConfig;
    }

    /**
     * Shared by the upload and by cleanup, so both address the same file; serial 12345 gives
     * /var/lib/dm80/audfiles/log-transfers/log-12345.bin. The directory is absolute, unlike the
     * relative ./firmware/ folder in SmpBlobFireware.
     */
    private static String makeCompleteBlobPath(String serialNumber)
    {
        String filename = "log-" + serialNumber + ".bin";
        String completeFilePath = "/var/lib/dm80/audfiles/log-transfers/" + filename;
        return completeFilePath;
    }

    /**
     * Sends hash and content together in one makeJsonBlob request with leading argument 0, without
     * first asking whether the server already has the hash.
     */
    public void send_Blob_type_log()
    {

        try
        {
            byte[] logBlobfileContent = SmpFileHandling.readBinaryFile(makeCompleteBlobPath(serialNumber), logger);
            // A null result from readBinaryFile means there is no log for this unit: nothing is
            // sent, and only an info line is written.
            if (logBlobfileContent != null)
            {
                String hash = SmpEncoding.encodeSHA256(logBlobfileContent, logger); // Lägger data i en byte array som blir indatat som organisera till en sha256-hash
                String logBlobData = SmpEncoding.byteArrayToHexString(logBlobfileContent, logger, true);

                JSONObject jsonLogBlob = SmpCommonFunctions.makeJsonBlob(0, serialNumber, hash, logBlobData, serialNumber, username, password, logger);
                logger.info("json-string=" + jsonLogBlob.toString());

                logger.info("Sending to url = " + serverConfig.serverUrl + "/API/Blob.ashx");

                HttpURLConnection con = SmpCommonFunctions.send_StringToSMP("/API/Blob.ashx", serverConfig.serverUrl, serverConfig.alarmConnectTimeoutMilliSecs, serverConfig.alarmReadtimeoutMilliSecs, logger, jsonLogBlob.toString());
                // From here the response parser owns the connection and closes it.
                send_Blob_type_log_parseSendBlobResponseFromSMP(con);

            }
            else
            {
                logger.info("Ingen logg finns f\u00F6r enheten(" + serialNumber + "). Skickar inget till SMP");
            }

        }
        catch (Exception e)
        {
            logger.info("send_Blob_type_log error because: " + e.getMessage());
        }
    }

    private void handleResponseDataFieldUNUSED(HttpURLConnection con, String logHash, String logBlobData, String serialNumber)
    {

        logger.debug("parseSendHashStatusResponseFromSMP");

        try
        {
            int HttpResult = con.getResponseCode();
            logger.debug("After getResponseCode " + HttpResult);
            if (HttpResult == HttpURLConnection.HTTP_OK)
            {
                logger.debug("HTTP_OK");

                String jsonString = SmpInternet.getResponseString(con, logger);
                SmpInternet.closeConnection(con);

                logger.debug("JSONsvar = " + jsonString);

                JSONObject jsonObj = JSONutils.createJSONObjectFromString(jsonString, logger);

                jsonObj.getBoolean("ok");

                logger.debug("parseAlarmResponseFromSMP ok = true");
                if (jsonObj.has("data"))
                {
                    JSONObject dataObj = jsonObj.getJSONObject("data");
                    send_Blob_type_log_handleSendHashResponseDataField(dataObj, logHash, logBlobData, serialNumber);
                }
                else
                {
                    logger.error("HashStatusResponse: missing data field. Avbryter kontakt med servern.");
                }
            }
            else
            {
                if (con != null)
                {
                    logger.error("HTTP-POST failed because (HttpResult) =  " + con.getResponseMessage());
                }
            }
        }
        catch (Exception e)
        {
            logger.debug("parseSendHashStatusResponseFromSMP error because: " + e.getMessage());
        }
        finally
        {
            if (con != null)
            {
                SmpInternet.closeConnection(con);
            }
        }
    }

    private void send_Blob_type_log_handleSendHashResponseDataField(JSONObject jsonObj, String logHash, String logBlobData, String serialNumber)
    {

        logger.debug("handleSendHashResponseDataField data exists");
        try
        {
            if (jsonObj.has("status"))
            {
                logger.debug("handleSendHashResponseDataField status");
                String status = jsonObj.getString("status");

                if (status.equals("missing"))
                {
                    logger.debug("missing logblob");
                    JSONObject jsonLogBlob = SmpCommonFunctions.makeJsonBlob(0, serialNumber, logHash, logBlobData, serialNumber, username, password, logger);

                    HttpURLConnection con = SmpCommonFunctions.send_StringToSMP("/API/Blob.ashx", serverConfig.serverUrl, serverConfig.alarmConnectTimeoutMilliSecs, serverConfig.alarmReadtimeoutMilliSecs, logger, jsonLogBlob.toString());
                    send_Blob_type_log_parseSendBlobResponseFromSMP(con);
                }
                else if (status.equals("registered"))
                {
                    logger.debug("registered");
                    logger.debug("Nothing to do");

                }
                else
                {
                    logger.debug("handleSendHashResponseDataField Unknown status received (" + status + ")");
                }
            }
        }
        catch (Exception e)
        {
            logger.error("handleSendHashResponseDataField error because: " + e.getMessage());
        }
    }

    /**
     * Only failures are logged: an HTTP 200 reply with ok true produces nothing beyond the raw
     * body at debug level. A missing ok key or a null connection throws inside the try, and the
     * catch logs it as an error.
     */
    private void send_Blob_type_log_parseSendBlobResponseFromSMP(HttpURLConnection con)
    {

        try
        {
            int HttpResult = con.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK)
            {

                String jsonString = SmpInternet.getResponseString(con, logger);
                // The connection is closed right after the body is read, and the finally block
                // closes it again.
                SmpInternet.closeConnection(con);

                logger.debug("JSONsvar = " + jsonString);
                JSONObject jsonObj = JSONutils.createJSONObjectFromString(jsonString, logger);
                boolean success = jsonObj.getBoolean("ok");
                if (!success)
                {
                    logger.error("HashStatusResponse: ok = false. Avbryter kontakt med servern.");
                }
            }
            else
            {
                if (con != null)
                {
                    logger.error("HTTP-POST failed because (HttpResult) =  " + con.getResponseMessage());
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Error because: " + e.getMessage());
        }
        finally
        {
            if (con != null)
            {
                SmpInternet.closeConnection(con);
            }
        }
    }

    /**
     * Static, so the log file can be deleted by serial number without a ServerConfig. It does not
     * check whether any upload happened or succeeded.
     */
    public static void cleanup(String serialNumber, SttLogger logger)
    {
        SmpFileHandling.deleteFile(makeCompleteBlobPath(serialNumber), logger);
    }

}
