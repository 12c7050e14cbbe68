package se.dravavia.dm80.generalserver;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.queue.MessageInfo;

public class MessageCommon
{
  // Constants
  private final static int DEBUG_PRINT_LENGTH     = 500;

  /**
   * Remove this message from the queue it came from, for example: Remove an incoming messages from the queue that belongs to the destination it came from.
   * Only logs an error if the dbApi object is null; it does not create its own dbApi object.
   * This method is just a helping method for code reduction.
   * See messagehandler to understand what it is used for.
   * 
   * @param logger
   * @param dbApi
   * @param mi
   */
  public static void removeMessageFromSourceQueue(SttLogger logger, DbApi dbApi, MessageInfo mi){
    // The queue is chosen by FROM_TYPE, case-insensitively. "IP_Tes" and "IP" go to the IP queue
    // and "GprsClient" to the GPRS queue. Any other type removes nothing.
    if( mi.FROM_TYPE.equalsIgnoreCase("IP_Tes") || mi.FROM_TYPE.equalsIgnoreCase("IP"))
    {
      logger.debug("Radera msg ur ip-queue " + mi.messageId);
      if( dbApi != null )
        dbApi.removeMessageFromIpHandlerQueue( mi.messageId );
      else{
        logger.error("DbApi = null!");
      }
    }
    else
    if( mi.FROM_TYPE.equalsIgnoreCase("GprsClient")  ){
      logger.debug("Radera msg ur gprs-queue " + mi.messageId);
      if( dbApi != null )
        dbApi.removeMessageFromGprsHandlerQueue(mi.messageId);
      else{
        logger.error("DbApi = null!");
      }
    }
  }

  /**
   * Same mapping as removeMessageFromSourceQueue, but keyed on TO_TYPE.
   */
  public static void removeMessageFromDestinationQueue(SttLogger logger, DbApi dbApi, MessageInfo mi){
	logger.debug("removeMessageFromDestinationQueue()");  
    if( mi.TO_TYPE.equalsIgnoreCase("IP_Tes") || mi.TO_TYPE.equalsIgnoreCase("IP") )
    {
      logger.debug("Radera msg ur ip-queue");
      if( dbApi != null )
        dbApi.removeMessageFromIpHandlerQueue( mi.messageId );
      else{
        logger.error("DbApi = null!");
      }
    }
    else
    if( mi.TO_TYPE.equalsIgnoreCase("GprsClient")  ){
      logger.debug("Radera msg ur gprs-queue");
      if( dbApi != null )
        dbApi.removeMessageFromGprsHandlerQueue(mi.messageId);
      else{
        logger.error("DbApi = null!");
      }
    }

    logger.debug("SLUT removeMessageFromSourceQueue()");
  }
  
  /**
   * 
   * @return true if there is still time left to retry
   */
  private static boolean timeCheck( boolean timeoutActive,  long maxRetryTime, SttLogger logger ){
    if (timeoutActive) {      
      logger.debug("j\u00e4mf\u00f6r: " + System.currentTimeMillis() + " med " + maxRetryTime);
    }

    if (timeoutActive) {
      return System.currentTimeMillis() < maxRetryTime;
    }
    return true;
  }
  
  /**
   * Handle loss of connection to sql-server
   *
   * @param timeoutActive
   * @param timeoutSecs
   * @param dbApi The db connection object
   * @param dbUrl
   * @param dbUser
   * @param dbPassword
   * @param logger
   * @return a connected dbApi object, or null if none could be created in time
   */
  public static DbApi verifyDbApiConnection( boolean timeoutActive, int timeoutSecs, DbApi dbApi, String dbUrl, String dbUser, String dbPassword, SttLogger logger){
    boolean success = false;
    if( dbApi != null )
      logger.debug("inkommande database is not null !");
    else
      logger.debug("inkommande dbApi is null !");
    
    // Example: timeoutSecs 30 gives a deadline 30000 ms from now. This is int arithmetic, so
    // timeoutSecs must stay at or below 2147483.
    long maxRetryTime = System.currentTimeMillis() + (timeoutSecs * 1000);
  
    // The deadline is checked before the first attempt. If it has already passed, the incoming
    // dbApi is returned unchecked, which may be null.
    while(!success && timeCheck(timeoutActive, maxRetryTime, logger)){
      logger.debug("Snurrar i messagecommon och f\u00f6rs\u00f6ker reconnect dbapi");
      if(dbApi != null){
        // An existing connection object may be broken, so check it.
        success = dbApi.isConnectionValid();
        if (success) {
          return dbApi;  // dBApi conn valid!
        }
        dbApi.shutdown();
        dbApi = null;
      }

      if(success == false){
        logger.debug("!success fall 2");
        try{
          dbApi = new DbApi( dbUrl, dbUser, dbPassword);
          // A newly constructed DbApi counts as connected without an isConnectionValid check.
          success = true;
        }
        catch(SQLException ex){
        	logger.error("Kunde inte koppla upp database pga: " + MessageCommon.debug_LimitStringLength(ex.getMessage()));
          if( dbApi != null )
            dbApi.shutdown();
          dbApi = null;
        }
      }

      if(success == false){
        logger.debug("Sleeping 5 secs to wait for mysql to return");
        try {
          Thread.sleep(5000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return dbApi;
        }
      }
    }
    // This is null only when timeoutActive is true and every attempt failed before the deadline.
    return dbApi;
  }
  
  
  /**
   * Keeps at most the first 500 characters. For example, a 1200-character message becomes 500.
   */
  private static String debug_LimitStringLength( String input ){
    int len = input.length() >= DEBUG_PRINT_LENGTH? DEBUG_PRINT_LENGTH: input.length();
    return input.substring(0,len);
  }

  /**
   * Inserts a DisabledFeatures block just before the first "<AccessRights>". With no features, no
   * such tag, or any exception, the input is returned unchanged.
   */
  public static String addDisabledFeatures(SttLogger logger, DbApi dbApi, String indata) {
    StringBuilder sb = new StringBuilder(indata);

    try {
      List<String> features = dbApi.getDisabledAppFeatures();
      if (features.size() > 0) {
        StringBuilder sb2 = new StringBuilder();
        sb2.append("<DisabledFeatures>");
        for (String s : features) {
          sb2.append("<Feature>" + s + "</Feature>");
        }
        sb2.append("</DisabledFeatures>");

        int offset = sb.indexOf("<AccessRights>");
        if (offset != -1) {
          sb.insert(offset, sb2.toString());
        }

      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return sb.toString();
  }
  
  /**
   * Builds a DisabledFeatures element listing the disabled app features.
   * @param logger
   * @param dbApi
   * @param document
   * @return the element, or null if no features are disabled
   */
  public static Element addFeatures( SttLogger logger, DbApi dbApi, Document document){
    // Unlike addDisabledFeatures, exceptions from dbApi propagate to the caller.
    List<String> features = dbApi.getDisabledAppFeatures();
    Element featureElement = null;
    if (features.size() > 0) {
      featureElement = document.createElement("DisabledFeatures");
      for (String s : features) {
        Element feature = document.createElement("Feature");
        feature.appendChild(document.createTextNode(s));
        featureElement.appendChild(feature);
      }
      
    }
    
    return featureElement;
  }
  
  
}
