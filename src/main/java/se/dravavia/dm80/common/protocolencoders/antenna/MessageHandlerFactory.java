/*
 * Chooses the handler for a parsed message by its KOM type, with AntennaMessage and TTNewMessage
 * overloads whose dispatch is identical; the TTNewMessage overload also logs the type and protocol
 * ID. IDENTIFICATION, REQUEST_ALARM_CODE, ALARM_ACKNOWLEDGEMENT and COMMAND get handlers built
 * from the call's settings and shared status objects. GENERAL_ACK, ALARM_CODE and FORWARDING are
 * logged and yield null, and any other type yields an UnimplementedMessageHandler, so callers must
 * check for null.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

import org.asteriskjava.live.AsteriskChannel;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocolencoders.AlarmTransferStatus;
import se.dravavia.dm80.common.protocolencoders.DisconnectCommandStatus;
import se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.AlarmAcknowledgementMessageHandler;
import se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.CommandMessageHandler;
import se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.IdentificationMessageHandler;
import se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.RequestAlarmcodeMessageHandler;

public class MessageHandlerFactory {

	/**
	 * The warn branches call logger directly, so a null logger throws NullPointerException for
	 * those types; every other argument is passed to the handler unchanged.
	 */
	public MessageHandler createCommand(AntennaMessage msg, SttLogger logger,int generalAlarmType, 
			String alarmCode, DbWrapper dbApi, 
			boolean alarmChannelExists, boolean no_polarity_switch,
			AsteriskChannel alarmChannel, int alarmChannelProtocolID, 
			int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs,
			AlarmTransferStatus alarmTransferStatus, DisconnectCommandStatus disconnectCommandStatus, boolean IpacsVoice) {
	

		// For example, a frame with KOM "06" parses to 6 and gets a COMMAND handler, while "08"
		// falls to the default branch.
		switch(msg.messageType) {
		case AntennaSlave.KOM.GENERAL_ACK:
			logger.warn("KOM = GENERAL_ACK. Case not handled.");
			break;
		case AntennaSlave.KOM.IDENTIFICATION:
			return new IdentificationMessageHandler(logger);
		case AntennaSlave.KOM.REQUEST_ALARM_CODE:
			// This handler gets only the alarm type, code, database and transfer status, with no
			// channel or DTMF settings.
			return new RequestAlarmcodeMessageHandler(logger,generalAlarmType,
					alarmCode,dbApi,alarmTransferStatus);
		case AntennaSlave.KOM.ALARM_CODE:
			logger.warn("KOM = ALARM_CODE. Case not handled.");
			break;
		case AntennaSlave.KOM.ALARM_ACKNOWLEDGEMENT:

			// Shares alarmTransferStatus but not disconnectCommandStatus; its trailing arguments
			// are in a different order from CommandMessageHandler's.
			return new AlarmAcknowledgementMessageHandler(logger,generalAlarmType,
					alarmCode,dbApi,alarmChannelExists,
					no_polarity_switch,alarmChannel,alarmChannelProtocolID,
					DTMF_lengthOfDTMFTone,DTMF_timeBetweenTonesInMs,alarmTransferStatus,IpacsVoice);

		case AntennaSlave.KOM.COMMAND:


			// The only handler given disconnectCommandStatus, which is the same object
			// AntennaSlave passes to its timeout DisconnectCommand.
			return new CommandMessageHandler(logger,generalAlarmType,
					alarmCode, dbApi, 
					alarmChannelExists, no_polarity_switch,
					alarmChannel, alarmChannelProtocolID, 
					DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs,
					disconnectCommandStatus,IpacsVoice,alarmTransferStatus);

		case AntennaSlave.KOM.FORWARDING:
			logger.warn("KOM = FORWARDING. Case not handled.");

			break;
		default:
			logger.warn("Unknown messageType. Case not handled. (KOM = " + msg.messageType + ")");
			// Unknown types get a placeholder handler instead of null, so the caller's handle()
			// still runs.
			return new UnimplementedMessageHandler(logger);
		}
		// Reached only from the three break cases; null tells the caller there is nothing to
		// handle.
		return null;
	}


	public MessageHandler createCommand(TTNewMessage msg, 
			SttLogger logger,
			int generalAlarmType, 
			String alarmCode,
			DbWrapper dbApi,
			boolean alarmChannelExists, boolean no_polarity_switch,
			AsteriskChannel alarmChannel, int alarmChannelProtocolID, 
			int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs,
			AlarmTransferStatus alarmTransferStatus, DisconnectCommandStatus disconnectCommandStatus, 
			boolean IpacsVoice) {
	

		// Logged before dispatch, so in this overload a null logger throws for every type.
		logger.debug("createCommand " + msg.messageType);
		logger.debug(" MessageHandler createCommand alarmChannelProtocolID " +  alarmChannelProtocolID);

		// Same type-to-handler mapping as the AntennaMessage overload; both switches must change
		// together when a type is added.
		switch(msg.messageType) {
		case AntennaSlave.KOM.GENERAL_ACK:
			logger.warn("KOM = GENERAL_ACK. Case not handled.");
			break;
		case AntennaSlave.KOM.IDENTIFICATION:
			logger.debug("IDENTIFICATION");
			return new IdentificationMessageHandler(logger);
		case AntennaSlave.KOM.REQUEST_ALARM_CODE:
			logger.debug("REQUEST_ALARM_CODE");
			return new RequestAlarmcodeMessageHandler(logger, generalAlarmType, 
					alarmCode, dbApi,alarmTransferStatus);
		case AntennaSlave.KOM.ALARM_CODE:
			logger.warn("KOM = ALARM_CODE. Case not handled.");
			break;
		case AntennaSlave.KOM.ALARM_ACKNOWLEDGEMENT:
			logger.debug("ALARM_ACKNOWLEDGEMENT");
			return new AlarmAcknowledgementMessageHandler(logger, generalAlarmType, 
					alarmCode, dbApi, 
					alarmChannelExists, no_polarity_switch,
					alarmChannel, alarmChannelProtocolID, 
					DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs,alarmTransferStatus,IpacsVoice);

		case AntennaSlave.KOM.COMMAND:
			return new CommandMessageHandler(logger, generalAlarmType, alarmCode, dbApi, 
					alarmChannelExists, no_polarity_switch,
					alarmChannel, alarmChannelProtocolID, 
					DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs
					,disconnectCommandStatus,IpacsVoice,alarmTransferStatus);

		case AntennaSlave.KOM.FORWARDING:
			logger.warn("KOM = FORWARDING. Case not handled.");

			break;
		default:
			logger.warn("Unknown messageType. Case not handled. (KOM = " + msg.messageType + ")");
			return new UnimplementedMessageHandler(logger);
		}
		return null;
	}




}
