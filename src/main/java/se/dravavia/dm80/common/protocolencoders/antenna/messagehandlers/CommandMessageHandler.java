/*
 * Runs a command message from a remote unit. It parses the message data as a numeric command code,
 * and CommandTypeFactory turns that code into a CommandType. The command is run at once on the
 * call, using the channel and DTMF settings given to the constructor. Errors are not caught here
 * but thrown to the caller, and TTNew messages get no action.
 */
package se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers;

import org.asteriskjava.live.AsteriskChannel;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocolencoders.AlarmTransferStatus;
import se.dravavia.dm80.common.protocolencoders.CallContext;
import se.dravavia.dm80.common.protocolencoders.DisconnectCommandStatus;
import se.dravavia.dm80.common.protocolencoders.antenna.AntennaMessage;
import se.dravavia.dm80.common.protocolencoders.antenna.DbWrapper;
import se.dravavia.dm80.common.protocolencoders.antenna.MessageHandler;
import se.dravavia.dm80.common.protocolencoders.antenna.TTNewMessage;

public class CommandMessageHandler  implements MessageHandler{
	
	private SttLogger logger;
	private boolean alarmChannelExists;
	private boolean no_polarity_switch;
	private AsteriskChannel alarmChannel;
	private int alarmChannelProtocolID;
	private int DTMF_lengthOfDTMFTone;
	private int DTMF_timeBetweenTonesInMs;
	private DisconnectCommandStatus disconnectCommandStatus;
	private boolean IpacsVoice;
	private AlarmTransferStatus alarmTransferStatus;
	
	public CommandMessageHandler(SttLogger logger, int generalAlarmType, String alarmCode, DbWrapper dbApi, boolean alarmChannelExists, boolean no_polarity_switch, AsteriskChannel alarmChannel, int alarmChannelProtocolID, int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs, DisconnectCommandStatus disconnectCommandStatus, boolean IpacsVoice, AlarmTransferStatus alarmTransferStatus){
		this.logger = logger;
		this.alarmChannelExists = alarmChannelExists;
		this.no_polarity_switch = no_polarity_switch;
		this.alarmChannel = alarmChannel;
		this.alarmChannelProtocolID = alarmChannelProtocolID;
		this.DTMF_lengthOfDTMFTone = DTMF_lengthOfDTMFTone;
		this.DTMF_timeBetweenTonesInMs = DTMF_timeBetweenTonesInMs;
		this.disconnectCommandStatus = disconnectCommandStatus;
		this.IpacsVoice = IpacsVoice;
		this.alarmTransferStatus = alarmTransferStatus;
	}
	
	@Override
	public void handle(AntennaMessage message, CallContext call) throws Exception {
		logger.info("KOM = Command");
		// A missing data field is refused before parsing, and the exception carries a message
		// naming this handler.
		if(message.data == null) throw new Exception("CommandMessageHandler: data was null");
		int commandType;
		// The NumberFormatException is wrapped so the logged error shows the raw DTMF data, for
		// example "3a".
		try{ commandType = Integer.parseInt(message.data); } catch(NumberFormatException nfe){ throw new Exception("Incoming DTMF-data(" + message.data + ") was not interpretable as number", nfe); }
		// Every code gets an object, because unknown codes map to UnimplementedCommand rather than
		// null, so the call below needs no null check.
		CommandType obj = CommandTypeFactory.createCommandType(commandType, alarmChannelExists, no_polarity_switch, alarmChannel, alarmChannelProtocolID, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs, disconnectCommandStatus, IpacsVoice, alarmTransferStatus);
		
		obj.execute(call, logger);
	}

	//Ignore TTnew
	@Override
	public void handle(TTNewMessage message, CallContext call) throws Exception {

		
	}
}
