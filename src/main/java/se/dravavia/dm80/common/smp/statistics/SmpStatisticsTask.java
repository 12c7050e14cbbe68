/*
 * Runs as a background loop that keeps a seconds offset between the local clock and an external
 * UTC clock read over HTTP, and sends statistics rows once per corrected UTC hour. run() fetches
 * the offset first, then checks two deadlines every second: the refetch time in local milliseconds
 * and the trigger second hh:59:59 in corrected UTC. When the trigger passes, sendHourStatistics
 * moves rows to a backup table, createJsonArray builds a JSON request from the stored rows, the
 * request is posted to each configured server, and the sent backup is deleted. The offset field is
 * written by the clock fetch and read by the trigger calculation, and stop() ends the loop through
 * the volatile flag.
 */
package se.dravavia.dm80.common.smp.statistics;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.settings.SmpSettings;
import se.dravavia.dm80.common.settings.SmpSettings.SmpInt;
import se.dravavia.dm80.common.settings.SmpSettings.SmpString;
import se.dravavia.dm80.common.smp.JSONutils;
import se.dravavia.dm80.common.smp.SmpCommonFunctions;
import se.dravavia.dm80.common.smp.SmpInternet;
import se.dravavia.dm80.common.smp.SmpWebPageLoader;

public class  SmpStatisticsTask implements Runnable {
    
    private SttLogger logger=null;
	private String dbPassword = "DB_PASSWORD";
	private String dbUrl = "jdbc:mariadb://localhost:3306/stt";
	private String dbUser = "sttdbuser";
	private String username;
	private String password;
	private String statisticsServer1;
	private String statisticsServer2;
	/**
	 * Seconds between external clock fetches; getNextIntervalTime turns it into a millisecond
	 * deadline.
	 */
	private int statisticsInteretclockFetchIntervalSecs;

	/**
	 * Volatile so that stop(), called from another thread, is seen by the run loop on its next
	 * pass.
	 */
	private volatile boolean running;
	/**
	 * Seconds to add to the local clock to match the external UTC clock; starts at 0 and keeps its
	 * last value whenever a fetch fails.
	 */
	private long secondsDiffcorrection;

	
	/**
	 * Settings are read only here, so later changes in SmpSettings are not picked up by this
	 * instance.
	 */
	public SmpStatisticsTask(SttLogger logger) {
		this.logger=logger;
		readProperties();
    }
    
    

    private void readProperties() {
    	SmpSettings smpsett = SmpSettings.getInstance();
		username = smpsett.get(SmpString.Username);
		password =smpsett.get(SmpString.Password);
    	statisticsServer1 = smpsett.get(SmpString.StatisticsServer1);
    	statisticsServer2 = smpsett. get(SmpString.StatisticsServer2);
    	statisticsInteretclockFetchIntervalSecs = smpsett.get(SmpInt.StatisticsInternetClockFetchIntervalSecs);
    	
    	logger.info("Statistics server 1, url = "+statisticsServer1);
    	logger.info("Statistics server 2, url = "+statisticsServer2);
    	logger.info("Statistics internet clock fetch interval (secs) = "+statisticsInteretclockFetchIntervalSecs );
	}

	@Override
	public void run() 
	{
		logger.info("Starting SmpStatisticsTask");
		running=true;
		// Fetched before the first trigger is computed, so that trigger already includes the
		// offset.
		fetchAndUpdateClock(); // Get the first time
		
		// If the try below fails, both stay 0: the first pass then refetches the clock and, since
		// any corrected time exceeds 0, sends statistics at once.
		long nextIntervalTime = 0;
		long triggerTimeValue = 0;
		
		try {
			nextIntervalTime = getNextIntervalTime();
			triggerTimeValue = getSecondsBeforeHourSwitchSinceEpochInUTC();
		} catch (Exception e) {
			logger.error("Error bc: "+e.getMessage());
		}		
 		
		while (running){
			long correctSystemtimeSeconds=0;
			try {	
				// nextIntervalTime is in uncorrected local milliseconds, so the refetch cadence
				// does not depend on the offset.
				if  (System.currentTimeMillis() > nextIntervalTime ) {		
					logger.info("----------------------- Fetching external UTC-time for syncronization -------------------------");					
					fetchAndUpdateClock();
					nextIntervalTime = getNextIntervalTime();
				}
				
				// Corrected UTC seconds, e.g. local 5,000 s with offset +3 gives 5,003 s; the
				// trigger it is compared with is corrected the same way.
				correctSystemtimeSeconds = System.currentTimeMillis()/ 1000L + this.secondsDiffcorrection; // UTC
				
				// Fires on the first pass after the corrected clock leaves hh:59:59, so each hour
				// triggers once; a trigger of 10:59:59 fires at 11:00:00 or up to about a second
				// later.
				if (correctSystemtimeSeconds > triggerTimeValue ) {
					logger.info("-------------------------- SENDING STATISTICS SMP STATISTICS-SERVERS ----------------------------");
					
					try {					
						logger.info("1");
						// Receives the hh:59:59 second of the hour that just ended; errors are
						// logged so the trigger is still advanced below.
						sendHourStatistics(triggerTimeValue);					
						logger.info("2");
					}catch (Exception e) {
						logger.info("Error:"+e.getMessage());
					}				
					logger.info("3");
					try {
						logger.info("4");
						Thread.sleep(2000);
						logger.info("5");
					} catch (InterruptedException e) {
						logger.info("6");
					}			
					
					// Recomputed from the now-current hour, e.g. after firing at 11:00:01 the next
					// trigger is 11:59:59.
					triggerTimeValue = getSecondsBeforeHourSwitchSinceEpochInUTC();			
					logger.info("Nytt triggerTimeValue = "+triggerTimeValue);					
					logger.info("7");
				}		
				
			}catch (Exception e) {
				logger.error("Error bc: "+e.getMessage());
			}


			// This one-second poll sets the resolution of both deadlines; an interrupt is ignored
			// and the loop keeps running.
			try {
				Thread.sleep(1000);				
			}catch(Exception ex) {				
			}		

		} // running
	}


    
    /**
     * Calendar epoch millis do not depend on the time zone, so this is the local system clock in
     * whole seconds, without the offset.
     */
    private long getSecondsSinceEpochInUTC() {
    	// Get UTC time
    	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	final long millis_since_epoch = calendar.getTimeInMillis();    	
    	long secondsSinceEpoch = millis_since_epoch / 1000;
    	
    	return secondsSinceEpoch;
    }


    /**
     * Adds the offset, then sets minute and second to 59 in the UTC calendar; the millisecond
     * field is kept and the division truncates it. Example: corrected 10:17:42.300 UTC becomes
     * 10:59:59.300, returned as the second of 10:59:59.
     */
    private long getSecondsBeforeHourSwitchSinceEpochInUTC() {    	
    	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	final long millis_since_epoch = calendar.getTimeInMillis();
    	long secondsSinceEpoch = millis_since_epoch / 1000;
    	// Apply the correction against the external UTC clock
    	secondsSinceEpoch = secondsSinceEpoch + secondsDiffcorrection;
    	calendar.setTimeInMillis(secondsSinceEpoch*1000);
    	calendar.set(Calendar.SECOND, 59);
    	calendar.set(Calendar.MINUTE, 59);
    	long secondsSinceEpochCorrected = calendar.getTimeInMillis() / 1000;
    	return secondsSinceEpochCorrected;
    }
    

	/**
	 * Fetches and updates the clock difference between local server time and UTC-time from the internet. This is done against date.jsontest.com.
	 * The diff will be used to calculate UTC time and thus used to "shape" the statistics server data so that each 
	 * UTC hour will produce one statistics package.
	 */
    public void fetchAndUpdateClock() 
	{
    	// Any failure before parsing, including a null MIME type, lands in the outer catch and
    	// leaves the offset unchanged.
    	try {
    		SmpWebPageLoader se = new SmpWebPageLoader(logger,"http://date.jsontest.com");
    		String MIME = se.getMIMEType();
    		Object html = null;
    		html = se.getContent();

    		// Only a JSON string body is parsed; any other response keeps the previous offset.
    		if(MIME.equals("application/json") && html instanceof String) {

    			String str = (String)html;
    			DbApi dbApi=null;
    			try {
    				// Expected content: {"time":"...","milliseconds_since_epoch":<number>,"date":"..."}

    				String strExternalUTCsecondsSinceEpoch = ""; 
    				
    				strExternalUTCsecondsSinceEpoch = getUTCepochTime(str);
    				

    				// An empty string from getUTCepochTime makes parseLong throw, so a missing key
    				// keeps the old offset and skips the database update.
    				long externalUtcSecondsSinceEpoch = Long.parseLong(strExternalUTCsecondsSinceEpoch);
    				externalUtcSecondsSinceEpoch = externalUtcSecondsSinceEpoch/1000; // Convert milliseconds to seconds

    				long internalValue = getSecondsSinceEpochInUTC();

    				// Example: external 5,003,500 ms gives 5,003 s; against local 5,000 s the
    				// offset is +3. Millisecond remainders are dropped on both sides, so the
    				// offset is only accurate to about a second.
    				secondsDiffcorrection = 	externalUtcSecondsSinceEpoch  -  internalValue ;
    				
    				logger.info("Diff (what to add) to correct internal value is: "+ secondsDiffcorrection);	

    				// The new offset is also stored through DbApi; the finally block shuts the
    				// connection even when storing fails.
    				dbApi = new DbApi(dbUrl, dbUser, dbPassword);
    				dbApi.smpUpdateUtcCorrection(secondsDiffcorrection);

    			} catch (Exception ex) {    				
    				logger.info("problem: "+ex.getMessage());    				
    			} finally {
    				if(dbApi!=null)
    					dbApi.shutdown();
    				dbApi=null;
    			}
    		} else {   			
    			logger.info("Was not able to fetch date and time for correction from the internet");
				
    		}
    	} catch(Exception ex) {
    		System.out.println("Exception: "+ex.getMessage());
    	}
	}


	/**
	 * Returns the digits after the milliseconds_since_epoch key, or an empty string when the key
	 * is absent.
	 */
	private String getUTCepochTime(String str) {
		String epochTimeUTC = "";

		int i1 = str.indexOf("milliseconds_since_epoch"); // returns -1 if not found
		if(i1!=-1) {
			// 24 is the length of the key text itself.
			i1 += 24; // Skip to beginning of the number
			int stop = 10;
			// Skips at most 10 non-digit characters, e.g. the closing quote, colon and space in
			// "milliseconds_since_epoch": 5003500, and if no digit turns up the start rests on a
			// non-digit and the result is empty.
			while (stop-- > 0) { // Skip initial spaces and other potential unwanted but found chars
				char k = str.charAt(i1);
				if ((k >= '0') && (k <= '9'))
					break; // Found it!	
				i1++;							
			}
			int i1startnumber = i1;

			// Collects up to 25 digits, stopping at the first non-digit, so the example yields
			// 5003500 at the comma; running past the end of the string makes charAt throw, which
			// the caller catches.
			stop = 25;
			while (stop-- > 0) {
				char k = str.charAt(i1);
				if ((k >= '0') && (k <= '9')){
					i1++; //	here we know there is an additional number character	
				}
				else
					break; //	Hit the character next after the possibly several digit number	
			}
			int i1endnumber = i1;

			epochTimeUTC = str.substring(i1startnumber, i1endnumber);
		}
		return epochTimeUTC;
	}


    /**
     * Local-clock deadline in ms, e.g. 3600 s gives now + 3,600,000; the seconds-to-millis product
     * is computed in int arithmetic.
     */
    private long getNextIntervalTime() {
		return System.currentTimeMillis() + statisticsInteretclockFetchIntervalSecs * 1000;
	} 
    
	/**
	 * Rows are moved to the backup table, sent, then the sent backup is deleted. Send failures are
	 * logged inside sendStatisticsTo and do not stop the delete, while a database error from
	 * createJsonArray propagates here and skips it.
	 */
	private void sendHourStatistics(long thisHourStart) {
    	DbApi dbApi=null;
		try {
			dbApi = new DbApi(dbUrl, dbUser, dbPassword);
			
			dbApi.smpUtcMoveLastHourToBackupHourTable(thisHourStart);
			
			sendDataToStatisticListeners();
			
			dbApi.smpStatisticsDeleteSentBackup();			

		} catch (Exception ex) {    				
			logger.info("problem: "+ex.getMessage());

		} finally {
			if(dbApi!=null)
				dbApi.shutdown();
			dbApi=null;
		}
	}
	
    
    /**
     * Posts the JSON body to the server base URL plus the fixed handler path and returns the
     * still-open connection so the caller can read the response; a null connection is returned as
     * is.
     */
    private HttpURLConnection SendStringToUrl(String serverUrl,JSONObject jsonObj) throws Exception {  
    	String jsonString = jsonObj.toString();
        HttpURLConnection con = null;   	
		String url = serverUrl +"/API/StatisticalReports.ashx";		

		logger.debug("Sending to: "+url);

		try {

			// Maybe deal with untrusted certifikates
			SmpInternet.installCertificateHandler(logger);

			int connectTimeOut_ms = 5000; // 5 sec
			int readTimeout_ms = 1000*120; // 2 min

			con = SmpInternet.makeConnectionFromUrl(url, logger, connectTimeOut_ms, readTimeout_ms);

			if(con!=null) {

				OutputStreamWriter serverWriter  =  new OutputStreamWriter (con.getOutputStream());    			
				serverWriter.write(jsonString);
				serverWriter.flush();    			    			
			} else
				logger.info("Failed to makeConnectionFromUrl()");
			return con;

		}catch (Exception ex1) {	
			logger.info("Error because: "+ex1.getMessage());	
			if(con!=null)
				SmpInternet.closeConnection(con);
			throw ex1;
		}
    }
    
    
	/**
	 * Each server gets its own connection; exceptions are printed and not rethrown, so one failing
	 * server does not stop the next.
	 */
	private void sendStatisticsTo(String Url,JSONObject statistics) {
		HttpURLConnection con = null;
		try {
			con = SendStringToUrl(Url, statistics);
			// Only the statistics rows are passed on for logging, never the credentials
			boolean sentToSmpSuccessfully = fetchAndParsePingResponseFromSMPWasSuccess(con, String.valueOf(statistics.opt("statistics")));
			if(sentToSmpSuccessfully){
				logger.info("SUCCESS");
			}else {
				logger.info("FAIL");
			}
		} catch (Exception e) {				
			e.printStackTrace();
		}				
	}	
	
	
	/**
	 * Success needs HTTP 200 and a JSON body whose ok is true; a missing ok key, a null connection
	 * or any other exception is caught and reported as false.
	 */
	private boolean fetchAndParsePingResponseFromSMPWasSuccess(HttpURLConnection con, String postedData) {
		boolean responseSuccess = false;
		try {
			int HttpResult = con.getResponseCode(); 

			if(HttpResult==200){
				String jsonString = SmpInternet.getResponseString(con,logger);
				SmpInternet.closeConnection(con);

				JSONObject jsonObj = JSONutils.createJSONObjectFromString(jsonString,logger);				
				boolean success = jsonObj.getBoolean("ok");
				
				if(success) {
					logger.debug("Send ping array succeeded (ok = true");
					responseSuccess = true;
				} else {
					logger.error("Send array failed. Response = "+jsonString+". Posted data was: "+postedData);
					
					// Logs everything from the errorString key to the end of the body.
					int errorPos = jsonString.indexOf("errorString");
					if(errorPos!=-1) {
						String errorCause = jsonString.substring(errorPos);
						logger.info("Error cause = "+errorCause);
					}
								
				}
			} else {
				if(con!=null)
					logger.error("HTTP-POST failed because (HttpResult) =  "+con.getResponseMessage()+". Posted data was: "+postedData);
			}

		} catch (Exception e) {
			// Posted data is cut to 1000 characters in this message.
			logger.error("fetchAndParsePingResponseFromSMP error because: "+e.getMessage()+". Posted data was: "+SmpCommonFunctions.limitString(postedData, 1000));    			
		}finally {
			// Closes the connection on every path, including non-200 responses.
			if(con!=null)
				SmpInternet.closeConnection(con);
		}

		return responseSuccess;			
	}
	
	/**
	 * A null or empty URL skips that server, so leaving one setting blank sends only to the other.
	 */
	private void sendToServer(String url, JSONObject statistics) {
		if(url!=null && !url.equals("") ) {			
			sendStatisticsTo(url,statistics);
		}
	}
	
    /**
     * Both servers receive the same JSON object, built once per hour.
     */
    private void sendDataToStatisticListeners() {
		
		JSONObject statistics = createJsonArray();

		if(statistics!=null) {

			sendToServer(statisticsServer1,statistics);
			sendToServer(statisticsServer2,statistics);
		}else {
			
			logger.info("No statistics found in Db to send to smp-servers.");
		}		
	}

    
	/**
	 * Returns null when there are no rows, and throws when the database call fails. Otherwise it
	 * holds the rows, the command name and the credentials.
	 */
	private JSONObject createJsonArray() {
		JSONObject result = null;
		DbApi dbApi=null;
		
		try {
			// Opens its own DbApi, separate from the one held in sendHourStatistics.
			dbApi = new DbApi(dbUrl, dbUser, dbPassword);

			JSONArray rows = dbApi.smpGetHeartBeatStatisticsRows();
			if(rows.length()!=0) {
				// Resulting shape: {statistics: [rows], command: AddHeartbeatStatistics,
				// authentication: {username, password}}.
				JSONObject root = new JSONObject();

				JSONObject cred = new JSONObject();

				root.put("statistics", rows);
				root.put("command","AddHeartbeatStatistics");
				cred.put("username",this.username);
				cred.put("password",this.password);

				root.put("authentication",cred);

				result = root;
				logger.info("Json-objektet blev dettat:"+SmpCommonFunctions.limitString(rows.toString(),1024)+"...");
			}
		}catch (Exception ex) {	
			logger.info("problem: "+ex.getMessage());
			// Rethrown unchecked so the catch in sendHourStatistics handles it.
			throw new RuntimeException(ex);
		}finally {
			if(dbApi!=null)
				dbApi.shutdown();
			dbApi=null;
		}
		return result;
	}

	/**
	 * Takes effect after the current pass and its one-second sleep; a send in progress is not
	 * interrupted.
	 */
	public void stop() {
		running=false;
	}

}
