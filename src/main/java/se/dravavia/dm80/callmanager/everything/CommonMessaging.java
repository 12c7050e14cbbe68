package se.dravavia.dm80.callmanager.everything;

import java.sql.SQLException;

import se.dravavia.dm80.common.PersistantQueueApi;
import se.dravavia.dm80.common.database.DbApi;

public class CommonMessaging {

    private final static String GENERAL_HANDLER_INPUT_QUEUE = "STT.GeneralQueueHandler.inqueue";

    /**
     * Send an xml message to GeneralQueueHandler's input queue
     *
     * @param xmlMessage   The xml message to send
     * @return boolean True if the message was successfully sent
     */
    public static boolean sendXMLToGeneralQueueHandler(String xmlMessage, PersistantQueueApi queueApi, DbApi dbApi) throws SQLException {
        // Returns true whenever postMsg returns normally, so the result itself never signals a
        // failure.
        queueApi.postMsg(GENERAL_HANDLER_INPUT_QUEUE, xmlMessage, dbApi);
        return true;
    }
}
