/*
 * Handles the alarm acknowledgement sent by a remote unit. Both the antenna and TTNew paths first
 * send the call into duplex speech or build a reply. If no alarm channel exists, they then wait
 * two seconds and hang up. The AlarmTransferStatus instance is passed on to
 * SpeechSwitchingDuplexCommand, so both see the same transfer state. Every constructor value is
 * stored as given and read on each message.
 */
package se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers;

import org.asteriskjava.live.AsteriskChannel;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocolencoders.AlarmTransferStatus;
import se.dravavia.dm80.common.protocolencoders.CallContext;
import se.dravavia.dm80.common.protocolencoders.antenna.AntennaCommon;
import se.dravavia.dm80.common.protocolencoders.antenna.AntennaMessage;
import se.dravavia.dm80.common.protocolencoders.antenna.DbWrapper;
import se.dravavia.dm80.common.protocolencoders.antenna.MessageHandler;
import se.dravavia.dm80.common.protocolencoders.antenna.TTNewMessage;
import se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.commandtypes.SpeechSwitchingDuplexCommand;

public class AlarmAcknowledgementMessageHandler implements MessageHandler{
	
	private SttLogger logger;
	private boolean alarmChannelExists;
	private boolean no_polarity_switch;
	private AsteriskChannel alarmChannel;
	private int alarmChannelProtocolID;
	private int DTMF_lengthOfDTMFTone;
	private int DTMF_timeBetweenTonesInMs;
	private AlarmTransferStatus alarmTransferStatus;
	private boolean IpacsVoice;
	
	/**
	 * Codes a unit may send in the acknowledgement data field; any other value, including a
	 * missing field read as 0, takes the default branch.
	 */
	public class AlarmAcknowledgementData {
		public static final int GOTO_SPEECH = 1;
		public static final int NO_SPEECH_CHANGE_YET = 2;
	}
	
	public AlarmAcknowledgementMessageHandler(SttLogger logger, int generalAlarmType, String alarmCode, DbWrapper dbApi, boolean alarmChannelExists, boolean no_polarity_switch, AsteriskChannel alarmChannel, int alarmChannelProtocolID, int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs, AlarmTransferStatus alarmTransferStatus, boolean IpacsVoice){
		this.logger = logger;
		this.alarmChannelExists = alarmChannelExists;
		this.no_polarity_switch = no_polarity_switch;
		this.alarmChannel = alarmChannel;
		this.alarmChannelProtocolID = alarmChannelProtocolID;
		this.DTMF_lengthOfDTMFTone = DTMF_lengthOfDTMFTone;
		this.DTMF_timeBetweenTonesInMs = DTMF_timeBetweenTonesInMs;
		this.alarmTransferStatus = alarmTransferStatus;
		this.IpacsVoice = IpacsVoice;
	}
	
	@Override
	public void handle(AntennaMessage message, CallContext call) {
		// Any exception, including a failed parse or playback, is logged here and not thrown on,
		// so the caller never sees it and the call is not dropped.
		try{
			logger.info("KOM = Alarm Acknowledgement alarmChannel" + alarmChannelExists);
			String dtmfResponse = handleAlarmAcknowledgement(message, call);
			logger.debug("Response = " + dtmfResponse);
			call.playDTMFstring(dtmfResponse);
			// The drop comes after the reply has been played, with a two second gap between the
			// reply and the hang-up.
			if(!alarmChannelExists){
				Thread.sleep(2000);
				logger.info("Dropping call, since no alarm call exists");
				call.disconnectCall();
				
			}
		}catch(Exception e){
			logger.error("Unhandled error:", e);
		}
	}
	
	private String handleAlarmAcknowledgement(AntennaMessage message, CallContext call) throws Exception {
		
		// Marked before the data is parsed, so even a malformed acknowledgement counts as
		// delivered.
		alarmTransferStatus.sentToReceiver();
	
		// A null data field is read as 0, which matches neither code and falls through to the
		// default log and the normal reply.
		int data = 0;
		if(message.data != null){
			data = Integer.parseInt(message.data);
		}
		switch(data){
		// Speech switching takes over the call itself, so an empty string is returned and no "1"
		// reply message is built.
		case AlarmAcknowledgementData.GOTO_SPEECH:
			logger.info("AlarmAcknowledgementData.GOTO_SPEECH "+ alarmChannelProtocolID + " antenna");
			SpeechSwitchingDuplexCommand cmd = new SpeechSwitchingDuplexCommand(alarmChannelExists, no_polarity_switch, alarmChannel, alarmChannelProtocolID, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs, IpacsVoice, alarmTransferStatus);
			cmd.execute(call, logger);
			return "";
		case AlarmAcknowledgementData.NO_SPEECH_CHANGE_YET:
			break;
		default:
			logger.error("Unknown data found. (AlarmAcknowledgementData = " + data + "). Case unhandled.");
		}
		// NO_SPEECH_CHANGE_YET and unknown codes both get the same complete message of type "1"
		// with data "1".
		String response = AntennaCommon.constructCompleteMessage("1", "1", logger);
		return response;
	}
	
	@Override
	public void handle(TTNewMessage message, CallContext call) throws Exception {
		logger.info("KOM = Alarm Acknowledgement TTNew alarmChannel" + alarmChannelExists);			
		handleTTNewAlarmAcknowledgement(call);
		if(!alarmChannelExists){
			Thread.sleep(2000);
			logger.info("Dropping call, since no alarm call exists");
			call.disconnectCall();
			
		}
	}	
	
	private void handleTTNewAlarmAcknowledgement(CallContext call) throws Exception {
		
		// Fixed at 1, so the TTNew path always takes GOTO_SPEECH and never reaches the other
		// branches.
		int data = 1;
		switch(data){
		case AlarmAcknowledgementData.GOTO_SPEECH:
			logger.info("AlarmAcknowledgementData.GOTO_SPEECH " + alarmChannelProtocolID);
			SpeechSwitchingDuplexCommand cmd = new SpeechSwitchingDuplexCommand(alarmChannelExists, no_polarity_switch, alarmChannel, alarmChannelProtocolID, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs, IpacsVoice, alarmTransferStatus);
			cmd.execute(call, logger);
			return;
		case AlarmAcknowledgementData.NO_SPEECH_CHANGE_YET:
			break;
		default:
			logger.error("Unknown data found. (AlarmAcknowledgementData = " + data + "). Case unhandled.");
		}
		return;
	}	

}
