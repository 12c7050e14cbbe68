/*
 * Reads a comma-separated list of client addresses from a database system parameter and starts one
 * EspaClient on its own thread for each entry. A daemon thread then supervises those clients. The
 * doWork loop moves through three states: START_CLIENTS launches clients, WAIT_INTERVAL decides
 * whether to retry startup or check the clients, and CHECK_CLIENTS restarts any client whose
 * thread has died. The restart reuses the same client object.
 */
package se.dravavia.dm80.generalserver.espa;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

public class EspaClientStarter implements Runnable {

	enum ESPASTARTER_STATE {
		START_CLIENTS, WAIT_INTERVAL, CHECK_CLIENTS
	}
	
	/**
	 * Static, so it is shared by every instance; each entry pairs a client with the thread
	 * currently running it.
	 */
	private final static List<ClientContainer> mEspaClients = new ArrayList<ClientContainer>();
	private static final int DEFAULT_PORT = 9000;
	private static final int CHECK_CLIENTS_INTERVAL = 5000;
	private static final int START_CLIENTS_INTERVAL = 10000;
	/**
	 * Becomes true as soon as any client starts. After that WAIT_INTERVAL always goes to
	 * CHECK_CLIENTS, so startup is never attempted again.
	 */
	private boolean mClientStarted = false;
	
	private static final SttLogger mLogger = SttLogger.getLogger(EspaClientStarter.class);
	
	public void start() {
		// Start checking thread;
		Thread t = new Thread(this, "EspaClientStarter");
		t.setDaemon(true);
		t.start();		
	}

	@Override
	public void run() {
		doWork();
	}
	
	private void doWork() {
		ESPASTARTER_STATE state = ESPASTARTER_STATE.START_CLIENTS;
		
		long intervalBreakTime = 0;
		long intervalStartClients = 0;
		
		while (true) {
			switch (state) {
			case START_CLIENTS:
				startEspaClients();
				state = ESPASTARTER_STATE.WAIT_INTERVAL;
				// Retry deadline used while no client has started: 10000 ms after this attempt.
				intervalStartClients = System.currentTimeMillis() + START_CLIENTS_INTERVAL;
				break;
			case CHECK_CLIENTS:
				// intervalBreakTime was set 5000 ms ahead in WAIT_INTERVAL. The first arrival
				// therefore sleeps 5000 ms, and the next pass performs the check.
				if (System.currentTimeMillis() > intervalBreakTime) {
					mLogger.debug("CHECK_CLIENTS");
					ListIterator<ClientContainer> listIter = mEspaClients.listIterator();
					while (listIter.hasNext()) {
						ClientContainer container = listIter.next();
						EspaClient client = container.getClient();
						mLogger.debug("Client " + client.getName() + " state: " + client.getState());
						Thread thread = container.getThread();
						if (!thread.isAlive()) {
							// Client has been stopped. Start a new one
							mLogger.debug("CHECK_CLIENTS NEW CLIENT CREATED");
							// The dead thread's EspaClient is run again on a fresh, unnamed thread
							// rather than replaced with a new client.
							Thread espaClientThread = new Thread(client);
							espaClientThread.start();
							// Removing and adding through the iterator replaces the entry without
							// a ConcurrentModificationException. The added entry goes before the
							// cursor, so it is not visited again in this pass.
							listIter.remove();
							listIter.add(new ClientContainer(client, espaClientThread));
						}
					}
					state = ESPASTARTER_STATE.WAIT_INTERVAL;
				} else {
					try {
						Thread.sleep(CHECK_CLIENTS_INTERVAL);
					} catch (InterruptedException e) {
					}
				}				
				break;
			case WAIT_INTERVAL:
				intervalBreakTime = System.currentTimeMillis() + CHECK_CLIENTS_INTERVAL;
				// With nothing started, for example after an empty parameter, the 10000 ms sleep
				// passes the retry deadline. The next visit then returns to START_CLIENTS.
				if (mClientStarted) {
					// Start checking clients
					state = ESPASTARTER_STATE.CHECK_CLIENTS;					
				} else if (System.currentTimeMillis() > intervalStartClients){
					// Start clients again
					state = ESPASTARTER_STATE.START_CLIENTS;
				} else {
					try {
						// Try again in 10 sec
						Thread.sleep(START_CLIENTS_INTERVAL);
					} catch (InterruptedException e) {
					}
				}
				break;				
			}
		}
	}
	
	private void startEspaClients() {
		mLogger.debug("startEspaClients");
		try {
			String ipAddresses = getIpAddress();
			if (!ipAddresses.isEmpty()) {
				// Entries are "host:port" or just "host". For example, "hostA:9100,hostB" starts
				// hostA on port 9100 and hostB on DEFAULT_PORT 9000.
				String[] ipAddressArray = ipAddresses.split(",");

				for(String ipAddress : ipAddressArray) {
					String address = null;
					int port = DEFAULT_PORT;
					String[] splitArray = ipAddress.split(":");
					// An entry with more than one colon leaves address null and is skipped without
					// logging.
					if (splitArray.length == 2) {
						address = splitArray[0];
						// An entry with a bad port is logged and skipped; the other entries
						// are still started.
						try {
							port = Integer.parseInt(splitArray[1]);
						} catch (NumberFormatException e) {
							mLogger.error("Problem: " + e.getMessage());
							address = null;
						}
					} else if (splitArray.length == 1) {
						address = splitArray[0];
					}
					if (address != null) {
						EspaClient client = new EspaClient(address, port);
						Thread espaClientThread = new Thread(client);
						espaClientThread.setName("EspaClient_" + address);
						espaClientThread.start();
						mEspaClients.add(new ClientContainer(client,espaClientThread));
						mClientStarted = true;
					}
				}
			} else {
				// No address found, try again later...
				mClientStarted = false;
				mLogger.debug("No clients available");
			}
		} catch (NumberFormatException | NullPointerException e) {
			mLogger.error("Problem: " + e.getMessage());
		}				
	}
	
	private static class ClientContainer {
		private final EspaClient mClient;
		private final Thread mThread;
		
		ClientContainer(EspaClient client, Thread thread) {
			mClient = client;
			mThread = thread;
		}
		
		EspaClient getClient() {
			return mClient;
		}
		
		Thread getThread() {
			return mThread;
		}
	}
	
	/**
	 * Returns the empty string if the lookup throws, which startEspaClients treats as "no clients,
	 * retry later". The DbApi is shut down in finally whether or not the lookup succeeded.
	 */
	private String getIpAddress() {
		DbApi dbApi = null;
		String address = "";
		try {
			dbApi = new DbApi();
			// Get ip address list from system parameter 70
			address = dbApi.SystemParameter("70");
		} catch (Exception e) {
			mLogger.error("Exception when getting address: " + e.getMessage());
		} finally {
			if (dbApi != null)
				dbApi.shutdown();
			dbApi = null;
		}
		return address;
	}
}
