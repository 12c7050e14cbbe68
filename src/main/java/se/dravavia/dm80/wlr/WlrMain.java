/*
 * Accepts TCP clients on the configured port and hands each one to a WlrClient on a new thread.
 * main loops forever through three states. INIT creates the server socket and retries every second
 * on failure; WAIT_CLIENT blocks in accept. NEW_CLIENT_ARRIVED sets up a WlrClient with the
 * socket, the configured block time and a fixed port, starts its thread, then returns to waiting.
 * An accept failure closes the sockets and goes back to INIT, so the listener is rebuilt.
 */
package se.dravavia.dm80.wlr;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.wlr.settings.WlrSettings;

public class WlrMain {
    private enum ListenerStates{
        INIT,
        WAIT_CLIENT,
        NEW_CLIENT_ARRIVED
    }
    
	private static final SttLogger logger = SttLogger.getLogger(WlrMain.class);

	public static void main(String[] args) {
	    WlrSettings settings = WlrSettings.getInstance();
	    int listeningPort = settings.get(WlrSettings.WlrInt.Port);
	    int blockTime = settings.get(WlrSettings.WlrInt.SocketBlockTimeMs);

		logger.info("WlrStarter Startup - Listening on port " + listeningPort);

		Socket clientSock = null;
		ServerSocket lyssnarSock = null;
        ListenerStates state = ListenerStates.INIT;

        // No exit condition; the loop runs for the life of the process.
        for(; ; ) {
            switch(state) {
                case INIT:
                    try {
                        lyssnarSock = new ServerSocket(listeningPort);
                        state = ListenerStates.WAIT_CLIENT;
                    } catch(IOException ie)   {
                        logger.error("Kan inte skapa serversocket för lyssning, pga: ", ie);
                        try     {
                            // Waits one second before the next INIT attempt, so a busy port is not
                            // retried in a tight loop.
                            Thread.sleep(1000);
                        }catch(InterruptedException e){
                            
                        }
                    }
                    break;
                case WAIT_CLIENT:
                    try {
                        clientSock = lyssnarSock.accept();
                        state = ListenerStates.NEW_CLIENT_ARRIVED;
                    }
                    catch (IOException ioe) {
                        logger.error("Kan inte lyssna på inkommande klienter pga: ", ioe);
                        // clientSock is reset to null after each hand-off, so it is normally null
                        // here; closing the listening socket lets INIT bind the port again.
                        if (clientSock != null) {
                            try {
                                clientSock.close();
                            } catch(IOException ie) {}
                        }
                        if(lyssnarSock != null) {
                            try {
                                lyssnarSock.close();
                            } catch(IOException ie) {}
                        }
                        state = ListenerStates.INIT;
                    }
                    break;
                case NEW_CLIENT_ARRIVED:              
                    String ipAddress = clientSock.getInetAddress().getHostAddress();
                    // Fixed value handed to setupSocketConnection, independent of the client's
                    // remote port logged below.
                    int port = 10000;
                    logger.info("wlr-connection-client:" + ipAddress + " is connected on port " + clientSock.getPort());
                    WlrClient ipc = null;
                    try {
                        ipc = new WlrClient();
                        ipc.setupSocketConnection(clientSock, blockTime, ipAddress, port);
                    } catch (IOException e) {
                        logger.error("Error: ", e);
                    }
                    (new Thread(ipc)).start();
                    // Cleared so that a later accept failure does not close a socket now owned by
                    // the client thread.
                    clientSock = null;
                    state = ListenerStates.WAIT_CLIENT;
                    break;              
            }
        }
    }
}
