/*
 * Sends one device heartbeat, called a ping, to a server, either by saving it in a database buffer
 * table or by posting it over HTTP at once. The constructor reads timeouts, credentials and the
 * buffering switch once, and Send builds the ping JSON through SmpPingData.MakeObject and then
 * picks the path from that switch. On the direct path, the request body is written on a connection
 * that is kept in a field, and fetchAndParsePingResponseFromSMP then reads the answer from that
 * same connection. The writer must be closed before that read starts.
 */
package se.dravavia.dm80.common.smp.ping;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.settings.SmpSettings;
import se.dravavia.dm80.common.smp.JSONutils;
import se.dravavia.dm80.common.smp.SmpInternet;

public class SmpPing
{
	//System objects
	private final SttLogger logger = SttLogger.getLogger(getClass());
	
	/**
	 * Holds the connection of the current direct send, so the response method can read from it
	 * after the body has been written.
	 */
	private HttpURLConnection con;
	private OutputStreamWriter serverWriter;
	private String username, password;
	private boolean pingBufferingActive;
	private int intPing_ConnectTimeout_millisecs, intPing_ReadTimeout_millisecs;
	
	private String dbPassword = "<DB_PASSWORD>";
	private String dbUrl = "jdbc:mariadb://localhost:3306/stt";
	private String dbUser = "sttdbuser";
	private SmpSettings settings = SmpSettings.getInstance();

	/**
	 * Settings are read only here, so a change to SmpSettings does not reach an instance that
	 * already exists.
	 */
	public SmpPing(SttLogger logger)
	{
		readSettings();
	}
	
	private void readSettings()
	{
		// The settings are given in seconds and are stored in milliseconds, so a setting of 5
		// becomes 5000.
		intPing_ConnectTimeout_millisecs = 1000 * settings.get(SmpSettings.SmpInt.PingConnectTimeoutSecs);
		intPing_ReadTimeout_millisecs =    1000 * settings.get(SmpSettings.SmpInt.PingReadTimeoutSecs);
		username = settings.get(SmpSettings.SmpString.Username);
		password = settings.get(SmpSettings.SmpString.Password);
		pingBufferingActive = settings.get(SmpSettings.SmpBool.UsePingDbBuffering);
		logger.debug("Ping Connect Timeout ms: " + intPing_ConnectTimeout_millisecs);
		logger.debug("Ping Read Timeout ms: " + intPing_ReadTimeout_millisecs);
	}
	
	// TODO: Total refactoring of this method please!
	public void Send(String serverUrl, String serialNumber,
			int batteryLevel, int minutesToNext,
			boolean sendClientIp,		// If this is set(true), we will send the client address as well
			String clientIpAddress, 	// These needs to be present if sendClientIp == true
			int clientPort,
			int status)
	{
		logger.debug("Ping Message");
		//Install certificate
		SmpInternet.installCertificateHandler(logger);
		
		// The address is only logged here. MakeObject decides on its own whether to put it in the
		// ping.
		if(sendClientIp)
		{			
			logger.info("Ping från ip: " + clientIpAddress + " port: " + clientPort);
		}

		// MakeObject always returns an object, even a partly filled one, so pingData is never null
		// below.
		JSONObject pingData = SmpPingData.MakeObject(logger, serialNumber, batteryLevel, minutesToNext, sendClientIp, clientIpAddress, clientPort, status);
		logger.debug("pingData = " + pingData.toString());
		
		// On the buffered path the ping is stored with its serverUrl and the call returns without
		// waiting on the network. SmpPingBufferSender later groups the stored rows by serverUrl
		// and sends them.
		if(pingBufferingActive)
		{
			logger.info("Ping will be buffered");
			//save in dbtable (and return to caller (instead of actually "being blocked" while sending to SMP))
			SmpPingBuffered ping = new SmpPingBuffered(logger);
			ping.add(pingData, serverUrl);
		}
		else
		{
			logger.info("Ping will be sent immediately");
			SendUnbufferedPingImmediately(serverUrl, pingData);
		}
	}

	private void SendUnbufferedPingImmediately(String serverUrl, JSONObject pingData)
	{
		// The API path is added straight onto serverUrl, so serverUrl is expected to be the bare
		// server base.
		String url = serverUrl + "/API/Alarm.ashx";
		logger.debug("Sending to: " + url);
		
		long elapsedTime = 0;
		DbApi dbApi = null;
		
		boolean sentToSmpSuccessfully = false;
		try
		{
			//Make connection
			con = SmpInternet.makeConnectionFromUrl(url, logger, intPing_ConnectTimeout_millisecs, intPing_ReadTimeout_millisecs);
			// makeConnectionFromUrl may return null. In that case nothing is sent, and the failure
			// is only logged.
			if(con != null)
			{
				JSONObject parent = makeJsonHeartBeatSendObject(pingData);
				logger.debug("Alarm-json-string = " + parent.opt("heartbeatDevices"));

				//Write Request to output stream
				serverWriter = new OutputStreamWriter(con.getOutputStream());
				// The timer starts after the output stream is opened, so it measures the write
				// plus the response, not the connection setup.
				long startTime = System.currentTimeMillis();
				serverWriter.write(parent.toString());
			    // Closing the writer pushes the whole body out before getResponseCode is called in
			    // the response method.
			    serverWriter.close();
				logger.debug("Written and flushed");
				//Show response
				sentToSmpSuccessfully = fetchAndParsePingResponseFromSMP(parent.toString());
	
				elapsedTime = System.currentTimeMillis() - startTime;
				logger.debug("Spent " + elapsedTime + " ms communicating with server");
				
			}
			else
			{
				logger.info("Failed to makeConnectionFromUrl()");
			}
		}
		catch (Exception e)
		{
			logger.error("There was an error sending unbuffered ping", e);
			try
			{
				if(serverWriter != null)
				{
					serverWriter.close();
				}
			}
			catch (IOException ioe)
			{
				logger.error("Unable to close writer", ioe);
			}
			if(con != null)
			{
				SmpInternet.closeConnection(con);
			}
		}
		finally
		{
			try
			{
				dbApi = new DbApi(dbUrl, dbUser, dbPassword);
			}
			catch (SQLException e)
			{
				logger.error("Unable to connect to database", e);
			}
			
			List<Map<String,String>> rows = new LinkedList<Map<String,String>>();

			Map<String,String> mapObj = new HashMap<String,String>();
			String columnName="PingData",columnData=pingData.toString();
			mapObj.put(columnName, columnData);
			rows.add(mapObj);
			if(dbApi != null)
            {
                dbApi.shutdown();
                dbApi = null;
            }
		}
		
	}
	
	/**
	 * Builds
	 * {"command":"AddHeartbeat","authentication":{username,password},"heartbeatDevices":[pingData]}.
	 * If a put fails, the error is logged and the partly built parent is still returned.
	 */
	private JSONObject makeJsonHeartBeatSendObject(JSONObject pingData)
	{
		JSONObject cred = new JSONObject();
		JSONObject parent = new JSONObject();
		JSONArray ja = new JSONArray();
		
		//Bygg json
		try
		{
			parent.put("command", "AddHeartbeat");
			cred.put("username", username);
			cred.put("password", password);
			parent.put("authentication", cred);
			
			ja.put(pingData);
			parent.put("heartbeatDevices", ja);
		}
		catch (Exception e)
		{
			logger.error("Error while creating JSON object", e);
		}
		return parent;
	}
	
	/**
	 * Returns true only for HTTP 200 with a boolean "ok" that is true. A missing or non-boolean
	 * "ok" makes getBoolean throw, which is caught here and gives false.
	 */
	private boolean fetchAndParsePingResponseFromSMP(String postedData)
	{
		String jsonString;
		boolean success = false;
		
		try
		{
			//Get result
			int HttpResult = con.getResponseCode();
					
			if( HttpResult == HttpURLConnection.HTTP_OK )
			{
				//-----------------------------------------------------------------------------------------------------------------------------
				//Response OK
				jsonString = SmpInternet.getResponseString(con, logger);
				SmpInternet.closeConnection(con);

				//Read return data
				JSONObject jsonObj = JSONutils.createJSONObjectFromString(jsonString, logger);
			    
			    //Return:
			    success = jsonObj.getBoolean("ok");

			    if(success)
			    {
				    logger.debug("Send single ping succeeded.");
			    }
			    else
			    {
			    	logger.error("SMP didn't think the ping was OK");
			    }
			}
			else if (con != null)
			{
				logger.error("HTTP-POST failed, got error code " + HttpResult);
			}
			else
			{
				logger.error("Did not get any connection object");
			}
		}
		catch (Exception e)
		{
			logger.error("There was an error sending ping", e);
		}
		finally
		{
			// Runs for every outcome, so the connection is closed even after a success or a parse
			// error.
			SmpInternet.closeConnection(con);
		}
		
		return success;
	}
}
