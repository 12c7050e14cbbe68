/*
 * Records one statistics row per uploaded ping, tagged with a UTC hour bucket, the server URL, the
 * response time and a success flag. addStats computes the bucket end time once per call and parses
 * each row's serial number out of its raw PingData JSON text. It then writes one record per row
 * through DbApi.smpAddPingStatistics. The constructor keeps no state, so each call relies only on
 * its arguments and the fixed offset field.
 */
package se.dravavia.dm80.common.smp.statistics;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

public class SmpPingStatistics {

	/**
	 * Offset in seconds added to the current time before it is rounded to the end of its hour. At
	 * -2712 (45 min 12 s) the bucket switches at 45:12 past each hour rather than on the hour.
	 */
	private long secondsDiffcorrection = -2712; // justering tid

	
	public SmpPingStatistics(DbApi dbHandler) {
	}

	
	/**
	 * Example: at 10:30:00 UTC, subtracting 2712 s gives 09:44:48, and setting minute and second
	 * to 59 gives 09:59:59. At 10:50:00, the shifted time is 10:04:48, giving 10:59:59.
	 * Milliseconds are zero because the calendar is reset from whole seconds.
	 */
	private long getSecondsBeforeHourSwitchSinceEpochInUTC(SttLogger logger){

		Calendar calendar= Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long secondsSinceEpoch = calendar.getTimeInMillis() / 1000;

		secondsSinceEpoch += secondsDiffcorrection;

		calendar.setTimeInMillis(secondsSinceEpoch * 1000);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MINUTE, 59);
		
		long secondsSinceEpochCorrected = calendar.getTimeInMillis()  / 1000;

		return secondsSinceEpochCorrected;
	}
		
	public void addStats(SttLogger logger, DbApi dbApi, String serverUrl, List<Map<String, String>> rows, boolean uploadToSmpSuccessful, long responseTimeMillisecs){
		logger.info("addStats()");
		
		final String utcEndTime = String.valueOf(getSecondsBeforeHourSwitchSinceEpochInUTC(logger)); 
		logger.info("UTC-stop-time-secs for this hour = " + utcEndTime );
		logger.info("ServerUrl=" + serverUrl );
		// Converts milliseconds to seconds for storage, for example 1500 becomes 1.5. The value is
		// stored even when the upload failed; only the log line differs.
		float responseTime = (float) responseTimeMillisecs / 1000;
		if (uploadToSmpSuccessful){
			logger.info("ResponseTime = " + responseTime);
		}else{
			logger.info("ResponseTime = timeout");		
		}

		
		//Parsa ut serienummer från pingData
		int n = 0;
		Map<String, String> row = null;
    	// The loop sits inside a single try, so an exception on any row stops processing of all
    	// remaining rows. Examples are a missing PingData entry or a serial number with no closing
    	// quote.
    	try{
    		for (n = 0; n < rows.size(); n++) {
    			row = rows.get(n);

    			String pingData = row.get("PingData");
    			String serialNumber = "";
    			// Scans the raw text instead of parsing the JSON. The match needs serialNumber, a
    			// quote and a colon with no space between them. The +15 then skips those 14
    			// characters plus the opening quote of the value. For {"serialNumber":"AB12",...},
    			// startPos lands on 'A' and endPos on the next quote, giving "AB12".
    			int startPos = pingData.indexOf("serialNumber\":");
    			if (startPos != -1){
    				startPos += 15;
    				int endPos = startPos + pingData.substring(startPos).indexOf('"');
					serialNumber = pingData.substring(startPos, endPos);
    				dbApi.smpAddPingStatistics(utcEndTime, serverUrl, serialNumber, responseTime, uploadToSmpSuccessful);
    			}else{
    				logger.info("Couldnt find serialnumber in pingdata (" + pingData + ")");
    			}
    		}

    	}catch(Exception e){
    		logger.info("Error parsing because: " + e.getMessage());
    	}
	}
	
	
}
