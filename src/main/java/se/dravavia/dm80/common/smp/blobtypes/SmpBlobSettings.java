/*
 * Exchanges a unit's settings content with the server's /API/Blob.ashx endpoint in both
 * directions. send_Blob_Type_Settings takes the bytes from Protocol.readSettings, hashes and
 * hex-encodes them, uploads them in one request, and stores the hash in unitHash. getUnitHash
 * recomputes that hash without sending anything. fetchSettingsBlob asks the server for the blob
 * matching a given hash, decodes the hex reply, and writes it as write-<serial>.bin into
 * /var/lib/dm80/audfiles/teleprog-jobs/. Both send_Blob_Type_Settings and getUnitHash overwrite
 * unitHash, so its value reflects whichever ran last.
 */
package se.dravavia.dm80.common.smp.blobtypes;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocol.Protocol;
import se.dravavia.dm80.common.smp.JSONutils;
import se.dravavia.dm80.common.smp.ServerConfig;
import se.dravavia.dm80.common.smp.SmpApiImpl;
import se.dravavia.dm80.common.smp.SmpApiInterface;
import se.dravavia.dm80.common.smp.SmpCommonFunctions;
import se.dravavia.dm80.common.smp.SmpEncoding;
import se.dravavia.dm80.common.smp.SmpFileHandling;
import se.dravavia.dm80.common.smp.SmpInternet;

public class SmpBlobSettings
{

    /**
     * FILE_WRITE_PREFIX + serial + FILE_POSTFIX names the fetched file; serial 12345 gives
     * write-12345.bin.
     */
    private final String   FILE_WRITE_PREFIX        = "write-";
    private static final String   FILE_POSTFIX             = ".bin";
    private static final int    ENCODING_TYPE_HEX          = 1;

    private SttLogger      logger;
    private String         username;
    private String         password;
    private String         serialNumber;
    /**
     * Null until send_Blob_Type_Settings or getUnitHash assigns it. Being public, it can be read
     * or changed from outside without going through getUnitHash.
     */
    public String         unitHash;
    private ServerConfig   serverConfig;
    private Protocol       protocolObj;

    /**
     * The Protocol object supplies the settings bytes and performs cleanup. The credentials and
     * serial number are copied from serverConfig here, once.
     */
    public SmpBlobSettings(SttLogger logger, ServerConfig serverConfig, Protocol protocolObject)
    {
        this.logger = logger;
        this.serverConfig = serverConfig;
        this.username = serverConfig.username;
        this.password = serverConfig.password;
        this.serialNumber = serverConfig.alarmSerialNumber;

        this.protocolObj = protocolObject;
    }

    /**
     * Returns true as soon as the upload request has been made, whatever the server replies,
     * because the parser only logs. It returns false when readSettings gives null or when an
     * exception occurs before that return.
     */
    public boolean send_Blob_Type_Settings()
    {
        try
        {
            byte[] blobfileContent = protocolObj.readSettings(serialNumber);
            if (blobfileContent != null)
            {
                unitHash = SmpEncoding.encodeSHA256(blobfileContent, logger); // Lägger data i en byte array som blir indatat som organisera till en sha256-hash
                String hexStringOfFileContent = SmpEncoding.byteArrayToHexString(blobfileContent, logger, true);

                // Uses leading argument 2, where the log upload uses 0 and the firmware upload
                // uses 1.
                JSONObject jsonSettingsBlob = SmpCommonFunctions.makeJsonBlob(2, serialNumber, unitHash, hexStringOfFileContent, serialNumber, username, password, logger);

                HttpURLConnection con = SmpCommonFunctions.send_StringToSMP("/API/Blob.ashx", serverConfig.serverUrl, serverConfig.alarmConnectTimeoutMilliSecs, serverConfig.alarmReadtimeoutMilliSecs, logger, jsonSettingsBlob.toString());
                send_Blob_type_settings_parseSendBlobResponseFromSMP(con);
                return true;
            }
            else
            {
                logger.info("Ingen settingsblob finns f\u00F6r enheten(" + serialNumber + "). Skickar inget till SMP");
            }
        }
        catch (Exception e)
        {
            logger.info("send_Blob_type_log error because: " + e.getMessage());
        }
        return false;
    }

    /**
     * Logs only failures: a non-200 code, ok false, or an exception such as a missing ok key or a
     * null connection. The connection is closed after reading and again in finally.
     */
    private void send_Blob_type_settings_parseSendBlobResponseFromSMP(HttpURLConnection con)
    {

        try
        {
            int HttpResult = con.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK)
            {
                String jsonString = SmpInternet.getResponseString(con, logger);
                SmpInternet.closeConnection(con);
                logger.debug("JSONsvar = " + jsonString);
                JSONObject jsonObj = JSONutils.createJSONObjectFromString(jsonString, logger);
                boolean success = jsonObj.getBoolean("ok");
                if (!success)
                {
                    logger.error("ok = false. Avbryter kontakt med servern.");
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
     * The request carries serverSettingsHash, not the locally computed unitHash. Returns true only
     * when a non-empty blobContent string came back and the file write was reached.
     */
    public boolean fetchSettingsBlob(String serverSettingsHash)
    {
        // A new SmpApiImpl is created on each call and used only to build the request JSON.
        SmpApiInterface smpApi = new SmpApiImpl();

        JSONObject jsonFetchSettingsBlob = smpApi.makeJsonForCommandFetchSettingsBlob(logger, username, password, serverSettingsHash);

        HttpURLConnection con = SmpCommonFunctions.send_StringToSMP("/API/Blob.ashx", serverConfig.serverUrl, serverConfig.alarmConnectTimeoutMilliSecs, serverConfig.alarmReadtimeoutMilliSecs, logger, jsonFetchSettingsBlob.toString());
        String settingsBlobInHexString = getSettingsBlobFromResponse(con);
        // getSettingsBlobFromResponse has already closed this connection, so this is a further
        // close of the same object.
        SmpInternet.closeConnection(con);

        // An empty string is the only failure signal from getSettingsBlobFromResponse. HTTP
        // errors, ok false, a missing data object, a missing blobContent key and any caught
        // exception all produce it.
        if (!settingsBlobInHexString.equals(""))
        {
            logger.info("Fick tag p\u00E5 en settingsblob i hex.");
            byte[] settingsData = SmpEncoding.hexStringToByteArray(logger, settingsBlobInHexString);

            logger.info("Skriv settingsblob till fil \u00E5t erik ipacs i r\u00E4tt mapp med..\u00E5 r\u00E4tt filnamn");

            String filename = FILE_WRITE_PREFIX + serialNumber + FILE_POSTFIX;
            // Writes into /var/lib/dm80/audfiles/teleprog-jobs/ with a name such as
            // write-12345.bin for serial 12345. The method returns true right after, without
            // checking the result of the write.
            SmpFileHandling.createBinaryFile(logger, "/var/lib/dm80/audfiles/teleprog-jobs/", filename, settingsData);
            logger.info("returnera ett objekt till ipacs med info om vad den ska g\u00F6ra? el s\u00E5 tittar den bara i sin skrivmapp f\u00F6r teleprog-write... \u00E5 hittar en fil..eller ej");
            return true;

        }
        else
        {
            logger.info("Fick ingen settingsblob.");
        }

        return false;
    }

    /**
     * Returns data.blobContent as a string, or an empty string. The inner catch covers
     * JSONException from a missing or non-object data field, or a non-string blobContent, and logs
     * it only at debug level. Other failures reach the outer catch and are logged as errors.
     */
    private String getSettingsBlobFromResponse(HttpURLConnection con)
    {
        String settingsBlob = "";
        logger.debug("getSettingsBlobFromResponse");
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

                boolean success = jsonObj.getBoolean("ok");
                if (success)
                {
                    logger.debug("ok = true");

                    try
                    {
                        JSONObject dataObj = jsonObj.getJSONObject("data");
                        if (dataObj.has("blobContent"))
                        {
                            logger.debug("getSettingsBlobFromResponse found blobContent");
                            settingsBlob = dataObj.getString("blobContent");
                        }

                    }
                    catch (JSONException e)
                    {
                        logger.debug("Error pga: " + e.getMessage());
                    }
                }
                else
                {
                    logger.error("ok = false. Avbryter kontakt med servern.");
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
        return settingsBlob;
    }

    /**
     * Recomputes the hash from the current settings bytes without contacting the server. Null
     * settings set unitHash to the empty string. An exception leaves it at its previous value,
     * which is null if it was never assigned.
     */
    public String getUnitHash()
    {
        try
        {
            byte[] blobfileContent = protocolObj.readSettings(serialNumber);
            if (blobfileContent != null)
            {
                unitHash = SmpEncoding.encodeSHA256(blobfileContent, logger);
            }
            else
            {
                unitHash = "";
            }
        }
        catch (Exception e)
        {
            logger.info("getUnitHash error because: " + e.getMessage());
        }
        return unitHash;
    }

    /**
     * Static and self-contained: it deletes nothing itself and delegates entirely to
     * Protocol.cleanupSettings for the given serial number. The logger parameter is not used.
     */
    public static void cleanup(Protocol protocolObj, String serialNumber, SttLogger logger)
    {
        protocolObj.cleanupSettings(serialNumber);
    }

}
