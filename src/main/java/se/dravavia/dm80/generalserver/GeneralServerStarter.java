/*
 * Boots the general server by reading startup choices from the database, starting the services
 * they require, and then starting each background worker through SecureThreadHandler. The three
 * client lists are created once and shared. The listeners and startServices add clients to them,
 * and the queue handlers and GeneralMessageHandler are given the same list objects. The
 * FireAlarmAsServer parameter decides whether ESPA runs as server or client, and with it whether
 * the IP listener starts. A failure while starting one service is logged and the remaining
 * services are still started.
 */
package se.dravavia.dm80.generalserver;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DatabaseUpgradeHelper;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.MCUDBHelper;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.sms.SmsPoller;
import se.dravavia.dm80.generalserver.dmi.Dmi32ClientStarter;
import se.dravavia.dm80.generalserver.espa.EspaClientStarter;
import se.dravavia.dm80.generalserver.espa.EspaServerStarter;
import se.dravavia.dm80.generalserver.gcmserver.CcsClient;

public class GeneralServerStarter
{
  private final static String dbUrl  = "jdbc:mariadb://localhost:3306/stt";
  private final static String dbUser = "sttdbuser";
  private final static String dbPwd  = "DB_PASSWORD_PLACEHOLDER";

  /**
   * Shared by every worker that receives them, so each list must be created before any worker is
   * constructed.
   */
  private static List<GprsClient> gprsClients;
  private static List<IpClient>   ipClients;
  private static List<CobsClient> cobsClients;

  private static final SttLogger logger = SttLogger.getLogger(GeneralServerStarter.class);

  public static void main(String[] args) {
    logger.info("Startup parameters:");

    gprsClients = new LinkedList<GprsClient>();
    ipClients   = new LinkedList<IpClient>();
    cobsClients = new LinkedList<CobsClient>();

    // These defaults stay in force if the database block fails: null credentials disable the SMS
    // poller, and false selects the ESPA client and starts the IP listener.
    String SMSServiceUser = null;
    String SMSServicePassword = null;
    boolean fireAlarmAsServer = false;

    DbApi dbApi = null;
    try {
      dbApi = new DbApi(dbUrl, dbUser, dbPwd);
      DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper();
      helper.upgradeDatabase(logger);
      List<Integer> actionTypesUsed = dbApi.getActionTypesUsedInWebconfiguration();
      // Runs before the parameter reads, so an SQLException here or in
      // getActionTypesUsedInWebconfiguration also skips the three reads below and leaves the
      // defaults in place.
      startServices(actionTypesUsed);

      SMSServiceUser = dbApi.SystemParameter(SystemParameter.String.LekabSmsServerUserName);
      SMSServicePassword = dbApi.SystemParameter(SystemParameter.String.LekabSmsServerPassword);
      fireAlarmAsServer = dbApi.SystemParameter(SystemParameter.Bool.FireAlarmAsServer);
    } catch(SQLException e1) {
      logger.error(e1);
    } finally {
      if(dbApi != null) {
        if(dbApi.con != null) {
          logger.debug("con = objekt 4");
        }
        else {
          logger.debug("con = null! 4");
        }
      }
      // The settings connection is closed whether or not the reads succeeded; each later service
      // that needs the database opens its own DbApi.
      if(dbApi != null) {
        dbApi.shutdown();
      }
    }

    Dmi32ClientStarter starter = new Dmi32ClientStarter();
    SecureThreadHandler.Companion.startRunnable(starter);
    
    try {
    	// Runnable lets either ESPA role be started through the same startRunnable call.
    	Runnable espaStarter;
	    if (fireAlarmAsServer) {
	    	espaStarter = new EspaServerStarter();
	    }
	    else {
	    	espaStarter = new EspaClientStarter();
	    }
	    SecureThreadHandler.Companion.startRunnable(espaStarter);
    } catch (Exception e) {
      logger.debug("EspaClientStarter could not be started");
    }

    try {
      // The ESPA server listens on the same port setting (IPCONNECTIONLISTENER_IPPORT), so the IP
      // listener only runs when the ESPA role is client.
      if (!fireAlarmAsServer) {
        SecureThreadHandler.Companion.startRunnable(new IpConnectionListener(ipClients));
      } else {
        logger.info("IpConnectionListener not started: its port is used by the ESPA server");
      }
      // This shares the try with the IP listener, so an SQLException from the IpConnectionListener
      // constructor also leaves the GPRS listener unstarted.
      SecureThreadHandler.Companion.startRunnable(new GprsConnectionListener(gprsClients));
    } catch(SQLException e) {
      logger.error("Connection listeners could not be started: " + e.getMessage());
    }

    // They hand the router's queued IP and GPRS messages to the clients the listeners add.
    SecureThreadHandler.Companion.startRunnable(new IpQueueHandler(ipClients));
    SecureThreadHandler.Companion.startRunnable(new GprsQueueHandler(gprsClients));

    try {
      // It is given all three shared lists so it can reach clients that the listeners and
      // startServices add later.
      GeneralMessageHandler handlerProcess = new GeneralMessageHandler(ipClients, gprsClients, cobsClients);
      SecureThreadHandler.Companion.startRunnable(handlerProcess);
    } catch(SttException | IOException e) {
      logger.error("GeneralMessageHandler could not be started: " + e.getMessage());
    }
    
    try {
        Worker workerProcess = new Worker();
        SecureThreadHandler.Companion.startRunnable(workerProcess);
      } catch(SQLException e) {
          logger.error("Problem pga: " + e.getMessage());

      }

    SecureThreadHandler.Companion.startRunnable(new WlrDeallocationThread());

    // The poller starts only when both user name and password are non-null and non-empty; a user
    // with an empty password leaves it disabled.
    if (SMSServiceUser != null && !SMSServiceUser.isEmpty() &&
        SMSServicePassword != null && !SMSServicePassword.isEmpty()) {
      logger.info("Started SMS poller");
      SmsPoller.INSTANCE.start();
    } else {
      logger.info("SMS poller disabled");
    }

    // Start the PNC alarm filtration API client
    DbApi clientDb = null;
    try {
      // Each PNC client gets its own connection, which is shut down here only when startup fails;
      // on success it stays with the MCUDBHelper that the client holds.
      clientDb = new DbApi(dbUrl, dbUser, dbPwd);
      MCUDBHelper mcuDb = new MCUDBHelper(clientDb);
      PNCAlarmFiltrationAPIClient PNCFiltrationClient = new PNCAlarmFiltrationAPIClient(mcuDb);
      SecureThreadHandler.Companion.startRunnable(PNCFiltrationClient);
    } catch(Exception ex) {
      logger.error("Failed to start PNC alarm filtration API client: " + ex);
      if(clientDb != null) {
        clientDb.shutdown();
      }
    }

    // Start the PNC alarm suppression API client
    clientDb = null;
    try {
      clientDb = new DbApi(dbUrl, dbUser, dbPwd);
      MCUDBHelper mcuDb = new MCUDBHelper(clientDb);
      // If this throws, the suppression client is not created and the catch closes the new
      // connection.
      mcuDb.clearUnhandledPrimaryLines(); // Reset all primary alarm lines
      PNCAlarmSuppressionAPIClient PNCSuppressionClient = new PNCAlarmSuppressionAPIClient(mcuDb);
      SecureThreadHandler.Companion.startRunnable(PNCSuppressionClient);
    } catch(Exception ex) {
      logger.error("Failed to start PNC alarm suppression API client: " + ex);
      if(clientDb != null) {
        clientDb.shutdown();
      }
    }
    
    logger.info("Exiting program");
  }

  /**
   * Starts the services needed by the action types used in the web configuration.
   * @param list action types used in the web configuration
   */
  private static void startServices(List<Integer> list) {
    logger.debug("StartServices()");
    // A single flag means at most one CobsClient is created, even when types 17 and 19 both appear
    // or repeat in the list.
    boolean startCobs = false;
    // Action types 17 and 19 need the COBS service
    for(Integer i: list) {
      switch(i) {
        case 19:
        case 17: {
          logger.debug("Hittade cobs i webconfig, skall skapa upp och starta cobsservicen");
          startCobs = true;
        }
        break;
      }
    }

    if(startCobs) {
      try {
        CobsClient cobsProcess = new CobsClient();
        // It is added to the shared list before its thread starts, and main later passes that list
        // to GeneralMessageHandler.
        cobsClients.add(cobsProcess);
        SecureThreadHandler.Companion.startRunnable(cobsProcess);
      } catch(SQLException | SttException | IOException e) {
          // Although logged as fatal, startup continues without COBS.
          logger.fatal("Problem because: " + e.getMessage());

      }
    }
  }


  private static void startGcmServer() {
    try {
      CcsClient.getInstance();
    } catch (Exception e) {
      logger.error(e);
    }
  }

}
