/*
 * Turns raw IPACS frames into alarm messages. Each public decode method opens its own database
 * connection and parses the tagged record block at byte offset 16 with getIpacsInfo. It then maps
 * the protocol alarm type to a general alarm type through convertToGeneralAlarmType, which opens a
 * second short-lived connection. Priority, texts and type information for the message come from
 * the database. The three decode variants differ in the message class they build and in which
 * parsed relative times they turn into absolute dates. Each connection is shut down in a finally
 * block, so it is released on both return and exception.
 */
package se.dravavia.dm80.common.decoders;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import se.dravavia.dm80.common.AlarmTypeInfo;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.TranslatedAlarmType;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.AlarmMessageWithData;
import se.dravavia.dm80.common.messages.IpacsMessage;
import se.dravavia.dm80.common.messages.MessageException;
import se.dravavia.dm80.common.utility.StringUtils;

/**
 * Decodes incoming IPACS messages into alarm messages
 *
 */
public class IpacsDecoder
{

  /**
   * Builds a plain AlarmMessage for an incoming IPACS call. alarmOriginType selects protocol 6
   * (when system parameter "40" is "true" and the origin is not 1) or protocol 4, and origins 2
   * and 3 mark the message as GSM voice. Database and parse failures propagate as the declared
   * exceptions after the connection is closed.
   */
  public static AlarmMessage decodeAlarmMessage(SttLogger logger, int alarmType, byte[] rawData,
          int alarmOriginType)
          throws SQLException, SttException, MessageException
  {
    DbApi dbApi = null;
    TranslatedAlarmType translatedAlarmType;

    String strAlarmTypeInProtocol;
    String alarmSerialNumber;
    int intAlarmType;
    int intGeneralAlarmType;
    // Starts as protocol 4 and becomes 6 only under the split rule below; the chosen value drives
    // translation and the message header.
    int protocolID = 4;
    String alarmCode;
    IpacsMessage ipacs;

    String mariaDBPassword = "CHANGE_ME";
    String mariaDBAdress = "jdbc:mariadb://localhost:3306/stt";
    String mariaDBUserName = "sttdbuser";

    try
    {
    dbApi = new DbApi(mariaDBAdress, mariaDBUserName, mariaDBPassword);

    // This first parse only supplies the alarm code that decides whether translation applies; the
    // record block is parsed again further down, with a fallback offset.
    ipacs = getIpacsInfo(rawData, 16, logger);

    alarmCode = ipacs.alarmCode;

    Date currentDate = dbApi.getCorrectedCurrentDate();
    alarmSerialNumber = dbApi.getNewAlarmNr();
    intAlarmType = alarmType;


    logger.debug("OK 4 " + new String(rawData));
    strAlarmTypeInProtocol = Integer.toString(intAlarmType);
    logger.debug("OK 3" + Integer.toHexString(alarmType) + " " + strAlarmTypeInProtocol);

    // the alarm type is read as its hexadecimal digits
    String test = Integer.toHexString(alarmType);

    // Worked example: alarmType 0x25 (37) gives "25" and then 25. A value whose hex form contains
    // a letter, such as 0x1A giving "1a", makes parseInt throw NumberFormatException.
    intAlarmType = Integer.parseInt(test);

    // Origin 1 stays on protocol 4 even with split enabled, which matches the branch further down
    // that converts its general alarm type with protocol 4.
    if ((dbApi.SystemParameter("40").equalsIgnoreCase("true")) && (alarmOriginType != 1))
    { // split IPACS is activated

      protocolID = 6;
    }


    logger.debug("SPLIT : " + protocolID);


    if (DecoderHelper.shouldAlarmTypeBeTranslated(alarmCode, dbApi, logger))
    {
      // Translation is keyed by the chosen protocolID, so split calls use protocol 6 mappings. The
      // translated value replaces intAlarmType both for the general-type lookup and for the
      // protocol string.
      translatedAlarmType = dbApi.translateAlarmType(intAlarmType, protocolID);
      intAlarmType = translatedAlarmType.alarmType;
    }

    strAlarmTypeInProtocol = Integer.toString(intAlarmType);

    logger.debug("OK 3,5" + intAlarmType);

    logger.debug("Split IPACS protocol " + dbApi.SystemParameter("40"));

    // The protocol passed for conversion mirrors the split rule at the start: 6 only when split is
    // on and the origin is not 1, otherwise 4.
    if (dbApi.SystemParameter("40").equalsIgnoreCase("true"))
    {
      logger.debug("Split IPACS protocol");


      if (alarmOriginType == 1)
      {

        intGeneralAlarmType = convertToGeneralAlarmType(logger, 4, intAlarmType);
      }
      else
      {
        intGeneralAlarmType = convertToGeneralAlarmType(logger, 6, intAlarmType);
      }
    }
    else
    {

      intGeneralAlarmType = convertToGeneralAlarmType(logger, 4, intAlarmType);

    }

    logger.debug("OK 2 generalAlarmType = " + intGeneralAlarmType);


    // The record block normally starts at offset 16; if that parse yields a null or empty alarm
    // code, offset 21 is tried instead.
    ipacs = getIpacsInfo(rawData, 16, logger);
    if (StringUtils.isNullOrEmpty(ipacs.alarmCode))
    {

      ipacs = getIpacsInfo(rawData, 21, logger);
    }

    alarmCode = ipacs.alarmCode;

    // Remove end characters from alarmCode
    alarmCode = alarmCode.trim();


    logger.debug("OK 1 " + ipacs.alarmCode + " " + ipacs.eventTime + " " + ipacs.Action + " " + ipacs.adjustedTime + " " + ipacs.PersonalID + " " + ipacs.Action);

    // Uses line number 0 and a one-character comparison buffer, unlike the WithData variants,
    // which carry the whole frame as chars.
    AlarmMessage message = new AlarmMessage(protocolID, 0, new char[1]);

    Map<String, String> details = dbApi.getAlarmtypeDetails(intGeneralAlarmType);
    // Priority falls back to 2 when there is no details row or when AlarmPriority is missing or
    // non-numeric, since Integer.parseInt throws NumberFormatException for null as well as for bad
    // text.
    int alarmPrio = 2;
    if (details != null)
    {
      try{
        alarmPrio = Integer.parseInt(details.get("AlarmPriority"));
      }catch(NumberFormatException ignore){

      }

      message.setDisplaytext(details.get("DisplayText"));
      message.setPagerText(details.get("PagerText"));
      message.setSoundfilename(details.get("SoundFile"));

    }
    message.setAlarmPrio(alarmPrio);



    if ((alarmOriginType == 2) || (alarmOriginType == 3))
    {
      message.setipacsGSMvoice(true);
    }
    else
    {
      message.setipacsGSMvoice(false);
    }

    logger.debug("OK 8 " + intGeneralAlarmType + " " + 4);

    // Type info is looked up with protocol 4 and language argument 9 whatever protocolID was
    // chosen above; its voice-mode flag is copied onto the message.
    AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(4, intGeneralAlarmType, 9);
    message.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());

    logger.debug("Slog upp voicemode=" + (alarmTypeInfo.getVoiceMode()?"yes":"no"));
    message.setVoiceMode(alarmTypeInfo.getVoiceMode());

    message.setAlarmInfo(currentDate,
            intGeneralAlarmType,
            strAlarmTypeInProtocol,
            alarmCode);

    message.setAlarmSerialNumber(alarmSerialNumber);


    return message;
    }
    finally
    {
      // Runs on every exit path, including exceptions thrown partway through decoding.
      if (dbApi != null)
        dbApi.shutdown();
      dbApi = null;
    }
  }

  /**
   * Builds an AlarmMessageWithData with protocol fixed at 4 and no split handling. It carries the
   * frame as chars plus the parsed personal ID, adjusted time, action and event time, and its
   * alarm date is shifted by the event record's offset.
   */
  public static AlarmMessageWithData decodeAlarmMessageWithData(SttLogger logger, int alarmType, byte[] rawData)
          throws SQLException, SttException, MessageException
  {

    logger.debug("Inne i IPACS decodeAlarmMessageWithData");

    // new String(rawData) decodes with the platform default charset.
    char[] charArr = new String(rawData).toCharArray();

    DbApi dbApi = null;

    int intAlarmType;
    int intGeneralAlarmType;
    int unitID = 0;
    long relativeTime = 0;

    String alarmSerialNumber;
    String alarmCode = "";
    String attachedTextID = "";
    String EventNumberLabel = "";
    String IPaddress = "";
    String strAlarmTypeInProtocol;
    String originLabel = "";
    IpacsMessage ipacs;
    TranslatedAlarmType translatedAlarmType;


    String mariaDBAdress = "jdbc:mariadb://localhost:3306/stt";
    String mariaDBUserName = "sttdbuser";
    String mariaDBPassword = "CHANGE_ME";

    try
    {
    dbApi = new DbApi(mariaDBAdress, mariaDBUserName, mariaDBPassword);

    ipacs = getIpacsInfo(rawData, 16, logger);

    alarmCode = ipacs.alarmCode;

    Date currentDate = dbApi.getCorrectedCurrentDate();
    alarmSerialNumber = dbApi.getNewAlarmNr();

    String test = Integer.toHexString(alarmType);

    intAlarmType = Integer.parseInt(test);

    if (DecoderHelper.shouldAlarmTypeBeTranslated(alarmCode, dbApi, logger))
    {
      translatedAlarmType = dbApi.translateAlarmType(intAlarmType, 4);
      intAlarmType = translatedAlarmType.alarmType;

    }
    strAlarmTypeInProtocol = Integer.toString(intAlarmType);

    intGeneralAlarmType = convertToGeneralAlarmType(logger, 4, intAlarmType);

    /*
     * Convert relative time (minutes) to an absolute date;
     * values close to 65536 are wrapped negative offsets
     */
    relativeTime = ipacs.eventTime;

    logger.debug("Time of incoming alarm call = " + dbApi.getCorrectedCurrentDate());
    long timeInMilliseconds = dbApi.getCorrectedCurrentDate().getTime();
    logger.debug("timeInMilliseconds in IpcasDecoder " + timeInMilliseconds);

    // The threshold is 65296 (65536 - 240). Event times from 65296 to 65535 count as minutes
    // ahead: 65530 adds 6 minutes. Lower values count as minutes back: 30 subtracts 30 minutes
    // from the corrected current time.
    if (relativeTime >= 65536 - 240)
    {
      timeInMilliseconds += (65536 - relativeTime) * 60 * 1000;
      relativeTime = 65536 - relativeTime;
    }
    else
    {
      timeInMilliseconds -= (relativeTime) * 60 * 1000;
    }

    // From here currentDate holds the event time rather than the call time, and it is the date
    // setAlarmInfo receives.
    currentDate = new Date(timeInMilliseconds);
    logger.debug("timeInMilliseconds in IpcasDecoder " + currentDate);



    logger.debug("almost done " + ipacs.Action);


    AlarmMessageWithData message = new AlarmMessageWithData(4, unitID, charArr);

    Map<String,String> details = dbApi.getAlarmtypeDetails(intGeneralAlarmType);
    int alarmPrio = 2;
    if (details != null)
    {
      try{
        alarmPrio = Integer.parseInt(details.get("AlarmPriority"));
      }catch(NumberFormatException ignore){

      }

      message.setDisplaytext(details.get("DisplayText"));
      message.setPagerText(details.get("PagerText"));
      message.setSoundfilename(details.get("SoundFile"));

    }

    // Type info here uses protocol 1 with language argument 9, whereas decodeAlarmMessage passes
    // protocol 4.
    AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(1, intGeneralAlarmType, 9 );
    message.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());

    message.setAlarmPrio(alarmPrio);


    // Origin label, attached text ID, event number label and IP address are empty strings, and the
    // answer and disconnect dates are null in this variant.
    message.setAlarmInfo(currentDate,
            intGeneralAlarmType,
            strAlarmTypeInProtocol,
            alarmCode,
            alarmSerialNumber,
            ipacs.PersonalID,
            ipacs.adjustedTime,
            ipacs.Action,
            ipacs.eventTime,
            originLabel,
            attachedTextID,
            EventNumberLabel,
            IPaddress,
            null,
            null);

    return message;
    }
    finally
    {
      if (dbApi != null)
        dbApi.shutdown();
      dbApi = null;
    }
  }

  /**
   * Works like decodeAlarmMessageWithData but also turns the answer and disconnect times of a type
   * 10 record into dates. Here the alarm date itself is the corrected current time with no offset
   * applied.
   */
  public static AlarmMessageWithData decodeAlarmMessageCallCancled(SttLogger logger, int alarmType, byte[] rawData)
          throws SQLException, SttException, MessageException
  {

    logger.debug("Inne i IPACS decodeAlarmMessageCallCancled");

    char[] charArr = new String(rawData).toCharArray();

    DbApi dbApi = null;

    int intAlarmType;
    int intGeneralAlarmType;
    int unitID = 0;
    long relativeTime;

    String alarmSerialNumber;
    String alarmCode = "";
    String attachedTextID = "";
    String EventNumberLabel = "";
    String IPaddress = "";
    String strAlarmTypeInProtocol;
    String originLabel = "";
    IpacsMessage ipacs;
    TranslatedAlarmType translatedAlarmType;


    ipacs = getIpacsInfo(rawData, 16, logger);
    alarmCode = ipacs.alarmCode;


    // The answer time is converted first; the disconnect time is read afterwards and goes through
    // the same wrap rule against a fresh current-time reading.
    relativeTime = ipacs.answerTime;

    String mariaDBAdress = "jdbc:mariadb://localhost:3306/stt";
    String mariaDBUserName = "sttdbuser";
    String mariaDBPassword = "CHANGE_ME";

    try
    {
    dbApi = new DbApi(mariaDBAdress, mariaDBUserName, mariaDBPassword);


    Date currentDate = dbApi.getCorrectedCurrentDate();
    alarmSerialNumber = dbApi.getNewAlarmNr();

    String test = Integer.toHexString(alarmType);

    intAlarmType = Integer.parseInt(test);

    if (DecoderHelper.shouldAlarmTypeBeTranslated(alarmCode, dbApi, logger))
    {
      translatedAlarmType = dbApi.translateAlarmType(intAlarmType, 4);
      intAlarmType = translatedAlarmType.alarmType;

    }
    strAlarmTypeInProtocol = Integer.toString(intAlarmType);

    intGeneralAlarmType = convertToGeneralAlarmType(logger, 4, intAlarmType);

    /*
     * Convert relative answer and disconnect times to absolute dates;
     * values close to 65536 are wrapped negative offsets
     */
    logger.debug("Time of incoming alarm call = " + dbApi.getCorrectedCurrentDate());
    long timeInMilliseconds = dbApi.getCorrectedCurrentDate().getTime();
    logger.debug("timeInMilliseconds in IpcasDecoder " + timeInMilliseconds);

    // Uses the same 65296 threshold as the event time: at or above it, the value counts as minutes
    // ahead of now.
    if (relativeTime >= 65536 - 240)
    {
      timeInMilliseconds += (65536 - relativeTime) * 60 * 1000;
      relativeTime = 65536 - relativeTime;
    }
    else
    {
      timeInMilliseconds -= (relativeTime) * 1000;
    }

    Date answerTimeOfAlarm = new Date(timeInMilliseconds);
    logger.debug("timeInMilliseconds in IpcasDecoder " + currentDate);

    relativeTime = ipacs.disconnectTime;
    logger.debug("Time of incoming alarm call = " + dbApi.getCorrectedCurrentDate());
    // The current time is read again, so the answer and disconnect dates rest on separate clock
    // readings.
    timeInMilliseconds = dbApi.getCorrectedCurrentDate().getTime();
    logger.debug("timeInMilliseconds in IpcasDecoder " + timeInMilliseconds);

    if (relativeTime >= 65536 - 240)
    {
      timeInMilliseconds += (65536 - relativeTime) * 60 * 1000;
      relativeTime = 65536 - relativeTime;
    }
    else
    {
      timeInMilliseconds -= (relativeTime) * 1000;
    }

    Date disconnectTimeOfAlarm = new Date(timeInMilliseconds);
    logger.debug("timeInMilliseconds in IpcasDecoder " + disconnectTimeOfAlarm);



    logger.debug("almost done " + ipacs.Action);


    AlarmMessageWithData message = new AlarmMessageWithData(4, unitID, charArr);

    Map<String,String> details = dbApi.getAlarmtypeDetails(intGeneralAlarmType);
    int alarmPrio = 2;
    if (details != null)
    {
      try{
        alarmPrio = Integer.parseInt(details.get("AlarmPriority"));
      }catch(NumberFormatException ignore){

      }

      message.setDisplaytext(details.get("DisplayText"));
      message.setPagerText(details.get("PagerText"));
      message.setSoundfilename(details.get("SoundFile"));

    }

    AlarmTypeInfo alarmTypeInfo = dbApi.getAlarmTypeInfo(1, intGeneralAlarmType, 9 );
    message.setAlarmTypeDescription(alarmTypeInfo.getAlarmTypeName());

    message.setAlarmPrio(alarmPrio);


    // currentDate is not shifted in this variant, so the alarm date is the call time while the
    // answer and disconnect dates carry the offsets.
    message.setAlarmInfo(currentDate,
            intGeneralAlarmType,
            strAlarmTypeInProtocol,
            alarmCode,
            alarmSerialNumber,
            ipacs.PersonalID,
            ipacs.adjustedTime,
            ipacs.Action,
            ipacs.eventTime,
            originLabel,
            attachedTextID,
            EventNumberLabel,
            IPaddress,
            answerTimeOfAlarm,
            disconnectTimeOfAlarm);

    return message;
    }
    finally
    {
      if (dbApi != null)
        dbApi.shutdown();
      dbApi = null;
    }
  }

  /**
   * Maps a per-protocol alarm type to the shared general alarm type over its own short-lived
   * connection. Errors are logged and rethrown unchanged, so the initial -1 is always replaced by
   * the lookup result whenever the method returns normally.
   */
  public static int convertToGeneralAlarmType(SttLogger mylogger, int protocolID, int sttAlarmType)
          throws SQLException, SttException
  {
    DbApi dbApi = null;
    int returnType = -1;

    String mariaDBPassword = "CHANGE_ME";
    String mariaDBAdress = "jdbc:mariadb://localhost:3306/stt";
    String mariaDBUserName = "sttdbuser";

    try
    {

      dbApi = new DbApi(mariaDBAdress, mariaDBUserName, mariaDBPassword);

      //translate from different alarmtypes per protocol_id to one "general_alarm_type"
      returnType = dbApi.getGeneralAlarmTypeID(protocolID, sttAlarmType);

    }
    catch (SQLException e)
    {
      mylogger.error("Could not get alarm type: " + e.getMessage());
      throw e;
    }
    catch (SttException e)
    {
      mylogger.error("Could not get alarm type: " + e.getMessage());
      throw e;
    }
    finally
    {
      if (dbApi != null)
        dbApi.shutdown();
      dbApi = null;
    }

    return returnType;
  }

  /**
   * Walks the same length/type record layout as getIpacsInfo but extracts only the type 1 alarm
   * code, logging each step at debug level.
   */
  public static IpacsMessage getAlarmCode(byte buff[], int pos, SttLogger logger)
  {

    String str = null;
    IpacsMessage Ipacs = new IpacsMessage();

    // Returns an empty message when pos is past the buffer or the first length byte is 0.
    int recLen = pos < buff.length ? btoi(buff[pos++]) : 0;
    logger.debug("recLen extre" + recLen);
    if (recLen > 0)
    {
      logger.debug("reclen > 0");
      str = "";

      while (recLen > 0 && pos < buff.length)
      {
        int recType = btoi(buff[pos++]);
        logger.debug("recType " + recType);
        // Only type 1 records are bounds-checked here; a 3-digit code has recLen 4, so 3 data
        // bytes must remain after the type byte.
        if (recType == 1 && pos + recLen - 1 > buff.length)
        {
          break;
        }
        switch (recType)
        {
          case 1:
            for (int i = 0; i < recLen - 1; i++)
            {
              logger.debug("str " + str);
              str = str + (char) (buff[pos++] + '0');
            }
            Ipacs.alarmCode = str;
            break;
          default:
            break;
        }
        // Records of other types are not stepped over, so the byte after their type byte is read
        // as the next length.
        recLen = pos < buff.length ? btoi(buff[pos++]) : 0;
      }
    }
    logger.debug("return str " + str);
    return Ipacs;

  }

  /**
   * Reads the byte as unsigned: -1 (0xFF) becomes 255.
   */
  private static int btoi(byte b)
  {
    return (((char) b) & 0xff);
  }

  /**
   * Gives the number of data bytes after the type byte. For types 1 and 8 recLen counts the type
   * byte, hence minus one; types 2 to 7 and 10 have fixed sizes; unknown types get 0.
   */
  private static int recordDataLength(int recType, int recLen)
  {
    switch (recType)
    {
      case 1:
      case 8:
        return recLen - 1;
      case 2:
      case 4:
      case 5:
        return 2;
      case 3:
      case 6:
        return 3;
      case 7:
        return 1;
      case 10:
        return 4;
      default:
        return 0;
    }
  }

  /**
   * Parses the record block at pos, where each record is a length byte, a type byte and its data.
   * Parsing stops at a zero length, at the end of the buffer, or at a record whose data would run
   * past the end. Multi-byte numbers are unsigned big-endian: bytes 0x01 0x2C give 300.
   */
  public static IpacsMessage getIpacsInfo(byte[] buff, int pos, SttLogger logger)
  {
    String str = null;
    IpacsMessage Ipacs = new IpacsMessage();

    int recLen = pos < buff.length ? btoi(buff[pos++]) : 0;

    if (recLen > 0)
    {

      str = "";

      while (recLen > 0 && pos < buff.length)
      {
        int recType = btoi(buff[pos++]);
        int tmpInt;

        // Checking the data length before the switch keeps every read below within the array.
        if (pos + recordDataLength(recType, recLen) > buff.length)
        {
          break;
        }

        switch (recType)
        {
          // Each byte is a digit value added to '0', so bytes 1, 2, 3 give "123".
          case 1: //Alarm code
            for (int i = 0; i < recLen - 1; i++)
            {
              str = str + (char) (buff[pos++] + '0');
            }
            Ipacs.alarmCode = str;
            break;
          case 2: //Time Event
            tmpInt = btoi(buff[pos++]);
            tmpInt <<= 8;
            tmpInt += btoi(buff[pos++]);
            Ipacs.eventTime = tmpInt;
            break;
          case 3: //PersonalID
            tmpInt = btoi(buff[pos++]);
            tmpInt <<= 8;
            tmpInt += btoi(buff[pos++]);
            tmpInt <<= 8;
            tmpInt += btoi(buff[pos++]);
            str = str + tmpInt;
            Ipacs.PersonalID = Integer.toString(tmpInt);
            break;
          case 4: //Adjusted time
            tmpInt = btoi(buff[pos++]);
            tmpInt <<= 8;
            tmpInt += btoi(buff[pos++]);
            Ipacs.adjustedTime = Integer.toString(tmpInt);
            break;
          case 5: //Action
            tmpInt = btoi(buff[pos++]);
            tmpInt <<= 8;
            tmpInt += btoi(buff[pos++]);
            Ipacs.Action = Integer.toString(tmpInt);
            break;
          // Types 6, 7 and 8 only append to the local text in str and set no field of the returned
          // message.
          case 6:
            str = str + " Vivago wrist watch ID: ";
            tmpInt = btoi(buff[pos++]);
            tmpInt <<= 8;
            tmpInt += btoi(buff[pos++]);
            tmpInt <<= 8;
            tmpInt += btoi(buff[pos++]);
            str = str + tmpInt;
            break;
          case 7:
            str = str + " RSSI: ";
            tmpInt = btoi(buff[pos++]);
            str = str + tmpInt;
            break;
          case 8:
            str = str + " Vivago activity data (" + (recLen - 1) + "): ";
            for (int i = 0; i < recLen - 1; i++)
            {
              str = str + btoi(buff[pos++]) + " ";
            }
            break;
          // Two 16-bit values, 4 data bytes in all: answer time first, then disconnect time.
          case 10: //Answer and disconnect time
            tmpInt = btoi(buff[pos++]);
            tmpInt <<= 8;
            tmpInt += btoi(buff[pos++]);
            Ipacs.answerTime = tmpInt;
            tmpInt = btoi(buff[pos++]);
            tmpInt <<= 8;
            tmpInt += btoi(buff[pos++]);
            Ipacs.disconnectTime = tmpInt;
            break;


          // Unknown types consume no data bytes here.
          default:
            break;
        }
        str = str + " ";
        // Reads the next record's length; when no byte is left, the length is taken as 0 and the
        // loop ends.
        recLen = pos < buff.length ? btoi(buff[pos++]) : 0;
      }
    }
    return Ipacs;
  }

}
