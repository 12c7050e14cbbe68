package se.dravavia.dm80.common.decoders;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import se.dravavia.dm80.common.AlarmSwitch;
import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.SttProtocol;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.AlarmMessageWithData;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.messages.MessageException;

public class SttDecoder {
	public static final int STT_ALARMTYPE_MEDICAL = 10;
	public static final int STT_ALARMTYPE_PRESENCE = 31;
	public static final int STT_ALARMTYPE_READY = 33;
	public static final int STT_ALARMTYPE_ACTION = 36;
	public static final int STT_ALARMTYPE_TEST = 71;
	
	  /**
	   * Each call opens its own DbApi and always shuts it in finally. SQL and Stt errors are
	   * logged and then rethrown to the caller.
	   */
	  private static int convertToGeneralAlarmType(SttLogger mylogger, int protocolID, int sttAlarmType) throws SQLException, SttException {
		    int returnType = -1;
		    String dbPassword = "<db-password>";
		    String dbUrl = "jdbc:mariadb://localhost:3306/stt";
		    String dbUser = "sttdbuser";
		    DbApi dbApi = null;
		          
		    try 
		    {
		      dbApi = new DbApi(dbUrl, dbUser, dbPassword);
		      returnType = dbApi.getGeneralAlarmTypeID(protocolID, sttAlarmType);
		    }
		    catch (SQLException e) 
		    {
		      mylogger.error("Kunde inte h\ufffdmta alarmtype pga: " + e.getMessage());
		      throw e;
		    }
		    catch (SttException e) 
		    {
		      mylogger.error("Kunde inte h\ufffdmta alarmtype pga: " + e.getMessage());
		      throw e;
		    }
		    finally 
		    {
		      if (dbApi != null)
		      {
		        dbApi.shutdown();
		      }
		      dbApi = null;
		    }

		    return returnType;
		  }
	  
  /**
   * Method: decodeAlarmMessage
   *
   * Decodes an alarmmesssage
   * 
   * @param	logger			-	Logger
   * @param	rawData			-	The raw message data
   * @param	lineNumber		-	The linenumber used
   * @param	timeOfIncomingAlarmCall - The time of the incoming alarm call
   * @param	languageID		-	The language used for the alarm type description
   * 
   * @return	object="AlarmMessage"                - An alarm-message
   * @throws MessageException - Thrown with a user friendly message
   * @throws	SQLException    - Thrown if a SQL exception occurs
   */
  private static AlarmMessage decodeAlarmMessage(SttLogger logger, char[] rawData, int lineNumber, Date timeOfIncomingAlarmCall, int languageID) throws MessageException, SQLException, SttException 
  {
    int i = 0;
    String dbUrl = "jdbc:mariadb://localhost:3306/stt";
    String dbUser = "sttdbuser";
    String dbPasswd = "<db-password>";
    DbApi dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
    String alarmSerialNumber = dbApi.getNewAlarmNr();
    
    // Position 2 holds the alarm code length minus one, in hex
    checkDataLength(rawData, 2, 1);
    // This hex digit plus one gives the code length, so '0' gives 1 and 'F' gives 16. A non-hex
    // character throws NumberFormatException here, not MessageException.
    int alarmCodeLength = Integer.parseInt(String.valueOf(rawData[2]),16) + 1;
    
    char[] charAlarmCode = new char[alarmCodeLength];
		
    // The alarm type is two decimal digits at positions 3-4. It is mapped through protocol 1 to
    // the general alarm type used for every later lookup.
    int intAlarmTypeInProtocol = getTwoDigitNumberFromData(logger, rawData, 3, 10);
    
    String strAlarmTypeInProtocol = String.valueOf(intAlarmTypeInProtocol);
    
    int intGeneralAlarmType = convertToGeneralAlarmType(logger, 1, intAlarmTypeInProtocol);

    // The alarm code starts at position 7
    checkDataLength(rawData, 7, alarmCodeLength);
    for(i = 0; i < alarmCodeLength; i++)
    {
    	charAlarmCode[i] = rawData[7+i];
    }
    
    if (charAlarmCode != null) {
      String alarmCode =  String.valueOf(charAlarmCode);
			
	    // The stored copy has positions 5 and 6 blanked, so the encryption key is never kept in
	    // the message. The caller's array is left unchanged.
	    char[] rawDataWithoutEncryptionKey = rawData.clone();
	    if(rawData.length >= 7){
		    rawDataWithoutEncryptionKey[5] = 0;
		    rawDataWithoutEncryptionKey[6] = 0;
	    }
	    
      AlarmMessage message = new AlarmMessage(1, lineNumber, rawDataWithoutEncryptionKey);

      Map<String, String> details = dbApi.getAlarmtypeDetails(intGeneralAlarmType);
      // Priority 2 is the fallback when no details row exists, or when AlarmPriority is absent or
      // not a number, because parseInt(null) also throws NumberFormatException.
      int alarmPrio = 2;
      if (details != null)
      {
        try{alarmPrio = Integer.parseInt(details.get("AlarmPriority"));}catch (NumberFormatException ex){}
        message.setDisplaytext(details.get("DisplayText"));
        message.setPagerText(details.get("PagerText"));
        message.setSoundfilename(details.get("SoundFile"));
      }
      message.setAlarmPrio(alarmPrio);
      AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(1, intGeneralAlarmType, languageID);
      message.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());
      logger.debug("Slog upp voicemode=" + (alarmTypeInfo.getVoiceMode() ? "yes" : "no"));
      message.setVoiceMode(alarmTypeInfo.getVoiceMode());

      message.setAlarmInfo(timeOfIncomingAlarmCall, intGeneralAlarmType, strAlarmTypeInProtocol, alarmCode);
      message.setAlarmSerialNumber(alarmSerialNumber);
      dbApi.shutdown();
      dbApi = null;

      return message;
    } 

    throw new MessageException("Missing Alarmcode!");
  }

  /**
   * Method: decodeAlarmMessageWithData
   *
   * Desc: Decodes an alarmmesssage with data
   * 
   * @param	logger			-	Logger
   * @param	rawData 		-	The raw message data
   * @param	lineNumber		-	The linenumber used
   * @param	timeOfIncomingAlarmCall - The time of the incoming alarm call
   * @param	languageID		-	The language used for the alarm type description
   * 
   * @return	object="AlarmMessageWithData"                - An alarm-message with data
   * @throws MessageException - Thrown with a user friendly message
   * @throws	SQLException    - Thrown if a SQL exception occurs
   */
  private static AlarmMessageWithData decodeAlarmMessageWithData(SttLogger logger, char[] rawData, int lineNumber, Date timeOfIncomingAlarmCall, int languageID) throws MessageException, SQLException, SttException 
  {
    int i = 0;
    long relativeTime = 0;
        
    String field1 = "";
    String field2 = "";
    String field3 = "";
    String field4 = "";

    String dbUrl = "jdbc:mariadb://localhost:3306/stt";
    String dbUser = "sttdbuser";
    String dbPasswd = "<db-password>";
    DbApi dbApi = new DbApi(dbUrl, dbUser, dbPasswd);
    String alarmSerialNumber = dbApi.getNewAlarmNr();

    
    // In this layout the alarm type is at positions 2-3 in decimal, and the block 1 size is at
    // positions 6-7 in hex. Each later block is preceded by its own two hex length digits, so any
    // block can be at most 255 characters.
    int intAlarmTypeInProtocol = getTwoDigitNumberFromData(logger, rawData, 2, 10);
      
    String strAlarmTypeInProtocol = String.valueOf(intAlarmTypeInProtocol);
      
    int intGeneralAlarmType = convertToGeneralAlarmType(logger, 1, intAlarmTypeInProtocol);
    
    // alarmBlockSize1 is given in number of characters in alarmcode
    int alarmBlockSize1 = getTwoDigitNumberFromData(logger, rawData, 6, 16);
    
    i = 8; // Start at 8, the first byte corresponding to the alarmcode block begins.

    if(alarmBlockSize1 > 0)
    {
	    checkDataLength(rawData, i, alarmBlockSize1);
	    char[] dataBlock1 = new char[alarmBlockSize1];
	    System.arraycopy(rawData, i, dataBlock1, 0, alarmBlockSize1);
	    i += alarmBlockSize1;

	    String alarmCode = String.valueOf(dataBlock1);
	    
        // field1 to field4 keep the raw text of blocks 1 to 4 as it was received.
        field1 = String.valueOf(dataBlock1);
	    
	    // Time, relative ...
	    int alarmBlockSize2 = getTwoDigitNumberFromData(logger, rawData, i, 16);
	    
        // Step past the two length digits to the start of block 2.
        i += 2;

        Date actualTimeOfAlarm;
        // Only general types 6, 7 and 40 use the relative time and person blocks, and each of
        // these blocks must be non-empty for them. For other types the blocks are skipped and the
        // call time is used as the alarm time.
        if ((intGeneralAlarmType == 6)  ||
        		(intGeneralAlarmType == 7) ||
        		(intGeneralAlarmType == 40))
	    {
	        if(alarmBlockSize2 > 0)
	        {
			    checkDataLength(rawData, i, alarmBlockSize2);
			    char[] dataBlock2 = new char[alarmBlockSize2];
			    System.arraycopy(rawData, i, dataBlock2, 0, alarmBlockSize2);

			    logger.debug("Data for relativeTime: charblock with len: " + dataBlock2.length + " and characters(made a String): " + String.valueOf(dataBlock2));
        
		       // Block 2 must hold decimal digits only. Anything else throws
		       // NumberFormatException, which is not wrapped.
		       relativeTime = Long.parseLong(String.valueOf(dataBlock2));
		       
		       field2 = String.valueOf(dataBlock2);

		    
			 // Calculate the real time of the alarm
		       
			 logger.debug("Time of incoming alarm call = " + timeOfIncomingAlarmCall);
		     long timeInMilliseconds = timeOfIncomingAlarmCall.getTime();

			 logger.debug("relativeTime=" + relativeTime);
		     // Worked example: 65530 is at or above the threshold 65296, so it is read as 65536 -
		     // 65530 = 6 minutes after the call, and 360000 ms are added. A value of 15 is read as
		     // 15 minutes before the call, and 900000 ms are subtracted.
		     if(relativeTime >= (65536L - 240L)) // Values in the top 240 of the 16-bit range count as minutes after the call
		     {
		            timeInMilliseconds += ((65536L - relativeTime) * 60 * 1000); 
		            // From here relativeTime holds only the minute distance, with no sign. A
		            // stored 6 alone does not say whether the alarm came before or after the call.
		            relativeTime = 65536L - relativeTime;
		     }
		     else // Otherwise the value is minutes before the call
		     {
		        timeInMilliseconds -= (relativeTime * 60 * 1000); 
		     }
		    
		     actualTimeOfAlarm = new Date(timeInMilliseconds);
		     logger.debug("actualTimeOfAlarm = " + actualTimeOfAlarm);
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
        
        // The offset moves past block 2 even when it was not parsed, so block 3 is found at the
        // same place for every alarm type.
        i += alarmBlockSize2;
        
        // Person identifier
        int alarmBlockSize3 = getTwoDigitNumberFromData(logger, rawData, i, 16);

        String personalId = "";
        i += 2;
        if ((intGeneralAlarmType == 6) ||
        		(intGeneralAlarmType == 7) ||
        		(intGeneralAlarmType == 40))
        {
	        if(alarmBlockSize3 > 0)
	        {
	        		  
			    checkDataLength(rawData, i, alarmBlockSize3);
			    char[] dataBlock3 = new char[alarmBlockSize3];
		        System.arraycopy(rawData, i, dataBlock3, 0, alarmBlockSize3);
		        personalId = String.valueOf(dataBlock3);
		        
		        field3 = String.valueOf(dataBlock3);		
	        }
	        else
	        {
	          throw new MessageException("Missing field for personal Id");
	        }
        }
        i += alarmBlockSize3;

        
        // Adjusted time or action identifier
        int alarmBlockSize4 = getTwoDigitNumberFromData(logger, rawData, i, 16);

        String adjustedTime = "";
        String actionNumber = "";
        i += 2;
        // Block 4 holds the adjusted time for types 6 and 7, and the action number for type 40.
        // For any other type it is read for its length only and then ignored.
        if ((intGeneralAlarmType == 6) ||
        		(intGeneralAlarmType == 7))
        {
  	        if(alarmBlockSize4 > 0)
  	        {
  	    		    checkDataLength(rawData, i, alarmBlockSize4);
  	    		    char[] dataBlock4 = new char[alarmBlockSize4];
  	    	        System.arraycopy(rawData, i, dataBlock4, 0, alarmBlockSize4);
  	    	        adjustedTime = String.valueOf(dataBlock4);
  	    	        
  			        field4 = String.valueOf(adjustedTime);
  	        	
  	        }
  	        else
  	        {
  	          throw new MessageException("Missing field for personal Id");
  	        }
        }
        else if (intGeneralAlarmType == 40)
        {
	        if(alarmBlockSize4 > 0)
	        {
  	    		    checkDataLength(rawData, i, alarmBlockSize4);
  	    		    char[] dataBlock4 = new char[alarmBlockSize4];
  	    	        System.arraycopy(rawData, i, dataBlock4, 0, alarmBlockSize4);
  	    	        actionNumber = String.valueOf(dataBlock4);
  	    	        
  			        field4 = String.valueOf(actionNumber);
  	        	
  	        }
  	        else
  	        {
  	          throw new MessageException("Missing field for personal Id");
  	        }
        }

        char[] rawDataWithoutEncryptionKey = rawData.clone();
        if(rawData.length >= 7)
        {
		    rawDataWithoutEncryptionKey[5] = 0;
		    rawDataWithoutEncryptionKey[6] = 0;
        }
        
        AlarmMessageWithData message = new AlarmMessageWithData(1, lineNumber, rawDataWithoutEncryptionKey);

        Map<String, String> details = dbApi.getAlarmtypeDetails(intGeneralAlarmType);
        int alarmPrio = 2;
        if (details != null)
        {
          try{alarmPrio = Integer.parseInt(details.get("AlarmPriority"));}catch (NumberFormatException e){}
          message.setDisplaytext(details.get("DisplayText"));
          message.setPagerText(details.get("PagerText"));
          message.setSoundfilename(details.get("SoundFile"));
        }
        AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(1, intGeneralAlarmType, languageID);
        message.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());

        message.setAlarmPrio(alarmPrio);
        message.setAlarmInfo(actualTimeOfAlarm, 
  		  				  intGeneralAlarmType,
  		  				  strAlarmTypeInProtocol, 
  		  				  alarmCode, 
  		  				  alarmSerialNumber, 
  		  				  personalId,
	  		  				  adjustedTime,
  		  				  actionNumber,
  		  				  relativeTime,
  		                      field1, field2, field3, field4, null, null 
  		  				  );

  		dbApi.shutdown();
  	    dbApi = null;

        return message;
    } 
    else { // Alarmblocksize is zero
    	throw new MessageException("Message isco missing size of datablock 1");
    }
  }
    

  /*************************************************************
   * Method: decodeFromDtmfMessage
   *
   * Decodes a dtmf string into a message
   * 
   * @param	mylogger			-	Logger
   * @param	dtmfMessageString			-	The message to decode
   * @param	int lineNumber	-	The linenumber used
   * @param	object={@link Date}           - The time of the incoming alarm call
   * @param	int languageID	-	The language used for the alarm type description
   * 
   * @return	object="GenericMessage"                - The decoded message
   * @throws MessageException - Thrown by concrete decoder or for an unhandled message type
   * @throws	SQLException    - Thrown by concrete decoder(s) if a SQL exception occurs
   */

	public static GenericMessage decodeFromDtmfMessage(SttLogger mylogger, String dtmfMessageString, int lineNumber, Date timeOfIncomingAlarmCall, int languageID) throws MessageException, SQLException, SttException {

		GenericMessage message;
		
		char[] dtmfMessage = dtmfMessageString.toCharArray();
		// Only plain alarms and alarms with data are decoded. Every other message type is rejected
		// with a MessageException.
		AlarmSwitch.AlarmSwitchMessageType messageType = SttProtocol.checkMessageType(dtmfMessage);
		switch (messageType){
		case ALARM_MESSAGE:
			mylogger.debug("alarm_message");
			message = decodeAlarmMessage(mylogger, dtmfMessage, lineNumber, timeOfIncomingAlarmCall, languageID);
			break;
		
		case ALARM_MESSAGE_WITH_DATA:
			mylogger.debug("alarm_message_with_data");
			message = decodeAlarmMessageWithData(mylogger, dtmfMessage, lineNumber, timeOfIncomingAlarmCall, languageID);
			break;
		default:
			throw new MessageException("decodeFromDtmfMessage(): Unhandled messagetype");
		}
		
		return message;
	}
	
 
  /**
   * This requires offset + length <= data.length and rejects negative values. With data of length
   * 10, offset 7 and length 3 pass, while length 4 fails.
   */
  private static void checkDataLength(char[] data, int offset, int length) throws MessageException {
    if (offset < 0 || length < 0 || data.length < offset + length)
    {
      throw new MessageException("Missing datafield!");
    }
  }

  /**
   * Method: getTwoDigitNumberFromData
   *
   * Decodes an int (2 digit number) from a char array
   * 
   * @param	mylogger			-	Logger
   * @param	char data	- the data
   * @param	int offset	- the start position
   * @param	int baseOfConversion - The radix used to read the data
   * 
   * @return	int               - The decoded number
   * @throws MessageException - Thrown with a user friendly message
   */
   private static int getTwoDigitNumberFromData(SttLogger mylogger, char[] data, int offset, int baseOfConversion) throws MessageException {
	 // Exactly two characters at offset are parsed in the given radix, so "1A" in base 16 gives
	 // 26. A sign character is accepted by parseInt, so "-1" gives -1.
	 if(data.length < offset+2)
	 {
	   throw new MessageException("Missing datafield!");
	 }

	 char[] charTypeOfAlarm = new char[2];
	 System.arraycopy(data, offset, charTypeOfAlarm, 0, 2);
	
	 if (charTypeOfAlarm != null) {
	      try 
	      {
			return Integer.parseInt(String.valueOf(charTypeOfAlarm),baseOfConversion);
	      } 
	      catch (NumberFormatException e) 
	      {
	    	  mylogger.debug("indata:" + String.valueOf(charTypeOfAlarm));
	    	  e.printStackTrace();
			  // A parse failure is wrapped so that callers only need to handle MessageException
			  // for malformed digits.
			  throw new MessageException("Not a valid decimal-number!", e);
	      }
	    }

	    throw new MessageException("Missing datafield!");
	  }
}
