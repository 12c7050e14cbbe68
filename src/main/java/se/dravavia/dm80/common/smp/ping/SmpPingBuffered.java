package se.dravavia.dm80.common.smp.ping;

import java.sql.SQLException;

import org.json.JSONObject;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

//
// This handles BUFFERED ping data (used when instant sending ping to server is turned off)
//
public class SmpPingBuffered
{
	private String dbPassword = "<DB_PASSWORD>";					// Default password
	private String dbUrl = "jdbc:mariadb://localhost:3306/stt";		// Default db url
	private String dbUser = "sttdbuser";							// Default db user name
	private SttLogger logger;
	
	public SmpPingBuffered(SttLogger logger)
	{
		this.logger = logger;
	}
	
	/**
	 * Stores one ping as JSON text with its server URL for SmpPingBufferSender to pick up. On a
	 * database error the ping is logged and not stored.
	 */
	public void add(JSONObject pingData, String serverUrl)
	{
		DbApi dbApi = null;
		try
		{
			dbApi = new DbApi(dbUrl, dbUser, dbPassword);
			if(pingData == null)
			{
				logger.debug("5 pingData is null");
				return;
			}
			dbApi.smpAddBufferedPing(pingData.toString(), serverUrl);
		}
		catch (SQLException e)
		{
			logger.info("Error because: " + e.getMessage());
		}
		finally
		{
			if(dbApi != null)
			{
				// Shut down only if the connection opened.
				dbApi.shutdown();
			}
			dbApi = null;
		}
	}
}
