/*
 * Accepts IP TCP connections on the port from IpSettings and turns each into a running IpClient
 * added to the shared list. doWork loops forever through the states INIT, WAIT_CLIENT and
 * NEW_CLIENT_ARRIVED. INIT binds and retries every second, and accept failures send the state back
 * to INIT. Each new connection is checked against the ban list through a DbApi that is opened for
 * that connection alone. Errors while creating a client go through catchErrorPlz, which cleans up
 * and returns to WAIT_CLIENT.
 */
package se.dravavia.dm80.generalserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.List;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.generalserver.ipclient.IpSettings;

public class IpConnectionListener implements Runnable {
  /**
   * Set only inside NEW_CLIENT_ARRIVED and cleared in its finally block; finalize closes it if it
   * is still set.
   */
  private DbApi dbApi = null;
  private final static String dbPwd = "DB_PASSWORD_PLACEHOLDER";
  private final static String dbUrl = "jdbc:mariadb://localhost:3306/stt";
  private final static String dbUser = "sttdbuser";

  private List<IpClient> ipClients;
  private int IPCONNECTIONLISTENER_IPPORT;

  enum ListenerStates{
    INIT, NEW_CLIENT_ARRIVED, WAIT_CLIENT
  }
  ListenerStates state;

  private final SttLogger logger = SttLogger.getLogger(IpConnectionListener.class);

  /**
   * Declares SQLException, which GeneralServerStarter catches around this constructor.
   */
  public IpConnectionListener( List<IpClient> list ) throws SQLException {
    ipClients = list;

    IpSettings settings = IpSettings.getInstance();
    IPCONNECTIONLISTENER_IPPORT = settings.get(IpSettings.IpInt.ListenerPort);

    logger.trace("Start parameters:");
    logger.trace("IPCONNECTIONLISTENER_IPPORT = " + IPCONNECTIONLISTENER_IPPORT);
  }
  @Override
  public void run() {
    // An exception escaping doWork is logged and the listener thread ends.
    try {
      doWork();
    } catch (Exception e) {
      logger.error(e);
    }
  }
  private void doWork() throws Exception{    
    int lyssnarPort = IPCONNECTIONLISTENER_IPPORT;
    ServerSocket lyssnarSock = null;
   
    logger.info("Ip-connection-listener"); 
    logger.info("Lyssnar p\u00e5 port nr " + lyssnarPort);
    Socket clientSock = null;

    state = ListenerStates.INIT;

    while(true){

      switch(state){

        case INIT:{

          try{
            // If binding fails, the loop sleeps one second and stays in INIT to try again.
            lyssnarSock = new ServerSocket(lyssnarPort);
            state = ListenerStates.WAIT_CLIENT;
           }
           catch( IOException ie ){
            logger.error("Kan inte skapa serversocket f\u00f6r lyssning, pga: " + ie.getMessage());
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {}
           }
         }
         break;
         case WAIT_CLIENT:{

           try {
             clientSock = lyssnarSock.accept();
             state = ListenerStates.NEW_CLIENT_ARRIVED;
           }
           catch(IOException ioe){
             logger.error("Kan inte lyssna p\u00e5 inkommande klienter pga: " + ioe.getMessage());
             // INIT then opens a new ServerSocket on the same port.
             state = ListenerStates.INIT;
           }
         }

         break;

         case NEW_CLIENT_ARRIVED:{

           String ipAddress = clientSock.getInetAddress().getHostAddress();
           logger.info("New connection from: " + ipAddress + ":" + clientSock.getPort());

           IpClient ipc = null;
           try{
             dbApi = new DbApi(dbUrl, dbUser, dbPwd);
             // A banned address gets no IpClient; its socket is closed and the state returns to
             // WAIT_CLIENT.
             if( dbApi.isIpBanned(ipAddress)){
               logger.warn("Ip is banned! (" + ipAddress + ") No client created, closing connection");
               if( clientSock != null )
                 try {
                   clientSock.close();
                 } catch (IOException e) {
                 }
                 clientSock = null;
               }
               else{
                 // The client receives both the socket and the address string that was checked
                 // against the ban list.
                 ipc = new IpClient(clientSock, ipAddress);
                 new Thread(ipc).start();

                 // Locked because other workers read and modify this same list concurrently.
                 synchronized(ipClients){
                   ipClients.add(ipc);
                   logger.trace("CLIENT IS ADDED Alive: " + ipc.isAlive());
                 } // END synchronized
                 logger.trace("IS NOW WAITING FOR CLIENT! Alive: " + ipc.isAlive());
               }
               // Only reached on the normal path; on SttException or SQLException, catchErrorPlz
               // sets WAIT_CLIENT instead.
               state = ListenerStates.WAIT_CLIENT;
             }
             catch( SttException se1 ){
               catchErrorPlz(se1.getMessage(), ipc, clientSock);
             }
             catch( SQLException se1 ){
               catchErrorPlz(se1.getMessage(), ipc, clientSock);
             } finally {
               if( dbApi != null )
                 dbApi.shutdown();
               dbApi = null;
             }
           }
           // NEW_CLIENT_ARRIVED has no break of its own, so it falls through into this empty
           // default and leaves the switch at the break below.
           default:{
           }
           break;
        }
      }
    }
  /**
   * Shuts down a partly built client, closes the socket, waits one second, and then returns to
   * accepting; the failed connection is not retried.
   */
  private void catchErrorPlz(String message, IpClient ipc, Socket clientSock) {
    logger.error("Kunde inte skapa ipklient till v\u00e5r socketconnection. Anledning: " + message);
    if( ipc != null )
      ipc.shutdownClient();
    shutdownSocket(clientSock);
    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
    }
    state = ListenerStates.WAIT_CLIENT;
  }
  /**
   * Close errors are ignored and null input is skipped.
   */
  private Socket shutdownSocket(Socket clientSock){
    if( clientSock != null )
      try {
        clientSock.close();
      } catch (IOException e) {
      }
    return null;
  }
  @Override
  protected void finalize() throws Throwable{
    ipClients = null;

    if( dbApi != null )
      dbApi.shutdown();
    dbApi = null;
  }
}
