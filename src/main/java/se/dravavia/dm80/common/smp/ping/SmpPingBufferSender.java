package se.dravavia.dm80.common.smp.ping;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.settings.SmpSettings;

//
// This runs in its separate thread 
//
public class SmpPingBufferSender implements Runnable
{
	/**
	 * Polls the ping buffer table and posts the stored pings to SMP. A send happens when the row
	 * count passes a threshold or when the send interval runs out. Runs until stop() is called.
	 */
	private final SttLogger logger = SttLogger.getLogger(getClass());

	private String dbPassword = "<DB_PASSWORD>";					// Default password
	private String dbUrl = "jdbc:mariadb://localhost:3306/stt";		// Default db url
	private String dbUser = "sttdbuser";							// Default db user name

	private int int_Buffered_pings_sendInterval_secs;				// Decides how often we send pings to smp
	private int int_buffered_pings_maxcount_before_send;			// Decides when we send too much pings to smp (before int send interval has elapsed)
	private String username;
	private String password;
	/**
	 * Wall-clock time in ms at which the next interval send is due.
	 */
	long nextIntervalSendTime;
	private int intPing_ConnectTimeoutMillisecs;
	private int intPing_ReadTimeoutMillisecs;
	/**
	 * The 100 is replaced by the setting in the constructor.
	 */
	private int smp_webservice_max_heartbeats_per_transfer = 100;	// Configurable parameter from smpsettings that will chop up all pings so that it doesn't report too much at once
	/**
	 * Loop flag; stop() clears it and run() exits after its current pass.
	 */
	private volatile boolean running;
	private ExecutorService threadPool;
	
	public SmpPingBufferSender(SttLogger logger)
	{
		resolveSettings();
	}
	
	private void resolveSettings()
	{
		SmpSettings settings = SmpSettings.getInstance();
		int_buffered_pings_maxcount_before_send = settings.get(SmpSettings.SmpInt.BufferedPingsMaxCountBeforeSend);
		int_Buffered_pings_sendInterval_secs =    settings.get(SmpSettings.SmpInt.BufferedPingsSendIntervalSecs);
		intPing_ConnectTimeoutMillisecs =         1000 * settings.get(SmpSettings.SmpInt.PingConnectTimeoutSecs);
		intPing_ReadTimeoutMillisecs =            1000 * settings.get(SmpSettings.SmpInt.PingReadTimeoutSecs);
		username = settings.get(SmpSettings.SmpString.Username);
		password = settings.get(SmpSettings.SmpString.Password);
		smp_webservice_max_heartbeats_per_transfer = settings.get(SmpSettings.SmpInt.MaxHeartbeatsPerTransfer);
		logger.trace("Ping_ConnectTimeout_millisecs: " + intPing_ConnectTimeoutMillisecs);
		logger.trace("Ping_ReadTimeout_millisecs: " + intPing_ReadTimeoutMillisecs);
		logger.trace("Buffered_pings_sendInterval_secs = " + int_Buffered_pings_sendInterval_secs);
		logger.trace("Buffered_pings_maxcount_before_send = " + int_buffered_pings_maxcount_before_send);
		logger.trace("Smp_webservice_max_heartbeats_per_transfer = " + smp_webservice_max_heartbeats_per_transfer);
	}
	
	private void resetIntervalTime()
	{
		// For 60 secs this is now + 60000 ms. The product is int arithmetic, so the interval must
		// stay under 2147484 secs.
		nextIntervalSendTime = System.currentTimeMillis() + int_Buffered_pings_sendInterval_secs * 1000;
	}

	@Override
	public void run()
	{
		// Cached pool: a worker is created for each chunk as needed, and idle threads are reused.
		threadPool = Executors.newCachedThreadPool();
		// A start value of 0 makes the first count check run on the first pass.
		long nextInternalCheck = 0;
		running = true;
		
		try
		{
			logger.info("Starting SmpPingBufferSender");
			nextIntervalSendTime = System.currentTimeMillis() + int_Buffered_pings_sendInterval_secs * 1000;
		}
		catch (Exception e)
		{
			logger.error("Error: " + e.getMessage());
		}
		
		while (running)
		{
			try
			{				
				//Check for enough rows at least once per second
				if(System.currentTimeMillis() > nextInternalCheck)
				{
					boolean enoughRows = enoughRowsTriggeringSend(int_buffered_pings_maxcount_before_send);
					if(enoughRows)
					{
						logger.info("Triggered on setting BUFFERED_PINGS_MAXCOUNT_BEFORE_SEND (set to "+int_buffered_pings_maxcount_before_send+")");
						// This also resets the interval timer, which pushes the next time-based
						// send back by a full interval.
						sendAllPingsInDbToSmp();
					}
					// The count query runs at most about once a second, while the loop ticks every
					// 250 ms.
					nextInternalCheck = System.currentTimeMillis() + 1000;
				}
				
				//Check for time interval-based sending
				if(System.currentTimeMillis() > nextIntervalSendTime)
				{
					logger.trace("Send-interval has triggered (set to every "+int_Buffered_pings_sendInterval_secs+" second). Time to send all buffered pings.");
					sendAllPingsInDbToSmp();
					resetIntervalTime();
				}

				try
				{
					// The 250 ms tick sets how late a trigger can fire. Interruption is ignored;
					// only the running flag ends the loop.
					Thread.sleep(250);
				}
				catch (Exception e)
				{
				}
				
			}
			catch (Exception e)
			{
				// Any error in one pass is logged and the loop carries on.
				logger.error("Error: " + e.getMessage());
			}
		}
	}

	//Check #pings in buffer table
	private boolean enoughRowsTriggeringSend(int int_smp_buffered_pings_maxcount_before_send)
	{
		boolean returnValue = false;
		DbApi dbApi = null;

		try
		{
			dbApi = new DbApi(dbUrl, dbUser, dbPassword);
			//select count(*) RowCount
			int pingRowCount = dbApi.smpGetBufferedPingCount();
			// The test is strictly greater: with a max of 50, 51 rows trigger a send and 50 do
			// not.
			if(pingRowCount > int_smp_buffered_pings_maxcount_before_send)
			{
				logger.debug("Enough pings("+pingRowCount+") to trigger sending to smp.");
				returnValue = true;
			}
		}
		catch (SQLException e)
		{
			logger.error("Error connecting database: " + e.getMessage());
			// A database failure counts as "not enough rows".
			return returnValue;
		}
		finally
		{
			if(dbApi != null)
			{
				dbApi.shutdown();
			}
			dbApi = null;
		}
		return returnValue;
	}
	
	//--------------------------------------------------------------------------------------
	// After this is called the ping buffer table should be emptied and we should
	// have a new, empty table as well as a fresh thread timer to start counting
	//--------------------------------------------------------------------------------------
	private void sendAllPingsInDbToSmp()
	{
		logger.trace("Sending all buffered pings to SMP server");
		logger.trace("Buffered_pings_sendInterval_secs = " + int_Buffered_pings_sendInterval_secs + " secs");
		logger.trace("Buffered_pings_maxcount_before_send = " + int_buffered_pings_maxcount_before_send + " rows");
		logger.trace("Ping_ConnectTimeout_millisecs: " + intPing_ConnectTimeoutMillisecs + " ms");
		logger.trace("Ping_ReadTimeout_millisecs: " + intPing_ReadTimeoutMillisecs + " ms");
		DbApi dbApi = null;
		try
		{
			// Fetch all buffered pings from database table
			// Create Json object containing array of json pings
			// Send the Json object to the server url specified
			dbApi = new DbApi(dbUrl, dbUser, dbPassword);
			// Get all server names first
			List<String> serverNames = dbApi.smpGetBufferedPingServerUrls();
			
			// Pings are grouped by server URL, and each URL gets its own batches.
			for(String serverUrl:serverNames)
			{
				logger.debug("Working with serverUrl = " + serverUrl);

				// Fetched rows are removed from the table before the workers post them; the
				// in-memory list is what gets sent.
				List<Map<String,String>> rows = dbApi.smpGetBufferedPingRows(serverUrl);
				//------------------------------------------------------------
				//Delete ping ids from db table after fetching all in an Json object array
				try
				{
					//call method to iterate through rows and build comma separated string of ids
					String commaSeparatedIds = getCommaSeparatedIds(rows);
	
					//delete ids in 'id,id,id,id' format (all from this serverUrl!)
					dbApi.smpDeleteSentPings(commaSeparatedIds);
				}
				catch (Exception e)
				{
					//Possible NullPointerException
					logger.error(e);
				}
				//------------------------------------------------------------

				//Split all found rows over several threads
				splitRowsOverThreads(serverUrl, rows, smp_webservice_max_heartbeats_per_transfer);
			}
		}
		catch (SQLException e)
		{
			logger.error("Error connecting database", e);
			return;
		}
		catch (Exception e)
		{
			logger.error("Error", e);
			return;
		}
		finally
		{
			if(dbApi != null)
			{
				dbApi.shutdown();
			}
			// The interval is reset even after an error or when the table was empty.
			resetIntervalTime();
		}
	}

	/**
	 * Ids 3, 7 and 9 give "3,7,9", and an empty list gives "". A missing Id is joined as "null" by
	 * string concatenation.
	 */
	String getCommaSeparatedIds(List<Map<String,String>> rows)
	{
		String result = "";
		
		Map<String,String> row = null;
		
		for(int n=0; n<rows.size(); n++)
		{
			row = rows.get(n);
			// Get the single id for next row in the result set
			String id = row.get("Id");
			
			result = result + id;
			if(n < rows.size()-1)
				result = result + ",";
		}
		return result;
	}

	//--------------------------------------------------------------
	// Here we take all found rows and split them peacewise into threads
	//--------------------------------------------------------------
	private void splitRowsOverThreads(String serverUrl, List<Map<String,String>> rows, int pingsPerThread)
	{
		logger.info("Starting thread splitting (" + rows.size() + " ids found)");

		int startPos = 0;
		int maxPos = rows.size();	// We will compare this number to our start position
		int threadNr = 1;
		
		while(startPos < maxPos)
		{
			// Chunks of pingsPerThread rows: 250 rows at 100 give 0..100, 100..200 and 200..250.
			// pingsPerThread must be above zero, or startPos never advances.
			int endPos = startPos + pingsPerThread;
			if(endPos > maxPos)
			{
				endPos = maxPos;
			}
			
			// subList is a view of rows, so rows must not be structurally changed while the
			// workers read their sections.
			List<Map<String, String>> rowSection = rows.subList(startPos, endPos);

			//construct a class instance with parameters set
			SmpPingBufferSenderThread sender = new SmpPingBufferSenderThread(logger,
					rowSection,
					serverUrl,
					intPing_ConnectTimeoutMillisecs,
					intPing_ReadTimeoutMillisecs,
					username, 
					password);
			
			threadPool.execute(sender);
			logger.info("Thread("+threadNr+") started with interval ("+startPos+".."+endPos+") to serverUrl = "+serverUrl);
			
			startPos += pingsPerThread;
			threadNr++;
		}
		
		if(threadPool instanceof ThreadPoolExecutor)
		{
			// getActiveCount is an approximate count of threads running tasks, not the pool size.
			logger.debug("Thread Pool size is now " + ((ThreadPoolExecutor)threadPool).getActiveCount());
		}
		
		logger.info("End of thread splitting");
	}
	
	public void stop()
	{
		running = false;
	}
}
