/*
 * Builds outgoing alarm messages as XML text and turns incoming XML bytes into a Message.
 * createAlarmMessage checks the length of each field and pads several of them with trailing spaces
 * to a fixed width. parseXml runs a SAX parse with XmlParser as the handler and copies the
 * handler's three results into a new Message. main prints one sample alarm and then checks seven
 * parse cases, printing OK or Failed for each.
 */
package se.dravavia.dm80.callmanager.mcu;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import se.dravavia.dm80.callmanager.mcu.types.MessageAckData;
import se.dravavia.dm80.callmanager.mcu.types.MessageCommand;
import se.dravavia.dm80.callmanager.mcu.types.MessageType;

public class XmlMessage 
{	
	/**
	 * Execute a sequence of tests...
	 * @param args
	 */
	public static void main(String[] args)
	{
		// With an empty serial number, hw_id holds the 12-character MAC followed by 16 spaces.
		String alrm = createAlarmMessage("tt21", "1234", "AB", "12", "ab", "123456789", "1A2B3C4D5E6F", "");
		System.out.println(alrm);
		
		// Cases 0 and 1 have no root element, so null is expected. Cases 2, 4 and 6 parse, but
		// none of them has an ack or command inside a message element, so all three fields stay
		// UNKNOWN. Cases 3 and 5 are acks inside a message, and only 5 has a retry attribute.
		String[] testStrings = 
		{
		"",
		"<?xml version=\"1.0\"?>",
		"<?xml version=\"1.0\"?><message><copyright>Examplecorp 2009</copyright>" 
		+ "<alarm format=\"TT21\">AABBCCDDDDDDDDDDDD</alarm>" 
		+ "<callback>01632960000        </callback>" 
		+ "<hw_id>1A2B3C4D5E6F130901519       </hw_id></message>",
		"<?xml version=\"1.0\"?><message><ack>ok</ack></message>",
		"<?xml version=\"1.0\"?><ack>ok</ack>",
		"<?xml version=\"1.0\"?><message><ack retry=\"ttnew\">ok</ack></message>",
		"<?xml version=\"1.0\"?><messag><ack>ok</ack></messag>"
		};

		Message test;
		
		test = XmlMessage.parseXml(testStrings[0].getBytes());
		if (test != null)
			System.out.println("0: Failed");
		else
			System.out.println("0: OK");

		test = XmlMessage.parseXml(testStrings[1].getBytes());
		if (test != null)
			System.out.println("1: Failed");
		else
			System.out.println("1: OK");

		test = XmlMessage.parseXml(testStrings[2].getBytes());
		if (test == null)
			System.out.println("2: Failed");
		else if (test.type == MessageType.UNKNOWN && test.ackData == MessageAckData.UNKNOWN
				&& test.command == MessageCommand.UNKNOWN)
			System.out.println("2: OK");
		else
			System.out.println("2: Failed");

		test = XmlMessage.parseXml(testStrings[3].getBytes());
		if (test == null)
			System.out.println("3: Failed");
		else if (test.type == MessageType.ACK_OK && test.ackData == MessageAckData.NONE
				&& test.command == MessageCommand.UNKNOWN)
			System.out.println("3: OK");
		else
			System.out.println("3: Failed");

		test = XmlMessage.parseXml(testStrings[4].getBytes());
		if (test == null)
			System.out.println("4: Failed");
		else if (test.type == MessageType.UNKNOWN && test.ackData == MessageAckData.UNKNOWN
				&& test.command == MessageCommand.UNKNOWN)
			System.out.println("4: OK");
		else
			System.out.println("4: Failed");

		test = XmlMessage.parseXml(testStrings[5].getBytes());
		if (test == null)
			System.out.println("5: Failed");
		else if (test.type == MessageType.ACK_OK && test.ackData == MessageAckData.TTNEW
				&& test.command == MessageCommand.UNKNOWN)
			System.out.println("5: OK");
		else
			System.out.println("5: Failed");

		test = XmlMessage.parseXml(testStrings[6].getBytes());
		if (test == null)
			System.out.println("6: Failed");
		else if (test.type == MessageType.UNKNOWN && test.ackData == MessageAckData.UNKNOWN
				&& test.command == MessageCommand.UNKNOWN)
			System.out.println("6: OK");
		else
			System.out.println("6: Failed");
	}
	
	/**
	 * Returns null if any field has the wrong length. Otherwise callback is padded to 20
	 * characters and serialNum to 16, so each field has a fixed width.
	 */
	public static String createAlarmMessage(String protocol,
			String unitId, String callCode, String locnCode,
			String equipSysTyp, String callback,
			String sagMac, String serialNum)
	{
		int i;
		StringBuffer message = new StringBuffer();
		
		// Check arguments
		if (unitId.length() > 12)
			return null;
		if (callCode.length() != 2)
			return null;
		if(locnCode.length() != 2)
			return null;
		if (equipSysTyp.length() != 2)
			return null;
		if (callback.length() > 20)
			return null;
		if (sagMac.length() != 12)
			return null;
		if (serialNum.length() > 16)
			return null;

		message.append("<?xml version=\"1.0\"?>");
		message.append("<message>");
		message.append("<copyright>Examplecorp 2009</copyright>");
		message.append(String.format("<alarm format=\"%s\">", protocol));
		// This uses contains, not equals, so any protocol text holding tt21 takes this branch; the
		// format attribute keeps the text exactly as the caller passed it.
		if (protocol.contains("tt21"))
		{
			// The order is call code, location code, the two equipment-type characters swapped,
			// then the unit id. For example AB, 12, ab and 1234 give AB12ba1234, and the loop adds
			// 8 spaces to reach 18. Since unitId is at most 12 characters, str is at most 18, so
			// the pad count never goes below zero.
			String str = String.format("%2s%2s%c%c%s", callCode, locnCode,
					equipSysTyp.charAt(1), equipSysTyp.charAt(0), unitId);
			message.append(str );
			for (i = 18 - str.length(); i > 0; --i)
				message.append(' ');
		}
		else if (protocol.equals("ttnew"))
		{
			// FIXME: ttnew is not implemented yet...
		}
		message.append("</alarm>");		
		message.append("<callback>");
		message.append(callback);
		// For example, the 9-digit callback in main gets 11 trailing spaces.
		for (i = 20 - callback.length(); i > 0; --i)
			message.append(' ');
		message.append("</callback>");
		message.append("<hw_id>");
		message.append(sagMac);
		message.append(serialNum);
		for (i = 16 - serialNum.length(); i > 0; --i)
			message.append(' ');
		message.append("</hw_id>");
		message.append("</message>");
		
		return message.toString();
	}
	
	/**
	 * Returns null when the bytes are not well-formed XML, for example empty input or a
	 * declaration with no root element. Otherwise it returns a Message holding whatever XmlParser
	 * set, with UNKNOWN where nothing matched.
	 */
	public static Message parseXml(byte[] message)
	{
		Message msg = null;
		try 
		{
			// A new factory and parser are made on each call, so calls share no parser state.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			XmlParser handler = new XmlParser();
			parser.parse(new ByteArrayInputStream(message), handler);
			// Reached only if parse returned normally, so any caught exception leaves msg null.
			msg = new Message();
			msg.type = handler.messageType;
			msg.ackData = handler.ackData;
			msg.command = handler.command;       			          		
		}
        catch (ParserConfigurationException e) 
        {
        	e.printStackTrace();
        }
        catch (SAXException e)
        {
        	e.printStackTrace();
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }

        return msg;
	}
}
