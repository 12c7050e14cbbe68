/*
 * Answers a unit's request for the alarm code, on both the antenna and the TTNew protocol. Each
 * path looks up the protocol's own alarm type for the general alarm type given at construction. It
 * normalises that type to at least two digits and joins it with the stored alarm code in a
 * complete message played as DTMF. Only the TTNew path marks the shared AlarmTransferStatus as
 * sent to the receiver.
 */
package se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocolencoders.AlarmTransferStatus;
import se.dravavia.dm80.common.protocolencoders.CallContext;
import se.dravavia.dm80.common.protocolencoders.antenna.AntennaCommon;
import se.dravavia.dm80.common.protocolencoders.antenna.AntennaMessage;
import se.dravavia.dm80.common.protocolencoders.antenna.DbWrapper;
import se.dravavia.dm80.common.protocolencoders.antenna.MessageHandler;
import se.dravavia.dm80.common.protocolencoders.antenna.TTNewCommon;
import se.dravavia.dm80.common.protocolencoders.antenna.TTNewMessage;

public class RequestAlarmcodeMessageHandler implements MessageHandler {
	
	private SttLogger logger;
	private int generalAlarmType;
	private String alarmCode;
	private DbWrapper dbApi;
	private AlarmTransferStatus alarmTransferStatus;
	
	
	public RequestAlarmcodeMessageHandler(SttLogger logger, int generalAlarmType, String alarmCode, DbWrapper dbApi, AlarmTransferStatus alarmTransferStatus){
		this.logger = logger;
		this.alarmCode = alarmCode;
		this.generalAlarmType = generalAlarmType;
		this.dbApi = dbApi;
		this.alarmTransferStatus = alarmTransferStatus;
	}
	
	@Override
	public void handle(AntennaMessage message, CallContext call) {
		// Failures in the lookup, the message building or playback are logged and not thrown; no
		// reply is played then.
		try{
			logger.info("KOM = Request Alarm Code Antenna");
			String dtmfResponse = handleRequestAlarmCode(message.data);
			logger.debug("Response = " + dtmfResponse);
			call.playDTMFstring(dtmfResponse);
		}catch(Exception e){
			logger.error("Unhandled error:", e);
		}
	}
	
	private String handleRequestAlarmCode(String data) throws Exception{
		// The lookup is keyed by protocol, so the antenna and TTNew paths can get different codes
		// for the same general alarm type.
		String antennaAlarmType = dbApi.getProtocolAlarmType(AntennaCommon.PROTOCOL_ID, generalAlarmType);
		// Strips leading zeros but keeps the last digit, so "007" becomes "7" and "000" becomes
		// "0".
		antennaAlarmType = antennaAlarmType.replaceFirst ("^0+(?!$)", "");
		// Pads a one digit type back to two, so "007" ends as "07" while "123" stays "123".
		if(antennaAlarmType.length()==1) antennaAlarmType="0" + antennaAlarmType;
		// The type and alarm code are joined into one data field, for example "07" and "1234" give
		// "071234".
		String response = AntennaCommon.constructCompleteMessage("4", antennaAlarmType + alarmCode, logger);
		return response;
	}

	/*TTNew Handle alarm codes*/
	@Override
	public void handle(TTNewMessage message, CallContext call) throws Exception {
		try{
			logger.info("KOM = Request Alarm Code TTNewMessage: " + message);
			String dtmfResponse = handleRequestAlarmCodeTTNew(message.data);	
			
			for(int i = 0; i < 24; i++){
				logger.debug("dtmfResponse " + dtmfResponse);
			}
			logger.debug("Request Alarm Code " + alarmTransferStatus.isSentToReceiver());
			call.playDTMFstring(dtmfResponse);
			// Marked only after playback returns normally; if playback throws, the catch skips
			// this and the status stays unmarked.
			alarmTransferStatus.sentToReceiver();
			logger.debug("Request Alarm Code " + alarmTransferStatus.isSentToReceiver());
		}catch(Exception e){
			logger.error("Unhandled error:", e);
		}
	}
	
	private String handleRequestAlarmCodeTTNew(String data) throws Exception{
		String antennaAlarmType = dbApi.getProtocolAlarmType(TTNewCommon.PROTOCOL_ID, generalAlarmType);
		antennaAlarmType = antennaAlarmType.replaceFirst ("^0+(?!$)", "");
		if(antennaAlarmType.length()==1) antennaAlarmType="0" + antennaAlarmType;
		// TTNew takes the alarm type and alarm code as separate arguments instead of one joined
		// string.
		String response = TTNewCommon.constructCompleteMessage("4", antennaAlarmType, alarmCode, logger);
		return response;
	}
}
