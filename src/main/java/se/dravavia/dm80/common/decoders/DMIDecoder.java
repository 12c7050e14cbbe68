/*
 * Builds an alarm message for a given alarm code without parsing raw data: the protocol type is
 * fixed at 100 under protocol id 1, and everything else comes from the database.
 * decodeAlarmMessage opens one connection and takes the alarm time and a new serial number from
 * it. It then translates the fixed type, fills priority, texts, sound file, description and voice
 * mode, and its finally block shuts the connection down. A private helper does the same type
 * translation on its own connection and returns -1 when the lookup fails.
 */
package se.dravavia.dm80.common.decoders;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;

public class DMIDecoder
{
	
	
	public static final int ALARMTYPE_MEDICAL =	10;
	public static final int ALARMTYPE_PRESENCE = 31; 
	public static final int ALARMTYPE_READY = 33;
	public static final int ALARMTYPE_TEST = 71; 
	public static final int ALARMTYPE_ACTION = 36; 

	

	/**
	 * Lookup protocoltype's alarm type translation to global sttalarmtype. If the lookup
	 * fails, -1 will be returned. 
	 * @param mylogger
	 * @param sttAlarmType
	 * @return A global (translated) alarm type
	 */
	private static int convertToGeneralAlarmType(SttLogger mylogger, int protocolID, int sttAlarmType)
	{
		// Stays -1 when either lookup exception is caught and logged; the exception does not reach
		// the caller.
		int returnType = -1; 
		DbApi dbApi = null;
		String dbPassword = "<db-password>";
		String dbUrl = "jdbc:mariadb://localhost:3306/stt";
		String dbUser = "sttdbuser";
		
		try
		{
			dbApi = new DbApi(dbUrl, dbUser, dbPassword);
        	returnType = dbApi.getGeneralAlarmTypeID(protocolID, sttAlarmType);
		}
		catch(SQLException e1)
		{
			mylogger.error("Kunde inte h\ufffdmta alarmtype pga: " + e1.getMessage());
		}
		catch(SttException e2)
		{
			mylogger.error("Kunde inte h\ufffdmta alarmtype pga: " + e2.getMessage());
		}
		
		if (dbApi != null)
		{
			dbApi.shutdown();
		}
		dbApi = null;
		
		return returnType;
	}
	


	
	
	/**
	 * The caller's alarmCode is stored unchanged. SQLException and SttException propagate to the
	 * caller, but the connection is still shut down in finally.
	 */
	public static AlarmMessage decodeAlarmMessage(SttLogger logger, String alarmCode, int languageID) throws SQLException, SttException
	{
		
		
		DbApi dbApi = null;
		AlarmMessage message = null;
		
		try
		{
			int alarmTypeInProtocol = 100;
			int generalAlarmTypeId = 0;
			String dbPassword = "<db-password>";
			String dbUrl = "jdbc:mariadb://localhost:3306/stt";
			String dbUser = "sttdbuser";
			
			dbApi = new DbApi(dbUrl, dbUser, dbPassword);
			 
			// The alarm time comes from dbApi.getCorrectedCurrentDate instead of being passed in
			// by the caller.
			Date timeOfAlarmCall = dbApi.getCorrectedCurrentDate();

			
			String alarmSerialNumber = dbApi.getNewAlarmNr();
			generalAlarmTypeId = dbApi.getGeneralAlarmTypeID(1, alarmTypeInProtocol);
			message = new AlarmMessage(1, 1, new char[1]);
			 
			logger.debug("generalAlarmTypeId " + generalAlarmTypeId);
			Map<String, String> details = dbApi.getAlarmtypeDetails(generalAlarmTypeId);
			// Priority defaults to 2 when no details map exists or its AlarmPriority is missing or
			// not an integer.
			int alarmPrio = 2;
			
			if (details != null)
			{
				logger.debug("getAlarmtypeDetails: " + details.get("DisplayText") + " " + details.get("PagerText"));
				
				try
				{
					alarmPrio = Integer.parseInt(details.get("AlarmPriority"));
				}
				catch(NumberFormatException nfe) {}
				
				message.setDisplaytext(details.get("DisplayText"));
				message.setPagerText(details.get("PagerText"));
				message.setSoundfilename(details.get("SoundFile"));
			}
			
			message.setAlarmPrio(alarmPrio);
			
			 
			message.setAlarmInfo(timeOfAlarmCall, generalAlarmTypeId, Integer.toString(alarmTypeInProtocol), alarmCode);


			message.setAlarmSerialNumber(alarmSerialNumber);
			logger.debug("message.alarmserialnumber = " + message.getAlarmSerialNumber());
			AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(1, generalAlarmTypeId, languageID);
			message.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());
			message.setVoiceMode(alarmTypeInfo.getVoiceMode());

			
		}
		catch(SQLException se1)
		{
			throw se1;
		}
		finally
		{
			// dbApi is null only if its constructor threw; this block runs both on success and on
			// any exception.
			if (dbApi != null)
			{
				dbApi.shutdown();
			}
			dbApi = null;
			
		}
		
		return message;

	}
	
	
	



}
