/*
 * Contract for an action run against a call once a command code has been decoded.
 */
package se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocolencoders.CallContext;

public interface CommandType {
	public void execute(CallContext call, SttLogger logger) throws Exception;
}
