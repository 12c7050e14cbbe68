/*
 * Posts one slice of buffered ping rows to a server in a single HTTP request and records how long
 * it took. run joins the stored PingData strings into JSON array text. That text is parsed into an
 * AddHeartbeat envelope with credentials, and SendStringToUrl writes the envelope on a connection
 * it returns still open. fetchAndParsePingResponseFromSMPWasSuccess then reads the status and the
 * "ok" flag from that connection and logs failures with the authentication part removed. The post
 * and response durations are kept in fields and written at the end to a statistics log keyed by
 * the username. Failures are logged, and the rows are not queued again here.
 */
package se.dravavia.dm80.common.smp.ping;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.CustomLogger;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.smp.JSONutils;
import se.dravavia.dm80.common.smp.SmpCommonFunctions;
import se.dravavia.dm80.common.smp.SmpInternet;

//
// This runs in its separate thread 
//
public class SmpPingBufferSenderThread implements Runnable
{
	private SttLogger logger;
	/**
	 * A subList view of the list fetched by SmpPingBufferSender, which must stay structurally
	 * unchanged while this runs.
	 */
	private List<Map<String, String>> rows;
	private String serverUrl;
	private int intPing_ConnectTimeoutMillisecs;
	private int intPing_ReadTimeoutMillisecs;
	private String username, password;
	
	private String dbPassword = "<DB_PASSWORD>";					// Default password
	private String dbUrl = "jdbc:mariadb://localhost:3306/stt";		// Default db url
	private String dbUser = "sttdbuser";							// Default db user name

	/**
	 * These are set during run and written to the statistics line at the end. The response time
	 * stays 0 unless the server answered HTTP 200.
	 */
	private long globalPostTimeMillis = 0;
	private long globalResponseTimeMillis = 0;
	
	/**
	 * Package-private. Instances are created by SmpPingBufferSender.splitRowsOverThreads, one for
	 * each slice.
	 */
	SmpPingBufferSenderThread(
			SttLogger logger,
			List<Map<String, String>> rows,
			String serverUrl,
			int intPing_ConnectTimeoutMillisecs,
			int intPing_ReadTimeoutMillisecs,
			String username, String password)
	{
		this.logger = logger;
		this.rows = rows;
		this.serverUrl = serverUrl;
		this.intPing_ConnectTimeoutMillisecs = intPing_ConnectTimeoutMillisecs;
		this.intPing_ReadTimeoutMillisecs = intPing_ReadTimeoutMillisecs;
		this.username = username;
		this.password = password;
	}
	
	@Override
	public void run()
	{
		long rowCount = rows.size();
		
		List<String> ids = new LinkedList<String>();
		// Build the json object(which serializes to a string)
		String json = buildJSONwithPings(rows, ids);
		
		HttpURLConnection con = null;
		boolean sentToSmpSuccessfully = false;
		
		try
		{
			//Send it to the url specified
			long startTime = System.currentTimeMillis();
			// A null return means no connection was made. The response step then fails inside its
			// own try block and reports false.
			con = SendStringToUrl(serverUrl, json);
			// Covers installing the certificate handler, connecting and writing the body.
			globalPostTimeMillis = System.currentTimeMillis() - startTime;
			// Converts milliseconds to seconds for the log, so 1530 ms is shown as 1.53.
			float floatPostTime = ((float)globalPostTimeMillis / (float)1000);
			logger.info("Post time = " + floatPostTime + " secs");
			
			// feed result to json parse method
			sentToSmpSuccessfully = fetchAndParsePingResponseFromSMPWasSuccess(con, withoutCredentials(json));
		}
		catch (Exception e)
		{
			logger.info("Failed to send or receive from server: " + e.getMessage());
		}
		
		DbApi dbApi = null;
		try
		{
			dbApi = new DbApi(dbUrl, dbUser, dbPassword);
		}
		catch (Exception e)
		{
			logger.error("Error: " + e.getMessage());
		}
		finally
		{
			if(dbApi != null)
			{
				dbApi.shutdown();
			}
			dbApi = null;
		}
		// The statistics key used when the username has no '@'.
		String filename = "AnyPingDM80";
		
		// The key is the part before the first '@', so "abc@xyz" gives "abc".
		int posOfSeparator = username.indexOf('@');
		if(posOfSeparator != -1)
		{
			filename = username.substring(0, posOfSeparator);
		}
		
		magnusDebug(filename, "username:"+username+". Rows = "+rowCount+". Posttime (ms): "+globalPostTimeMillis+". Responsetime (ms): "+globalResponseTimeMillis);
	}
	
	/**
	 * Creates a new CustomLogger for each call, writes one line to the statistics log under the
	 * given key, and shuts the logger down again. An IOException is swallowed, so statistics
	 * logging never affects the send.
	 */
	private void magnusDebug(String currentAlarmCode, String message)
	{
		CustomLogger cl = null;
		SttLogger magnusDebug = null;
		
		try
		{
			cl = new CustomLogger();
			//Create a specific logger for the specific alarm
			if(cl != null)
			{
				magnusDebug = cl.createLogger("/var/log/sttlogs/pingStatsDebug.log", currentAlarmCode);
				if(magnusDebug != null)
				{
					magnusDebug.info(message);
				}
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			if(cl != null)
			{
				cl.shutDownLogger();
			}
		}
	}	
	/**
	 * Separators go only between elements: rows holding {"a":1} and {"b":2} give
	 * [{"a":1},{"b":2}], and no rows give []. Each Id is added to ids in row order.
	 */
	private String buildJSONwithPings(List<Map<String,String>> rows, List<String> ids)
	{
		String jsonMessage = "[";
		
		Map<String,String> row = null;
		
		for(int n=0; n<rows.size(); n++)
		{
			row = rows.get(n);
			// Get the single id for next row in the result set
			String id = row.get("Id");
			ids.add(id);
			String pingData = row.get("PingData");
			jsonMessage = jsonMessage + pingData;
			if(n < rows.size()-1)
				jsonMessage = jsonMessage + ",";
		}

		jsonMessage = jsonMessage + "]";
		
		//JSon object to send
		JSONObject result = makeJsonHeartBeatArraySendObject(jsonMessage);

		return result.toString();
	}
	
	// Copy of the posted json without the authentication part, for logging
	private String withoutCredentials(String jsonstring)
	{
		try
		{
			JSONObject copy = new JSONObject(jsonstring);
			copy.remove("authentication");
			return copy.toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	/**
	 * Returns the connection with the body flushed and the writer left open, so the caller reads
	 * the response on the same connection. On failure the connection is closed and the exception
	 * is thrown again to run.
	 */
	private HttpURLConnection SendStringToUrl(String serverUrl, String jsonstring) throws Exception
	{
		HttpURLConnection con = null;
		String url = serverUrl + "/API/Alarm.ashx";
		try
		{
			SmpInternet.installCertificateHandler(logger);
			con = SmpInternet.makeConnectionFromUrl(url, logger, intPing_ConnectTimeoutMillisecs, intPing_ReadTimeoutMillisecs);
			if(con !=null)
			{
				//Write Request to output stream
				OutputStreamWriter serverWriter = new OutputStreamWriter(con.getOutputStream());
				serverWriter.write(jsonstring);
				// The body is flushed rather than closed, and the read of the response code
				// depends on it having been pushed out.
				serverWriter.flush();				
			}
			else
			{
				logger.info("Failed to makeConnectionFromUrl()");
			}
		}
		catch (Exception e)
		{
			logger.info("Error because: " + e.getMessage());
			if(con != null)
			{
				SmpInternet.closeConnection(con);
			}
			throw e;
		}
			
		return con;
	}

	/**
	 * The timer starts at the call, so it includes waiting for the response code as well as
	 * reading the body.
	 */
	private boolean fetchAndParsePingResponseFromSMPWasSuccess(HttpURLConnection con, String postedData)
	{
		long startTime = System.currentTimeMillis();
		boolean responseSuccess = false;
		String jsonString;
		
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
				
				globalResponseTimeMillis = System.currentTimeMillis() - startTime;
				float floatResponseTime = ((float)globalResponseTimeMillis / (float)1000);
				logger.info("Server response took " + floatResponseTime + " secs to arrive");
				
				JSONObject jsonObj = JSONutils.createJSONObjectFromString(jsonString, logger);
			    
			    // getBoolean throws when "ok" is missing or not a boolean. The catch below logs
			    // this, and the method returns false.
			    boolean success = jsonObj.getBoolean("ok");

			    if(success)
			    {
			    	responseSuccess = true;
				}
			    else
			    {
			    	logger.error("Send array failed (smp reported: "+jsonString+". " +
			    			"Posted data was: "+SmpCommonFunctions.limitString(postedData, 3000));
			    }
			}
			else if (con != null)
			{
				logger.error("HTTP-POST failed because (HttpResult) =  " + con.getResponseMessage() + ". " +
						"Posted data was: "+SmpCommonFunctions.limitString(postedData, 3000));
			}
		}
		catch (Exception e)
		{
			logger.error("fetchAndParsePingResponseFromSMP error because: "+e.getMessage()+". " +
					"Posted data was: "+SmpCommonFunctions.limitString(postedData, 3000));
		}
		finally
		{
			if(con != null)
			{
				SmpInternet.closeConnection(con);
			}
		}
		return responseSuccess;
	}
	
	/**
	 * pingData is JSON array text, and parsing it makes the entries nested objects rather than a
	 * string. If that text is invalid, the returned envelope has no heartbeatDevices.
	 */
	private JSONObject makeJsonHeartBeatArraySendObject(String pingData)
	{
		JSONObject cred = new JSONObject();
		JSONObject parent = new JSONObject();
		JSONArray ja = null;
		
		//Bygg json
		try
		{
			parent.put("command", "AddHeartbeat");
			cred.put("username", username);
			cred.put("password", password);
			parent.put("authentication", cred);
			
			ja = new JSONArray(pingData);
			parent.put("heartbeatDevices", ja);
		}
		catch (Exception e)
		{
			logger.info("Error because: " + e.getMessage());
		}
		return parent;
	}
}
