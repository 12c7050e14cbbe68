/*
 * Maps a numeric command code from an antenna command message to the CommandType that carries it
 * out. Only disconnect (1) and duplex speech switching (3) get real commands; every other code,
 * known or not, gets an UnimplementedCommand. The settings passed in are handed only to the
 * command that needs them.
 */
package se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers;

import org.asteriskjava.live.AsteriskChannel;

import se.dravavia.dm80.common.protocolencoders.AlarmTransferStatus;
import se.dravavia.dm80.common.protocolencoders.DisconnectCommandStatus;
import se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.commandtypes.DisconnectCommand;
import se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.commandtypes.SpeechSwitchingDuplexCommand;
import se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.commandtypes.UnimplementedCommand;

public class CommandTypeFactory {
	
	/**
	 * Protocol command codes 1 to 12, matched against the parsed message data.
	 */
	static class CommandTypes{
		public static final int DISCONNECT = 1;
		public static final int ACTUATION_CONTROL = 2;
		public static final int SPEECH_SWITCHING_DUPLEX = 3;
		public static final int SPEECH_SWITCHING_SIMPLEX = 4;
		public static final int INCR_VOLUME = 5;
		public static final int DECR_VOLUME = 6;
		public static final int UPDATE_OF_TIMEOUT_DISCONNECTION = 7;
		public static final int INTRUDER_ALARM_ON = 8;
		public static final int INTRUDER_ALARM_ON2 = 9;
		public static final int SUPER_VOLYM_ON = 10;
		public static final int SUPER_VOLYM_OFF = 11;
		public static final int TELEPHONE_MODE = 12;
	}
	
	
	
	public static CommandType createCommandType(int commandType, boolean alarmChannelExists, boolean no_polarity_switch, AsteriskChannel alarmChannel, int alarmChannelProtocolID, int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs, DisconnectCommandStatus disconnectCommandStatus, boolean IpacsVoice, AlarmTransferStatus alarmTransferStatus){
		
		switch(commandType){
		// Disconnect needs only the shared DisconnectCommandStatus; the channel and DTMF settings
		// are not passed to it.
		case CommandTypes.DISCONNECT: return new DisconnectCommand(disconnectCommandStatus); 
		case CommandTypes.ACTUATION_CONTROL: return new UnimplementedCommand(); 
		case CommandTypes.SPEECH_SWITCHING_DUPLEX: return new SpeechSwitchingDuplexCommand(alarmChannelExists, no_polarity_switch, alarmChannel, alarmChannelProtocolID, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs, IpacsVoice, alarmTransferStatus); 
		case CommandTypes.SPEECH_SWITCHING_SIMPLEX: return new UnimplementedCommand(); 
		case CommandTypes.INCR_VOLUME: return new UnimplementedCommand(); 
		case CommandTypes.DECR_VOLUME: return new UnimplementedCommand(); 
		case CommandTypes.UPDATE_OF_TIMEOUT_DISCONNECTION: return new UnimplementedCommand(); 
		case CommandTypes.INTRUDER_ALARM_ON: return new UnimplementedCommand(); 
		case CommandTypes.INTRUDER_ALARM_ON2: return new UnimplementedCommand(); 
		case CommandTypes.SUPER_VOLYM_ON: return new UnimplementedCommand(); 
		case CommandTypes.SUPER_VOLYM_OFF: return new UnimplementedCommand(); 
		case CommandTypes.TELEPHONE_MODE: return new UnimplementedCommand();
		// Codes outside 1 to 12, such as 0, 13 or negative values, also get UnimplementedCommand
		// instead of an error.
		default: return new UnimplementedCommand();
		}
	}

}
