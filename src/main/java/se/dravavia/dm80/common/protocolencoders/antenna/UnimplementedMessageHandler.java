/*
 * Fallback MessageHandler: for an AntennaMessage it only logs an error, and for a TTNewMessage it
 * does nothing, so no reply reaches the CallContext either way.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocolencoders.CallContext;

public class UnimplementedMessageHandler implements MessageHandler
{
    SttLogger logger;

    public UnimplementedMessageHandler(SttLogger logger)
    {
        this.logger = logger;
    }

    @Override
    public void handle(AntennaMessage message, CallContext call) throws Exception
    {
        logger.error("UnimplementedMessageHandler:handle()");
    }

	@Override
	public void handle(TTNewMessage message, CallContext call) throws Exception
	{
		//nothing here
	}
}
