/*
 * Plain holder for one parsed incoming message, filled in by XmlMessage.parseXml.
 */
package se.dravavia.dm80.callmanager.mcu;

import se.dravavia.dm80.callmanager.mcu.types.MessageAckData;
import se.dravavia.dm80.callmanager.mcu.types.MessageCommand;
import se.dravavia.dm80.callmanager.mcu.types.MessageType;

public class Message
{
	public MessageType type;
	public MessageAckData ackData;
	public MessageCommand command;
}
