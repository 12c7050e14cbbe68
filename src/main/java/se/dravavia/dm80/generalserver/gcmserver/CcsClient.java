/*
 * Stands in for the client of the GCM Cloud Connection Server (XMPP), which Google has shut down.
 * Only the unused GeneralServerStarter.startGcmServer refers to it; it connects to nothing.
 */
package se.dravavia.dm80.generalserver.gcmserver;

public class CcsClient {

    private static final CcsClient INSTANCE = new CcsClient();

    private CcsClient() {
    }

    public static CcsClient getInstance() {
        return INSTANCE;
    }
}
