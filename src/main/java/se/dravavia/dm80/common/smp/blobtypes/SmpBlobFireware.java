/*
 * Uploads the binary file ./firmware/read-<serial>.bin to the server's /API/Blob.ashx endpoint in
 * two rounds: it first posts only the SHA-256 hash of the content, and sends the full hex-encoded
 * content only when the reply reports that hash as missing. send_Blob_Type_Firmware reads and
 * encodes the file, posts the hash-status command, and hands the open connection to the
 * hash-status parser. On a successful reply, that parser passes the data object to
 * handleResponseDataField, which may post the second request and parse its reply. Credentials and
 * serial number are copied from ServerConfig at construction, while the server URL and timeouts
 * are read from it on every request. Each step catches and logs its own exceptions, so no failure
 * reaches the caller.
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

public class SmpBlobFireware
{

    /**
     * The path is FOLDER_NAME + FILE_PREFIX + serial + FILE_POSTFIX, so serial 12345 gives the
     * relative path ./firmware/read-12345.bin.
     */
    private final String   FOLDER_NAME                     = "./firmware/";
    private final String   FILE_PREFIX                     = "read-";
    private final String   FILE_POSTFIX                    = ".bin";

    private SttLogger      logger;
    private String         username;
    private String         password;
    private String         serialNumber;
    private ServerConfig   serverConfig;

    /**
     * The constructor copies the username, password and serial number out of serverConfig once, so
     * later reassigning those ServerConfig fields does not change this object. The config itself
     * is kept for the URL and timeouts, which are read on each send.
     */
    public SmpBlobFireware(SttLogger logger, ServerConfig serverConfig)
    {
        this.logger = logger;
        this.username = serverConfig.username;
        this.password = serverConfig.password;
        this.serialNumber = serverConfig.alarmSerialNumber;
        this.serverConfig = serverConfig;
    }

    /**
     * Returns nothing, so the outcome is visible only in the log. An exception from reading,
     * hashing, encoding or sending is caught here and logged at info level.
     */
    public void send_Blob_Type_Firmware()
    {
        logger.debug("send_Blob_Type_Firmware");

        String path = FOLDER_NAME;
        String filename = FILE_PREFIX + serialNumber + FILE_POSTFIX;
        String completeFilePath = path + filename;

        try
        {

            byte[] blobfileContent = SmpFileHandling.readBinaryFile(completeFilePath, logger);
            String hash = SmpEncoding.encodeSHA256(blobfileContent, logger); // Lägger data i en byte array som blir indatat som organisera
            // till en sha256-hash
            String hexStringOfFileContent = SmpEncoding.byteArrayToHexString(blobfileContent, logger, true);

            // The hash-status command carries only the hash. The hex string computed above is held
            // back and passed along, so the upload request can be built without reading the file
            // again.
            JSONObject jsonObj = SmpCommonFunctions.makeJsonForCommandHashStatus(1, serialNumber, hash, username, password, logger);

            // send_StringToSMP returns the connection before its reply is read; the parser below
            // consumes the response code and body.
            HttpURLConnection con = SmpCommonFunctions.send_StringToSMP("/API/Blob.ashx", serverConfig.serverUrl, serverConfig.alarmConnectTimeoutMilliSecs, serverConfig.alarmReadtimeoutMilliSecs, logger, jsonObj.toString());

            // The parser also calls closeConnection in its finally block, so the call on the next
            // line is a second close of the same connection.
            send_Blob_type_log_parseSendHashStatusResponseFromSMP(jsonObj.toString(), con, hash, hexStringOfFileContent, serialNumber);

            SmpInternet.closeConnection(con);

        }
        catch (Exception e)
        {
            logger.info("send_Blob_type_log error because: " + e.getMessage());
        }
    }

    /**
     * Only an HTTP 200 reply whose JSON has ok true and contains a data object leads on to
     * handleResponseDataField. An ok false reply or a non-200 code is logged together with the
     * posted JSON. A missing ok key makes org.json's getBoolean throw, and a null connection fails
     * at getResponseCode; both end in the catch.
     */
    private void send_Blob_type_log_parseSendHashStatusResponseFromSMP(String postedData, HttpURLConnection con, String logHash, String logBlobData, String serialNumber)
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
                // The connection is closed as soon as the body has been read, and the finally
                // block closes it again.
                SmpInternet.closeConnection(con);

                logger.debug("JSONsvar = " + jsonString);

                JSONObject jsonObj = JSONutils.createJSONObjectFromString(jsonString, logger);

                boolean success = jsonObj.getBoolean("ok");
                if (success)
                {
                    logger.debug("parseAlarmResponseFromSMP ok = true");
                    // A successful reply without a data field is accepted silently, and nothing
                    // more is sent.
                    if (jsonObj.has("data"))
                    {
                        JSONObject dataObj = jsonObj.getJSONObject("data");
                        handleResponseDataField(dataObj, logHash, logBlobData, serialNumber);
                    }
                }
                else
                {
                    logger.error("HashStatusResponse: ok = false. Avbryter kontakt med servern. Posted data was: " + postedData);
                }
            }
            else
            {
                if (con != null)
                {
                    logger.error("HTTP-POST failed because (HttpResult) =  " + con.getResponseMessage() + ". Posted data was: " + postedData);
                }
            }
        }
        catch (Exception e)
        {
            logger.error("parseSendHashStatusResponseFromSMP error because: " + e.getMessage() + ". Posted data was: " + postedData);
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
     * Acts on data.status: missing triggers the full upload as a second POST to the same endpoint,
     * registered means the server already knows this hash, and any other value is only logged. An
     * absent status key does nothing at all.
     */
    private void handleResponseDataField(JSONObject jsonObj, String logHash, String logBlobData, String serialNumber)
    {

        logger.debug("handleSendHashResponseDataField data exists");
        // Starts empty so the catch can still log it when the failure happens before the blob JSON
        // is built.
        String strJsonSettingsBlob = "";
        try
        {
            if (jsonObj.has("status"))
            {
                logger.debug("handleSendHashResponseDataField status");
                String status = jsonObj.getString("status");

                if (status.equals("missing"))
                {
                    logger.debug("missing settingsblob");
                    // Reuses the hash and hex content computed in send_Blob_Type_Firmware, so the
                    // uploaded content is exactly what the server was asked about.
                    JSONObject jsonSettingsBlob = SmpCommonFunctions.makeJsonBlob(1, serialNumber, logHash, logBlobData, serialNumber, username, password, logger);
                    strJsonSettingsBlob = jsonSettingsBlob.toString();

                    HttpURLConnection con = SmpCommonFunctions.send_StringToSMP("/API/Blob.ashx", serverConfig.serverUrl, serverConfig.alarmConnectTimeoutMilliSecs, serverConfig.alarmReadtimeoutMilliSecs, logger, strJsonSettingsBlob);
                    send_Blob_type_log_parseSendBlobResponseFromSMP(con, strJsonSettingsBlob);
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
            logger.error("handleSendHashResponseDataField error because: " + e.getMessage() + ". Posted data was: " + strJsonSettingsBlob);
        }
    }

    /**
     * Reads the reply to the full upload and only logs the outcome, because no caller acts on a
     * result. Non-200 codes and ok false are logged with the posted JSON; exceptions are caught
     * and logged the same way.
     */
    private void send_Blob_type_log_parseSendBlobResponseFromSMP(HttpURLConnection con, String postedData)
    {

        logger.debug("send_Blob_type_log_parseSendBlobResponseFromSMP");

        try
        {
            int HttpResult = con.getResponseCode();
            logger.debug("After getResponseCode " + HttpResult);
            if (HttpResult == HttpURLConnection.HTTP_OK)
            {
                logger.debug("HTTP_OK");

                String jsonString = SmpInternet.getResponseString(con, logger);
                // As in the hash-status parser, this close is repeated in the finally block.
                SmpInternet.closeConnection(con);

                logger.debug("JSONsvar = " + jsonString);
                JSONObject jsonObj = JSONutils.createJSONObjectFromString(jsonString, logger);
                boolean success = jsonObj.getBoolean("ok");
                if (success)
                {
                    logger.debug("send_Blob_type_log_parseSendBlobResponseFromSMP: ok = true");
                }
                else
                {
                    logger.error("send_Blob_type_log_parseSendBlobResponseFromSMP: ok = false. Avbryter kontakt med servern. Posted data was= " + postedData);
                }
            }
            else
            {
                if (con != null)
                {
                    logger.error("HTTP-POST failed because (HttpResult) =  " + con.getResponseMessage() + ". Posted data was= " + postedData);
                }
            }
        }
        catch (Exception e)
        {
            logger.error("send_Blob_type_log_parseSendBlobResponseFromSMP error because: " + e.getMessage() + ". Posted data was= " + postedData);
        }
        finally
        {
            if (con != null)
            {
                SmpInternet.closeConnection(con);
            }
        }
    }

}
