package se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.commandtypes;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocolencoders.CallContext;
import se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers.CommandType;

/**
 * Fallback for command numbers that are not supported. Nothing is done to the call.
 */
public class UnimplementedCommand implements CommandType {

	@Override
	public void execute(CallContext call, SttLogger logger) throws Exception {
		logger.error("UnimplementedCommand:execute()");
	}
}
