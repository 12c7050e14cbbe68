/*
 * Wraps a persistent queue API and a logger so that callers can read one message from a named
 * queue or post an XML message to the general queue handler's input queue. Both calls use a
 * database connection that the caller supplies.
 */
package se.dravavia.dm80.callmanager.everything;

import java.sql.SQLException;

import se.dravavia.dm80.common.PersistantQueueApi;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

public class AlarmHandlerSupport {

	private static final String GENERAL_HANDLER_INPUT_QUEUE = "STT.GeneralQueueHandler.inqueue";
	SttLogger logger = null;

	PersistantQueueApi queueApi = null;

	public AlarmHandlerSupport(SttLogger logger, PersistantQueueApi inqueueApi) {
		this.logger = logger;
		this.queueApi = inqueueApi;
	}
	
	
   public String receiveFromQueue(String queueId, DbApi dbApi) throws SQLException {
   		
   		String inmsg = queueApi.receiveMsg(queueId, dbApi, null);

   		return inmsg;
   }
    
	public boolean sendXMLToGeneralQueueHandler(String xml, DbApi dbApi) throws SQLException {
		
		logger.debug("sendXMLToGeneralQueueHandler(), sending xml to generalQueueHandler");
		queueApi.postMsg(GENERAL_HANDLER_INPUT_QUEUE, xml, dbApi);
		
		// Returns true whenever postMsg returns normally, so a posting failure reaches the caller
		// only as the thrown SQLException.
		return true;
	}	
}
