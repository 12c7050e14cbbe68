/*
 * Listens on the configured port and decides, for each accepted connection, whether to start an
 * EspaServer thread for it. When the EspaHostNames system parameter is set, the decision goes to
 * an EspaDnsMatchingUtility, which answers later through a callback. Otherwise the remote IP is
 * checked against the banned list. If creating or accepting on the server socket fails, it is
 * recreated after a pause. A database connection is opened for each arrival and shut down before
 * the handler returns, even while a DNS check is still pending.
 */
package se.dravavia.dm80.generalserver.espa;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.database.systemparameter.SystemParameter;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.utility.StringUtils;
import se.dravavia.dm80.generalserver.ipclient.IpSettings;

public class EspaServerStarter implements Runnable {

  enum ListenerStates {
    INIT,
    NEW_CLIENT_ARRIVED,
    WAIT_CLIENT;
  }

  private DbApi dbApi = null;

  /**
   * Read once from IpSettings in the constructor. A port change needs a new instance.
   */
  private final int IPCONNECTIONLISTENER_IPPORT;

  private final SttLogger logger = SttLogger.getLogger(EspaServerStarter.class);

  private ListenerStates state;

  public EspaServerStarter() {
    IpSettings settings = IpSettings.getInstance();

    IPCONNECTIONLISTENER_IPPORT = settings.get(IpSettings.IpInt.ListenerPort);
    logger.debug("Start EspaServerStarter:");
    logger.debug("IPCONNECTIONLISTENER_IPPORT = " + IPCONNECTIONLISTENER_IPPORT);
  }

  @Override
  public void run() {
    try {
      doWork();
    } catch (Exception e) {
      logger.error("run: " + e.getMessage());
    }
  }

  private void doWork() {

    int lyssnarPort = IPCONNECTIONLISTENER_IPPORT;
    ServerSocket lyssnarSock = null;
    logger.info("EspaServerStarter listener. Lyssnar på port nr " + lyssnarPort);
    Socket clientSock = null;

    state = ListenerStates.INIT;

    while (true) {
      switch (state) {

        case INIT:
          try {
            // While the port cannot be bound, the state stays INIT and the bind is retried every
            // second.
            lyssnarSock = new ServerSocket(lyssnarPort);
            state = ListenerStates.WAIT_CLIENT; // State 2
          } catch (IOException ie) {
            logger.error("Kan inte skapa serversocket för lyssning, pga: " + ie.getMessage());
            try {
              Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
          }
          break;


        case WAIT_CLIENT: // State 2
          logger.debug("WAIT_CLIENT");
          try {
            // Each client is handled on this thread before the next accept. Database lookups
            // therefore delay later connections, but DNS matching does not.
            clientSock = lyssnarSock.accept();
            if (clientSock != null) {
              logger.debug("sock accepted");
              onNewClientArrival(clientSock);
            }

          } catch (Exception ioe) {
            logger.error("Kan inte lyssna på inkommande klienter pga: " + ioe.getMessage());
            try {
              // The listening socket is closed and INIT recreates it on the next pass.
              lyssnarSock.close();
            } catch (IOException ignored) {
            }
            state = ListenerStates.INIT;
          }
          break;

        case NEW_CLIENT_ARRIVED: // State 1
          onNewClientArrival(clientSock);
          break;

        default:
          break;
      }

    }

  }

  /**
   * Runs on the listener thread. A DNS callback runs later on the utility's scheduler thread and
   * only calls createEspaServer or shutdownSocket.
   */
  private synchronized void onNewClientArrival(Socket clientSock) {
    logger.debug("NEW_CLIENT_ARRIVED");

    if (clientSock != null && !clientSock.isClosed()) {
      InetAddress sockInetAddress = clientSock.getInetAddress();

      logger.info("New connection from: " + sockInetAddress + ":" + clientSock.getPort());

      try {

        dbApi = new DbApi("jdbc:mariadb://localhost:3306/stt", "sttdbuser", "<db-password>");

        final String externalEspaDnsNames = dbApi.SystemParameter(SystemParameter.String.EspaHostNames);

        if (!StringUtils.isNullOrEmpty(externalEspaDnsNames)) {
          logger.info("Espa dns names available. Find a dns match or a site local address");
          // With 10 retries after the first attempt, the last check comes about 2046 seconds (2 +
          // 4 + ... + 1024) after arrival.
          final EspaDnsMatchingUtility util = new EspaDnsMatchingUtility(10);
          util.handleDnsMatching(clientSock, externalEspaDnsNames, ((success, hostName, socket) -> {
            // Success with an empty host name is treated as a failure, and the socket is closed.
            if (success && !StringUtils.isNullOrEmpty(hostName)) {
              logger.info("Found host address: " + hostName);
              // hostName is the IP for site-local peers and the matched name otherwise, and it
              // becomes the server's address. The banned list is not consulted on this path.
              createEspaServer(socket, hostName);
            } else {
              logger.warn("Unable to find a valid local address or dns name. Closing this socket connection: " + socket.getInetAddress().toString());
              this.shutdownSocket(socket);
            }
          }));

        } else {
          String ipAddress = sockInetAddress.getHostAddress();

          // The ban check is used only when no DNS names are configured.
          if (dbApi.isIpBanned(ipAddress)) {
            logger.warn("Ip is banned! (" + sockInetAddress + ")" + " No client created, closing connection");
            this.shutdownSocket(clientSock);
            clientSock = null;
          } else {
            createEspaServer(clientSock, ipAddress);
          }
        }

        state = ListenerStates.WAIT_CLIENT; // State 2

      } catch (SQLException se1) {
        // A database error closes the client socket and pauses the listener one second before it
        // accepts again.
        catchErrorPlz(se1.getMessage(), clientSock);
      } finally {
        // This runs before any DNS callback fires. The callback does not use dbApi.
        if (dbApi != null) dbApi.shutdown();
        dbApi = null;
      }
    } else {
      logger.debug("clientSock is null or closed. Change state to WAIT_CLIENT?");
      state = ListenerStates.WAIT_CLIENT;
    }
  }

  private void createEspaServer(Socket socket, String address) {
    EspaServer espaServer = new EspaServer(socket, address);
    new Thread(espaServer).start();
    // isAlive is read right after start. It is normally STARTING, or null if socket setup failed
    // in the constructor.
    logger.debug("CLIENT IS ADDED Alive: " + espaServer.isAlive());
  }

  private void catchErrorPlz(String message, Socket clientSock) {
    logger.error("Kunde inte skapa espa server till vår socketconnection. Anledning: " + message);
    shutdownSocket(clientSock);
    try {
      Thread.sleep(1000);
    } catch (InterruptedException ignored) {
    }

    state = ListenerStates.WAIT_CLIENT; // State 2
  }

  private void shutdownSocket(Socket clientSock) {
    // Null sockets are ignored, and close errors are only logged.
    if (clientSock != null) {
      try {
        clientSock.close();
      } catch (IOException e) {
        logger.error(e);
      }
    }
  }

  @Override
  protected void finalize() {
    if (dbApi != null) dbApi.shutdown();
    dbApi = null;
  }

}
