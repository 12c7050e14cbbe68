/*
 * Builds flat protocol messages as XML strings and parses received bytes into Message objects.
 * Each create method checks its required arguments, adds entries in a fixed order beginning with
 * version "1.0.0" and a function, adds a tag entry only when the tag is nonzero, and passes the
 * list to createMessage, which wraps them in an XML declaration and a message element. Parsing
 * runs a SAX parser with an XmlParser handler on a byte range. The swallow variants return null
 * where parseXml would throw.
 */
package se.dravavia.dm80.callmanager.pncip;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import se.dravavia.dm80.callmanager.pncip.messages.Message;
import se.dravavia.dm80.callmanager.pncip.types.MessageAckResponse;
import se.dravavia.dm80.callmanager.pncip.types.MessageFunction;
import se.dravavia.dm80.callmanager.pncip.types.MessageProtocol;
import se.dravavia.dm80.callmanager.pncip.types.MessageSubFunction;
import se.dravavia.dm80.callmanager.pncip.types.MessageTag;

/**
 * Class used for creating XML messages.
 */
public class XmlMessage {

	/**
	 * Support class for message creation.
	 */
	private static class Entry {
		/**
		 * The enum value used to write both the opening and closing element names.
		 */
		MessageTag tag;
		/**
		 * Written as element text as given; null produces an element with nothing between its
		 * tags.
		 */
		String value;

		public Entry(MessageTag tag, String value) {
			this.tag = tag;
			this.value = value;
		}

		/**
		 * Constructor for integer values.
		 */
		public Entry(MessageTag tag, long val) {
			// Written in decimal, e.g. 42 becomes "42".
			this(tag, Long.toString(val));
		}

		/**
		 * Each enum constructor stores the constant's identifier string as the element text.
		 */
		public Entry(MessageTag tag, MessageFunction fun) {
			this(tag, fun.getIdentifier());
		}
		
		public Entry(MessageTag tag, MessageProtocol prot) {
			this(tag, prot.getIdentifier());
		}

		public Entry(MessageTag tag, MessageAckResponse rsp) {
			this(tag, rsp.getIdentifier());
		}

		public Entry(MessageTag tag, MessageSubFunction subf) {
			this(tag, subf.getIdentifier());
		}
	}

	/**
	 * @param readable if true this method will add newlines when possible to make the resulting XML somewhat readable.
	 *
	 * @return an XML formated message with the specified elements.
	 */
	private static String createMessage(List<Entry> entries, boolean readable) {
		// With readable false the whole message is one line: declaration, message open tag, each
		// entry element, message close tag; with readable true a newline follows each of these.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\"?>");
		if (readable) {
			buffer.append('\n');
		}
		buffer.append("<" + MessageTag.MESSAGE.getIdentifier() + ">");
		if (readable) {
			buffer.append('\n');
		}
		for (Entry e : entries) {
			buffer.append("<" + e.tag.getIdentifier() + ">");
			if (e.value != null) {
				buffer.append(e.value);
			}
			buffer.append("</" + e.tag.getIdentifier() + ">");
			if (readable) {
				buffer.append('\n');
			}
		}
		buffer.append("</" + MessageTag.MESSAGE.getIdentifier() + ">");
		if (readable) {
			buffer.append('\n');
		}
		return buffer.toString();
	}

	/**
	 * Create an alarm message
	 * All arguments except callback and tag are mandatory
	 */
	public static String createAlarmMessage(String serverId, String centreId, String session, String pabxNumber, String callback, MessageProtocol protocol, String payload, long tag, boolean readable) {
		List<Entry> entries = new LinkedList<>();
		// Callback is not checked and may be null, which writes an empty callback element;
		// protocol UNKNOWN is rejected like a missing value.
		if (serverId != null
				&& centreId != null
				&& session != null
				&& pabxNumber != null
				&& protocol != null
				&& protocol != MessageProtocol.UNKNOWN
				&& payload != null) {

			entries.add(new Entry(MessageTag.VERSION, "1.0.0"));
			entries.add(new Entry(MessageTag.FUNCTION, MessageFunction.ALARM));
			entries.add(new Entry(MessageTag.SERVERID, serverId));
			entries.add(new Entry(MessageTag.CENTREID, centreId));
			entries.add(new Entry(MessageTag.SESSION, session));
			entries.add(new Entry(MessageTag.PABXNUMBER, pabxNumber));
			entries.add(new Entry(MessageTag.CALLBACK, callback));
			entries.add(new Entry(MessageTag.PROTOCOL, protocol));
			entries.add(new Entry(MessageTag.PAYLOAD, payload));
			// Zero means no tag, so a tag value of 0 can never be sent.
			if (tag != 0) {
				entries.add(new Entry(MessageTag.TAG, tag));
			}

			return createMessage(entries, readable);
		} else {
			throw new IllegalArgumentException("Invalid or missing values on required fields");
		}
	}

	/**
	 * Create an control message
	 * Arguments serverId, subFunction and session are mandatory
	 */
	public static String createControlMessage(String serverId, MessageSubFunction subFunction, String session, long tag, boolean readable) {
		List<Entry> entries = new LinkedList<>();
		// Only serverId and session are checked for null; subFunction must not be UNKNOWN.
		if (serverId != null
				&& subFunction != MessageSubFunction.UNKNOWN
				&& session != null) {

			entries.add(new Entry(MessageTag.VERSION, "1.0.0"));
			entries.add(new Entry(MessageTag.FUNCTION, MessageFunction.CONTROL));
			entries.add(new Entry(MessageTag.SERVERID, serverId));
			entries.add(new Entry(MessageTag.SUBFUNCTION, subFunction));
			entries.add(new Entry(MessageTag.SESSION, session));

			if (tag != 0) {
				entries.add(new Entry(MessageTag.TAG, tag));
			}

			return createMessage(entries, readable);
		} else {
			throw new IllegalArgumentException("Invalid or missing values on required fields");
		}
	}

	/**
	 * Create an heartbeat message
	 */
	public static String createHeartbeatMessage(String serverId, long tag, boolean readable) {
		List<Entry> entries = new LinkedList<>();
		if (serverId != null) {
			entries.add(new Entry(MessageTag.VERSION, "1.0.0"));
			entries.add(new Entry(MessageTag.FUNCTION, MessageFunction.HEARTBEAT));
			entries.add(new Entry(MessageTag.SERVERID, serverId));
			if (tag != 0) {
				entries.add(new Entry(MessageTag.TAG, tag));
			}
			return createMessage(entries, readable);
		} else {
			throw new IllegalArgumentException("Invalid or missing values on required fields");
		}
	}

	/**
	 * Create an log message
	 */
	public static String createLogMessage(String serverId, String logData, long tag, boolean readable) {
		List<Entry> entries = new LinkedList<>();
		if (serverId != null && logData != null) {
			entries.add(new Entry(MessageTag.VERSION, "1.0.0"));
			entries.add(new Entry(MessageTag.FUNCTION, MessageFunction.LOG));
			entries.add(new Entry(MessageTag.SERVERID, serverId));
			entries.add(new Entry(MessageTag.LOGDATA, logData));
			if (tag != 0) {
				entries.add(new Entry(MessageTag.TAG, tag));
			}
			return createMessage(entries, readable);
		} else {
			throw new IllegalArgumentException("Invalid or missing values on required fields");
		}
	}

	/**
	 * Create an ACK message.
	 */
	public static String createAckMessage(String serverId, MessageAckResponse ackResponse, long tag, boolean readable) {
		List<Entry> entries = new LinkedList<>();
		
			// No arguments are checked here; a null serverId gives an empty server id element.
			entries.add(new Entry(MessageTag.VERSION, "1.0.0"));
			entries.add(new Entry(MessageTag.FUNCTION, MessageFunction.ACK));
			entries.add(new Entry(MessageTag.SERVERID, serverId));
			entries.add(new Entry(MessageTag.RESPONSE, ackResponse));
			if (tag != 0) {
				entries.add(new Entry(MessageTag.TAG, tag));
			}
			return createMessage(entries, readable);
	}

	/**
	 * Same as parseXml but if parse fails it will swallow the exception and return null
	 */
	public static Message parseXmlSwallowException(byte[] message, boolean verbose) {
		// Parses the whole array.
		return parseXmlSwallowException(message, 0, message.length, verbose);
	}

	/**
	 * Same as parseXml but if parse fails it will swallow the exception and return null
	 */
	public static Message parseXmlSwallowException(byte[] message, int offset, int length, boolean verbose) {
		// Null is returned both for a SAXException and for the configuration or I/O failures that
		// parseXml already turns into null.
		Message msg = null;
		try {
			msg = parseXml(message, offset, length);
		} catch (SAXException e) {
			if (verbose) {
				e.printStackTrace();
			}
		}
		return msg;
	}

	/**
	 * Will parse given byte array and return a Message or throw a SAXException if fail.
	 */
	public static Message parseXml(byte[] message) throws SAXException {
		return parseXml(message, 0, message.length);
	}

	/**
	 * Will parse given byte array and return a Message.
	 */
	public static Message parseXml(byte[] message, int offset, int length) throws SAXException {
		Message msg = null;
		try {
			// A new factory and parser are built on every call.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// never resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			XmlParser handler = new XmlParser();
			// Only the length bytes starting at offset are parsed; the handler collects the
			// elements that toMessage turns into the result.
			parser.parse(new ByteArrayInputStream(message, offset, length), handler);
			msg = handler.toMessage();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null here means a parser configuration or I/O failure; a SAXException propagates to the
		// caller instead.
		return msg;
	}
}
