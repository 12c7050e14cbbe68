package se.dravavia.dm80.callmanager.mcu;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import se.dravavia.dm80.callmanager.mcu.types.MessageAckData;
import se.dravavia.dm80.callmanager.mcu.types.MessageCommand;
import se.dravavia.dm80.callmanager.mcu.types.MessageType;

/**
 * SAX handler that fills messageType, ackData and command. Tag names are lowercased first, so
 * matching ignores case. Ack and command count only inside a message element.
 */
public class XmlParser extends DefaultHandler
{
	public MessageType messageType;
	public MessageAckData ackData;
	public MessageCommand command;

	// Set while inside a <message> element; ack and command tags
	// are only handled there.
	private boolean haveMessage = false;
	/**
	 * Holds the text collected by characters() since the most recent startElement, which endElement
	 * reads as the text of the element being closed.
	 */
	private String currentValue = "";

	@Override
	public void startDocument() throws SAXException
	{
		// Before an XML document is processed, we need to initialize our values to unknown
		messageType = MessageType.UNKNOWN;
		ackData = MessageAckData.UNKNOWN;
		command = MessageCommand.UNKNOWN;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		String value;
		qName = qName.toLowerCase();
		currentValue = "";
		
		if (qName.equals("message"))
		{
			haveMessage = true;
		}
		else if (haveMessage && qName.equals("ack"))
		{
			// Retry values are matched ignoring case. An unknown value gives UNKNOWN.
			value = attributes.getValue("retry");
			if (value != null)
			{
				value = value.toLowerCase();
				if (value.equals("tt21"))
					ackData = MessageAckData.TT21;
				else if (value.equals("biotel"))
					ackData = MessageAckData.BIOTEL;
				else if (value.equals("ttnew"))
					ackData = MessageAckData.TTNEW;
				else // Unknown will look the same ;)
					ackData = MessageAckData.UNKNOWN;
			}
			else // The attribute retry does not exist means NONE
			{
				ackData = MessageAckData.NONE;
			}
		}
		else if (haveMessage && qName.equals("command"))
		{
			// The command is read from the element text in endElement
		}
		else
		{
			System.out.println("Unknown tag in xml message");
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		qName = qName.toLowerCase();

		if (qName.equals("message"))
		{
			haveMessage = false;
		}
		else if (haveMessage && qName.equals("ack"))
		{
			// Any text containing "ok" in any case, such as "OK", gives ACK_OK. Everything else
			// gives ACK_FAIL.
			if (currentValue.toLowerCase().indexOf("ok") >= 0)
				messageType = MessageType.ACK_OK;
			else
				messageType = MessageType.ACK_FAIL;
		}
		else if (haveMessage && qName.equals("command"))
		{
			messageType = MessageType.COMMAND;
			// The text is matched against enum names after uppercasing. Without a match
			// messageType is still COMMAND, but command stays UNKNOWN.
			for (MessageCommand c : MessageCommand.values())
			{
				if (c.toString().equals(currentValue.toUpperCase()))
				{
					command = c;
					break;
				}
			}
		}
		else
		{
			System.out.println("Unknown tag in xml message");
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		currentValue += new String(ch, start, length);
	}
	
}
