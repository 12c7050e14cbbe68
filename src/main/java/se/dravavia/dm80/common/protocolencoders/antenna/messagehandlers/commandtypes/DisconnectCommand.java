package se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.commandtypes;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocolencoders.CallContext;
import se.dravavia.dm80.common.protocolencoders.DisconnectCommandStatus;
import se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.CommandType;

/**
 * Ends the call (every member is kicked from the conference) and marks the disconnect as
 * executed, which the gateway needs before it counts an incoming alarm call as handled.
 */
public class DisconnectCommand implements CommandType {

	private DisconnectCommandStatus disconnectCommandStatus;

	public DisconnectCommand(DisconnectCommandStatus disconnectCommandStatus) {
		this.disconnectCommandStatus = disconnectCommandStatus;
	}

	@Override
	public void execute(CallContext call, SttLogger logger) throws Exception {
		logger.info("Command = Disconnect");
		call.disconnectCall();
		disconnectCommandStatus.markExecuted();
	}
}
