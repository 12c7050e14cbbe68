/*
 * Turns a DTMF digit string received on an alarm line into an alarm message for the antenna
 * protocol. decodeFromDtmfMessage classifies the characters through
 * AntennaProtocol.checkMessageType and hands them to one of two private decoders. One handles a
 * plain alarm whose code follows the type digits; the other handles an alarm with up to four
 * length-prefixed data blocks. Both read the protocol's alarm type as two decimal digits and
 * translate it to a general alarm type over a separate short-lived database connection. They then
 * fill priority, texts, sound file, description and a new serial number from their own connection,
 * which they shut down before returning the message.
 */
package se.dravavia.dm80.common.decoders;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import se.dravavia.dm80.common.AlarmSwitch;
import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.AntennaProtocol;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.AlarmMessageWithData;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.messages.MessageException;

public class AntennaDecoder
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
		// Stays -1 if the lookup throws SQLException or SttException; both are logged and
		// swallowed, so a database failure reaches the caller only as the value -1.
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
		
		// dbApi is still null if the constructor threw, so shutdown runs only for a connection
		// that was actually created.
		if (dbApi != null)
		{
			dbApi.shutdown();
		}
		dbApi = null;
		
		return returnType;
	}
	


	
	
	
	/**
	 * Decode an alarmcall into an alarm message. 
	 * The two characters at position 3 are the alarm type, the alarm code starts at position 5.
	 * 
	 * @param rawData
	 * @param lineNumber Number of line on which message arrived
	 * @param timeOfIncomingAlarmCall
	 * @param languageID
	 * @return
	 * @throws MessageException
	 */
	private static AlarmMessage decodeAlarmMessage(SttLogger mylogger, char[] rawData, int lineNumber, 
			Date timeOfIncomingAlarmCall, int languageID, String AntennaTyp, boolean ANTENNA_WITH_CAMILLO)
			throws MessageException, SQLException
	{
		int alarmCodeLength;
		int indexOfCharArray = 0;
		String dbUrl = "jdbc:mariadb://localhost:3306/stt";
		String dbUser = "sttdbuser";
		String dbPasswd = "<db-password>";
		
		DbApi dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
		
		// The serial number is fetched before the raw data is checked, so it is requested even for
		// input that later fails with MessageException.
		String alarmSerialNumber = dbApi.getNewAlarmNr();
		
		String alarmCode;
		
		char [] charAlarmCode = null;
	
		/**
		 * WHEN USING CAMILLO THE HANDLING DIFFERS
		 */
		if (ANTENNA_WITH_CAMILLO)		//IF This antenna handles Camillos Emergency switch.
		{
			// With ANTENNA_WITH_CAMILLO set, a fourth AntennaTyp character of '7' keeps one more
			// trailing character in the alarm code; every other case drops the last two
			// characters. AntennaTyp needs at least four characters here and in the log lines,
			// since charAt(3) is read.
			if (AntennaTyp.charAt(3) != '7')
			{
				// The code runs from index 5 up to but not including length-2: a 12-character
				// message gives length 5, and indices 5 to 9 are copied.
				alarmCodeLength = rawData.length - 7 ;
				// A message shorter than 7 characters is rejected; exactly 7 characters yields an
				// empty alarm code.
				if (alarmCodeLength < 0)
				{
					throw new MessageException("Missing Alarmcode!");
				}
	
				 
				mylogger.debug("AlarmCodeLength ....." + alarmCodeLength + " AntennaTyp " + AntennaTyp.charAt(3) + AntennaTyp);
				charAlarmCode = new char[alarmCodeLength];
				//Copy message
				indexOfCharArray = 0;
				for(int i = 5; i < (alarmCodeLength + 5); i++)
				{
					charAlarmCode[indexOfCharArray] = rawData[i];
					indexOfCharArray++;
				}
				
				if (charAlarmCode == null)
				{
					throw new MessageException("Missing Alarmcode!");
				}
				else
				{
					alarmCode = String.valueOf(charAlarmCode);
				}
				mylogger.debug("alarmCode ....." + alarmCode);
				
			}
			else
			{
				mylogger.debug("Handling Camillo");
				// Same start at index 5, but only the last character is left out: a 12-character
				// message gives a 6-character code from indices 5 to 10, and a 6-character message
				// gives an empty code.
				alarmCodeLength = rawData.length - 6;
				if (alarmCodeLength < 0)
				{
					throw new MessageException("Missing Alarmcode!");
				}
	
				 
				mylogger.debug("AlarmCodeLength ....." + alarmCodeLength +  " " + (rawData.length - 6));
				charAlarmCode = new char[alarmCodeLength];
				//Copy message
				indexOfCharArray = 0;
				for(int i = 5; i < (alarmCodeLength + 5); i++)
				{
					charAlarmCode[indexOfCharArray] = rawData[i];
					indexOfCharArray++;
				}
				
				if (charAlarmCode == null)
				{
					throw new MessageException("Missing Alarmcode!");
				}
				else
				{
					alarmCode = String.valueOf(charAlarmCode);
				}
				mylogger.debug("alarmCode ....." + alarmCode);
			}
		}
		else
		{
			// Without the flag the rule matches the non-'7' branch above: length minus 7
			// characters starting at index 5.
			alarmCodeLength = rawData.length - 7;
			if (alarmCodeLength < 0)
			{
				throw new MessageException("Missing Alarmcode!");
			}
	
			 
			mylogger.debug("AlarmCodeLength ....." + alarmCodeLength + " AntennaTyp " + AntennaTyp.charAt(3) + AntennaTyp);
			charAlarmCode = new char[alarmCodeLength];
			//Copy message
			indexOfCharArray = 0;
			for(int i = 5; i < (alarmCodeLength + 5); i++)
			{
				charAlarmCode[indexOfCharArray] = rawData[i];
				indexOfCharArray++;
			}
			
			if (charAlarmCode == null)
			{
				throw new MessageException("Missing Alarmcode!");
			}
			else
			{
				alarmCode = String.valueOf(charAlarmCode);
			}
			mylogger.debug("alarmCode ....." + alarmCode);
		}
		
		
		
		
 		//Get type of alarm, two characters at position 3
 		
 		//Char to int
 		int generalAlarmType = getTwoDigitNumberFromData(mylogger, rawData, 3, 10);
 		// Keeps the untranslated protocol type as text before generalAlarmType is overwritten by
 		// the lookup with protocol id 2. The text has no leading zero: digits "07" at indices 3
 		// and 4 give "7".
 		String alarmTypeInProtocol = String.valueOf(generalAlarmType);
 		mylogger.debug("alarmTypeInProtocol ....." + alarmTypeInProtocol);
		
 		//Lookup protocoltype's alarm type translation to global sttalarmtype
 		generalAlarmType = convertToGeneralAlarmType(mylogger, 2, generalAlarmType);
 		
 		
 		
 		

		//Create an alarm message
		AlarmMessage message = new AlarmMessage(AntennaProtocol.PROTOCOL_ID, lineNumber, new char[1]);
		
		
		
		//Set alarm priority
		Map<String, String> details = dbApi.getAlarmtypeDetails(generalAlarmType);
		
		// Priority defaults to 2 when no details map is returned or its AlarmPriority is missing
		// or not an integer; Integer.parseInt throws NumberFormatException for null too, and the
		// empty catch absorbs it.
		int alarmPrio = 2;
		
		if (details != null)
		{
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
		
 		
 		// Plain alarms use the call start time as passed in; no relative offset is applied on this
 		// path.
 		message.setAlarmInfo(timeOfIncomingAlarmCall, generalAlarmType, alarmTypeInProtocol, alarmCode);


		
		// Description and voice mode are looked up per language for the translated type under
		// AntennaProtocol.PROTOCOL_ID.
		AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(AntennaProtocol.PROTOCOL_ID, generalAlarmType, languageID);
		message.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());
		message.setVoiceMode(alarmTypeInfo.getVoiceMode());
		message.setAlarmSerialNumber(alarmSerialNumber);
		
		
		dbApi.shutdown();
		dbApi = null;
		
		return message;
	}
	
	
	
	
	
	
	
	
	
	

	
	/**
	 * STX<typ><storlek datablock 1><datablock 1><storlek datablock 2><datablock 2><storlek datablock 3><datablock 3><storlek datablock 4><datablock 4>ETXLRC
	 * 
	 * @param rawData 
	 * @param lineNumber Number of line on which message arrived
	 * @param timeOfIncomingAlarmCall
	 * @param languageID
	 * @return
	 * @throws MessageException
	 */
	private static AlarmMessageWithData decodeAlarmMessageWithData(SttLogger mylogger, char[] rawData, int lineNumber,
			Date timeOfIncomingAlarmCall, int languageID)
			throws MessageException, SQLException
	{
		int offset = 0;
		long relativeTime = 0;
		
		String alarmSerialNumber = "";
		
		String key1 = "";
		String key2 = "";
		String key3 = "";
		String key4 = "";
		
		String dbUrl = "jdbc:mariadb://localhost:3306/stt";
		String dbUser = "sttdbuser";
		String dbPasswd = "<db-password>";
		
		DbApi dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
		
		alarmSerialNumber = dbApi.getNewAlarmNr();
		
		
		
 		//Char to int
 		int generalAlarmType = getTwoDigitNumberFromData(mylogger, rawData, 2, 10);
 		// The type is two decimal digits at indices 2 and 3; the text form keeps the untranslated
 		// value before the variable is replaced by the general type.
 		String alarmTypeInProtocol = String.valueOf(generalAlarmType);
 		
		//Lookup protocoltype's alarm type translation to global sttalarmtype
 		generalAlarmType = convertToGeneralAlarmType(mylogger, 2, generalAlarmType);
 		
		// Indices 4 and 5 are not read. Block 1's size is two hex digits at indices 6 and 7, and
		// the block starts at index 8, so size "0A" covers characters 8 to 17.
		int sizeOfDateBlock1 = getTwoDigitNumberFromData(mylogger, rawData, 6, 16);
		offset = 8;

		//Get first datablock and add to message
 		if (sizeOfDateBlock1 > 0)
 		{
 			// copyDataBlock throws MessageException when the declared size runs past the end of
 			// the data.
 			char[] charAlarmCode = copyDataBlock(rawData, offset, sizeOfDateBlock1);
 			offset += sizeOfDateBlock1;
 				
 			String alarmCode = String.valueOf(charAlarmCode);
 			// key1 to key4 hold the raw text of the blocks that were used; the others stay empty
 			// strings.
 			key1 = String.valueOf(charAlarmCode);
 			
 			//Get size of second block
 			int sizeOfDateBlock2 = getTwoDigitNumberFromData(mylogger, rawData, offset, 16);
 			// Each size field is two hex characters, so offset moves 2 past it and then by the
 			// block size. With block 1 of size 5, size 2 is read at indices 13 and 14, and block 2
 			// starts at 15.
 			offset += 2;
 			
 			Date actualTimeOfAlarm = null;
 			
 			// Translated types 6, 7 and 40 require block 2 as a decimal count of minutes; any
 			// other type skips the block and keeps the call start time.
 			if ((generalAlarmType == 6) ||
 					(generalAlarmType == 7) || 
 					(generalAlarmType == 40))
 			{
 				if (sizeOfDateBlock2 > 0)
 				{
 					char[] charDateBlock2 = copyDataBlock(rawData, offset, sizeOfDateBlock2);
 					
 					/// Get minutes
 					relativeTime = Long.parseLong(String.valueOf(charDateBlock2));
 					key2 = String.valueOf(charDateBlock2);
 					
 					
 					/// Convert to actual time
 					long actualTime = timeOfIncomingAlarmCall.getTime();
 					// Values from 65296 up count as minutes after the call: 65500 becomes
 					// 65536-65500 = 36, so a call at 12:00 gives 12:36. Smaller values count back:
 					// 30 gives 11:30. relativeTime keeps the rewritten 36 and is stored in the
 					// message.
 					if (relativeTime >= 65296) //Alarms from the future, not possible. Clock set wrong?
 					{
 						relativeTime = 65536-relativeTime;
 						actualTime = actualTime + (relativeTime * 60 * 1000);
 					}
 					else //Alarms from the past.
 					{
 						actualTime = actualTime - (relativeTime * 60 * 1000);
 					}
 					
 					actualTimeOfAlarm = new Date(actualTime);
 				}
 				else
 				{
 					throw new MessageException("Missing field for relative time");
 				}
 			}
 			else
 			{
 				actualTimeOfAlarm = timeOfIncomingAlarmCall;
 			}
 			// Offset skips block 2 by its declared size even when the type did not use it, so the
 			// next size field is found either way.
 			offset += sizeOfDateBlock2;
 			
 			
 			
 			int sizeOfDateBlock3 = getTwoDigitNumberFromData(mylogger, rawData, offset, 16);
 			String personalId = "";
 			offset += 2;
 			// Block 3 is the personal id for the same three types and must be non-empty; for other
 			// types personalId stays empty.
 			if ((generalAlarmType == 6) ||
 					(generalAlarmType == 7) || 
 					(generalAlarmType == 40))
 			{
 				if (sizeOfDateBlock3 > 0)
 				{
 					char[] charDateBlock3 = copyDataBlock(rawData, offset, sizeOfDateBlock3);
 					
 					personalId = String.valueOf(charDateBlock3);
 					key3 = String.valueOf(charDateBlock3);
 				}
 				else
 				{
 					throw new MessageException("Missing field for personal Id");
 				}
 			}
 			offset += sizeOfDateBlock3;
 			
 			
 			// Every message with a block 1 must still carry the size fields for blocks 2, 3 and 4,
 			// because each read throws when fewer than two characters remain, whatever the type.
 			int sizeOfDateBlock4 = getTwoDigitNumberFromData(mylogger, rawData, offset, 16);
 			String adjustedTime = "";
 			String actionNumber = "";
 			offset += 2;
 			// Block 4 is the adjusted time for types 6 and 7 and the action number for type 40;
 			// each must be non-empty, and other types leave both strings empty.
 			if ((generalAlarmType == 6) ||
 					(generalAlarmType == 7))
 			{
 				if (sizeOfDateBlock4 > 0)
 				{
 					char[] charDateBlock4 = copyDataBlock(rawData, offset, sizeOfDateBlock4);
 					
 					adjustedTime = String.valueOf(charDateBlock4);
 					key4 = String.valueOf(adjustedTime);
 				}
 				else
 				{
 					throw new MessageException("Missing field for personal Id");
 				}
 			}
 			else if (generalAlarmType == 40)
 			{
 				if (sizeOfDateBlock4 > 0)
 				{
 					char[] charDateBlock4 = copyDataBlock(rawData, offset, sizeOfDateBlock4);
 					
 					actionNumber = String.valueOf(charDateBlock4);
 					key4 = String.valueOf(actionNumber);
 				}
 				else
 				{
 					throw new MessageException("Missing field for personal Id");
 				}
 			}
 			
 			
 			
 			
 			
 			//Create an alarm message
    		AlarmMessageWithData message = new AlarmMessageWithData(AntennaProtocol.PROTOCOL_ID, lineNumber, new char[1]);
    		
     		Map<String, String> details = dbApi.getAlarmtypeDetails(generalAlarmType);
     		
     		// Same default as the plain path: 2 unless AlarmPriority parses as an integer.
     		int alarmPrio = 2;
     		
     		if (details != null)
     		{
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
    		
     		
    		AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(AntennaProtocol.PROTOCOL_ID, generalAlarmType, languageID);
    		message.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());
     		
     		
     		
     		// The message gets the possibly shifted actualTimeOfAlarm, all decoded block strings
     		// and relativeTime; the last two arguments are null.
     		message.setAlarmInfo(actualTimeOfAlarm, generalAlarmType, alarmTypeInProtocol, alarmCode, alarmSerialNumber,
     				personalId, adjustedTime, actionNumber, relativeTime, key1, key2, key3, key4, null, null);
     		
     		
    		dbApi.shutdown();
    		dbApi = null;
     		
 			return message;
 		}
 		else
 		{
 			// A block 1 size of zero rejects the whole message.
 			throw new MessageException("Message is missing size of datablock 1");
 		}
	}
	
	
	
	/**
	 * Decode an incoming DTMF-message into right type.
	 * @param mylogger Logger of the caller
	 * @param dtmfMessageString Raw message to decode
	 * @param lineNumber Number of line on which message arrived
	 * @param timeOfIncomingAlarmCall Time alarmcall started
	 * @param languageID LanguageID of message
	 * @return Decoded message
	 * @throws MessageException
	 */
	public static GenericMessage decodeFromDtmfMessage(SttLogger mylogger, String dtmfMessageString, 
			int lineNumber, 
			Date timeOfIncomingAlarmCall, int languageID, String AntennaTyp, boolean ANTENNA_WITH_CAMILLO) 
		throws MessageException, SQLException
	{
		char[] dtmfMessage = dtmfMessageString.toCharArray();
		
		// checkMessageType picks the decoder from the whole character array; any type besides the
		// two alarm kinds ends in the default branch and throws.
		AlarmSwitch.AlarmSwitchMessageType messageType = 
			AntennaProtocol.checkMessageType(dtmfMessage);
		
		GenericMessage message;
		switch (messageType) 
		{
			case ALARM_MESSAGE:
				mylogger.debug("ALARM_MESSAGE");
				// Only this path receives AntennaTyp and the ANTENNA_WITH_CAMILLO flag; the data
				// variant does not use them.
				message = decodeAlarmMessage(mylogger, dtmfMessage, lineNumber, timeOfIncomingAlarmCall, languageID, AntennaTyp, ANTENNA_WITH_CAMILLO);
				break;
			case ALARM_MESSAGE_WITH_DATA:
				mylogger.debug("ALARM_MESSAGE_WITH_DATA");
				message = decodeAlarmMessageWithData(mylogger, dtmfMessage, lineNumber, 
						timeOfIncomingAlarmCall, languageID);
				break;
			default:
				throw new MessageException("decodeFromDtmfMessage(): Unhandled messagetype");
		}
		return message;
	}
	
	

	
	

	/**
	 * Get a number from the incoming data, at given position. The parameter "baseOfConversion" tells the 
	 * radix; 16, 10 or some other. 
	 * @param data
	 * @param offset
	 * @param baseOfConversion
	 * @return
	 */
	private static char[] copyDataBlock(char[] data, int offset, int size) throws MessageException
	{
		// The bound test is written as data.length - offset < size so it does not overflow. With
		// 20 characters, offset 8 and size 15, only 12 remain and it throws; size 0 returns an
		// empty array.
		if (size < 0 || offset < 0 || data.length - offset < size)
		{
			throw new MessageException("Missing datafield!");
		}
		char[] block = new char[size];
		System.arraycopy(data, offset, block, 0, size);
		return block;
	}

	/**
	 * Reads exactly two characters at offset and parses them in the given radix: "1F" is 31 in
	 * base 16, "07" is 7 in base 10. Integer.parseInt also accepts a leading sign, so "-1" yields
	 * -1. Short input and non-numeric text both become MessageException.
	 */
	private static int getTwoDigitNumberFromData(SttLogger mylogger, char[] data, int offset, int baseOfConversion) throws MessageException
	{
		int number;
		
		// Needs offset+2 characters: offset 6 on a 7-character message throws.
		if (data.length < offset+2)
		{
			throw new MessageException("Missing datafield!");
		}
		
 		char[] charTypeOfAlarm = new char[2];
 		System.arraycopy(data, offset, charTypeOfAlarm, 0, 2);
 		
 		//Typecheck input
 		if (charTypeOfAlarm != null)
 		{
 			try
 			{

 				number = Integer.parseInt(String.valueOf(charTypeOfAlarm), baseOfConversion);
 			}
 			catch(NumberFormatException e)
 			{
 				mylogger.debug("indata:" + String.valueOf(charTypeOfAlarm));
 				e.printStackTrace();
 				throw new MessageException("Not a valid decimal-number!", e);
 			}
 		}
 		else
 		{
 			throw new MessageException("Missing datafield!");
 		}
 		
		return number;
	}
}
