package se.dravavia.dm80.common.decoders;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.utility.StringUtils;

/**
 * Shared lookups that use a DbApi owned by the caller. Nothing here shuts it down.
 */
public class DecoderHelper {
	

	/**
	 * Lookup protocoltype's alarm type translation to global sttalarmtype. Database errors
	 * are logged and rethrown. 
	 * @param mylogger
	 * @param sttAlarmType
	 * @return A global (translated) alarm type
	 */
	static int convertToGeneralAlarmType(SttLogger mylogger, 
			int protocolID, 
			int sttAlarmType,
			DbApi dbApi) throws SQLException, SttException
	{
		// Errors are rethrown, so -1 comes back only if getGeneralAlarmTypeID returns it.
		int returnType = -1;
		 
		try
		{
			returnType = dbApi.getGeneralAlarmTypeID(protocolID, sttAlarmType);
		}
		catch(SQLException e1)
		{
			mylogger.error("Kunde inte h\u00e4mta alarmtype pga: " + e1.getMessage());
			throw e1;
		} 
		catch (SttException e2) 
		{
			mylogger.error("Kunde inte h\u00e4mta alarmtype pga: " + e2.getMessage());
			throw e2;
		}
		
		return returnType;
	}
	
	/**
	 * Check if the alarm code matches an entry in TranslateAlarmCodes.
	 * @param alarmCode Alarm code to look up
	 * @param dbApi Database connection to use
	 * @param logger Logger of the caller
	 * @return 
	 */
	static boolean shouldAlarmTypeBeTranslated(String alarmCode, DbApi dbApi, SttLogger logger) 
	{
		// The incoming code is the LIKE subject and the stored AlarmCode is the pattern, so stored
		// rows may use % and _ wildcards.
		String query = 	"SELECT * from TranslateAlarmCodes WHERE ? like AlarmCode";
		
		try 
		{
			try ( PreparedStatement ps = dbApi.testConAndPrepareStatement(query) ) 
			{
				ps.setString(1, alarmCode);

				try (ResultSet rs = ps.executeQuery()) {

					// Returns true only when the first matching row has a non-empty AlarmCode. SQL
					// errors are logged and give false.
					if (rs.next())
					{
						final String result = rs.getString("AlarmCode");
						return !StringUtils.isNullOrEmpty(result);
					}
					else
					{
						return rs.next(); // Returns false
					}
				}
				
			}
		}
		catch(SQLException e)
		{
			logger.error(e);
		}
		
		return false;
	}
	
}
