package se.dravavia.dm80.common.protocol;

import java.util.Date;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.DefaultAsteriskServer;

import se.dravavia.dm80.common.AlarmHandlerInterface;
import se.dravavia.dm80.common.database.DbApi;

/**
 * A protocol implementation bound to one call. ProtocolFactory tries implementations in database
 * priority order and keeps the first whose isAbleToCommunicateWithRemoteParty returns true.
 */
public interface Protocol {


	/**
	 * Performs the actual alarm call.
	 * @param currentAgiChannel
	 * @param incomingChannel
	 * @param protocolId
	 * @param timeOfAlarm
	 * @param dbApi
	 * @param serialPort
	 * @param alarmHandler
	 * @param alarmCode
	 * @param defaultAsteriskServer
	 */
	public void handleAlarmCall(AgiChannel currentAgiChannel,
	                               AsteriskChannel incomingChannel,
	                               int protocolId,
	                               Date timeOfAlarm,
	                               DbApi dbApi,
	                               int serialPort,
	                               AlarmHandlerInterface alarmHandler,
	                               String alarmCode,
	                               DefaultAsteriskServer defaultAsteriskServer);



	/**
	 * Returning false lets the factory move on to the next protocol on the same channel, unless
	 * the incoming channel has hung up.
	 */
	boolean isAbleToCommunicateWithRemoteParty(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel);

	/**
	 * This method is used to signal to the alarm implementation that no more
	 * protocols will be tested, which means that it is still
	 * possible to check what the connected unit is doing, in order
	 * to end the call in a proper way.
	 * Handling any eventual DTMF-tones etc is the responsibility of the
	 * current protocol.
	 *
	 * @param currentAgiChannel
	 * @param incomingChannel
	 * @param dbApi
	 */
	public void endOperations(AgiChannel currentAgiChannel, AsteriskChannel incomingChannel, DbApi dbApi);

	public String getAlarmCode();

	public byte[] readSettings(String string) throws Exception;

	public boolean writeSettings(String string, byte[] data, byte[] boot);

	public boolean writeHeartBeatIntervalInMinutes(int min);

	public void cleanupSettings(String aname);




}
