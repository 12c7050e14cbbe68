/*
 * Per-message handler contract, with one handle overload for each message class the factory
 * parses; each acts on the call through CallContext.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

import se.dravavia.dm80.common.protocolencoders.CallContext;

public interface MessageHandler {

	void handle(AntennaMessage msgObj, CallContext call) throws Exception;

	void handle(TTNewMessage msgObj, CallContext call) throws Exception;

}
