/*
 * Accepts GPRS TCP connections on the port from GprsSettings and turns each one into a running
 * GprsClient in the shared list. doWork loops forever through a three-state machine: INIT opens
 * the server socket and retries every second, WAIT_CLIENT blocks in accept, and NEW_CLIENT_ARRIVED
 * handles one socket and returns to WAIT_CLIENT. For each connection a fresh DbApi checks the
 * remote address against the ban list; banned sockets are closed, and any other socket is given to
 * a new GprsClient thread. The list is locked while a client is added because other workers hold
 * the same list.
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
import se.dravavia.dm80.generalserver.gprs.GprsSettings;

public class GprsConnectionListener implements Runnable {
	private final String dbUrl     = "jdbc:mariadb://localhost:3306/stt";
	private final String dbUser    = "sttdbuser";
	private final static String dbPwd     = "DB_PASSWORD_PLACEHOLDER";

	private List<GprsClient> gprsClients;
	/**
	 * Read once in the constructor, so a changed port setting only takes effect in a new listener.
	 */
	private int GPRSLISTENER_IPTRAFFIC_PORT;

	/**
	 * Opened per connection and shut down in the finally block, so no database connection is held
	 * while waiting in accept.
	 */
	private DbApi dbApi;

	enum ListenerStates{
		INIT, NEW_CLIENT_ARRIVED, WAIT_CLIENT
	}
	ListenerStates state;

	private final SttLogger logger = SttLogger.getLogger(GprsConnectionListener.class);


	public GprsConnectionListener( List<GprsClient> list) {
		gprsClients = list;

		GprsSettings settings = GprsSettings.getInstance();
		GPRSLISTENER_IPTRAFFIC_PORT = settings.get(GprsSettings.GprsInt.ListenerPort);

		logger.trace("Startup parameters:");
		logger.trace("GPRS_IPTRAFFIC_PORT = " + GPRSLISTENER_IPTRAFFIC_PORT);
	}

	@Override
	public void run() {
		// Any exception escaping doWork is logged and ends this listener thread; nothing restarts
		// it.
		try {
			doWork();
		} catch (Exception e) {
			logger.error(" run gs", e);
		}

	}
	private void doWork() throws Exception {
		ServerSocket lyssnarSock = null;
		
		logger.info("Gprs-connection-listener, Listening on port " + GPRSLISTENER_IPTRAFFIC_PORT);
		Socket clientSock = null;
		
		state = ListenerStates.INIT;
		while(true) {

			switch(state){
			case INIT:{

				try {
					lyssnarSock = new ServerSocket( GPRSLISTENER_IPTRAFFIC_PORT);
					// WAIT_CLIENT is only entered after a successful bind; otherwise the loop
					// stays in INIT.
					state = ListenerStates.WAIT_CLIENT;
				} catch(IOException ie) {
					logger.error("Kan inte skapa serversocket f\u00f6r lyssning, pga: " + ie.getMessage());
					try {
						// Wait a second before we try again!
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}

			}
			break;
			case WAIT_CLIENT:{

				try {
					clientSock = lyssnarSock.accept();
					state = ListenerStates.NEW_CLIENT_ARRIVED;
				} catch (IOException ioe) {
					logger.error("Kan inte lyssna p\ufffd inkommande klienter pga: " + ioe.getMessage());

					// After an accept failure any leftover client socket and the server socket are closed and the state goes back to
					// INIT, so a fresh server socket is opened.
					if( clientSock != null ){
						try {
							clientSock.close();
						}
						catch( IOException ex){
						}
					}
					if( lyssnarSock != null ){
							try {
									lyssnarSock.close();
							}
							catch( IOException ex){
							}
					}
					state = ListenerStates.INIT;
				}

			}
			break;
			case NEW_CLIENT_ARRIVED:{

				// clientSock is always the socket just returned by accept, because only
				// WAIT_CLIENT moves the state here.
				String ipAddress = clientSock.getInetAddress().getHostAddress();
				logger.info("New GPRS connection:" + ipAddress + ":" + clientSock.getPort());

				GprsClient ipc = null;
				try{
					dbApi = new DbApi(dbUrl, dbUser, dbPwd);
					// A banned address never reaches GprsClient; the connection is closed and the
					// variables are cleared before returning to WAIT_CLIENT.
					if( dbApi.isIpBanned( ipAddress )){
						if( dbApi != null )
							dbApi.shutdown();
						dbApi = null;
						logger.info("Ip banned! (" + ipAddress + ") No client created, connection closed directly.");
						if( clientSock != null )
							clientSock.close();
						clientSock = null;
					}
					else {  // Ip not banned, make client
						ipc = new GprsClient();
						ipc.setupSocketConnection(clientSock);
						new Thread(ipc).start();
						// Cleared once the client owns the socket, so the error paths below leave
						// it to ipc.shutdownClient instead of closing it twice.
						clientSock = null;
						// Locked because the queue handlers and GeneralMessageHandler hold this
						// same list from other threads.
						synchronized(gprsClients) {
							gprsClients.add(ipc);
						} // END synchronized
					}
					state = ListenerStates.WAIT_CLIENT;
				}
				catch( SttException se1 ){
					logger.error("Kunde inte skapa gprsclient till v\u00e5r socketconnection. Anledning: " + se1.getMessage());
					if( ipc != null )
						ipc.shutdownClient();
					ipc = null;
					// Closes the socket and clears the local reference in one step through the
					// null return.
					clientSock = shutdownSocket( clientSock );
					try {
						// The one-second pause keeps a persistent database or client error from
						// turning into a tight accept loop.
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
					state = ListenerStates.WAIT_CLIENT;
				}
				catch( SQLException se1 ){
					logger.error("Kunde inte skapa gprsclient till v\u00e5r socketconnection. Anledning: " + se1.getMessage());
					if( ipc != null )
						ipc.shutdownClient();
					ipc = null;
					clientSock = shutdownSocket( clientSock );
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
					state = ListenerStates.WAIT_CLIENT;
				} finally {
					// This runs after the banned branch too, where dbApi is already null, so the
					// null check avoids a second shutdown.
					if( dbApi != null )
						dbApi.shutdown();
					dbApi = null;
				}


			}
			break;
			default:{

			}
			}
		}
	}
	/**
	 * Closes a possibly null socket, ignores close errors, and always returns null so callers can
	 * overwrite their reference.
	 */
	private Socket shutdownSocket(Socket clientSock) {
		if( clientSock != null ){
			try {
				clientSock.close();
			}
			catch( IOException ie){}
		}
		return null;
	}

	@Override
	protected void finalize() throws Throwable{
		gprsClients = null;
	}

}
