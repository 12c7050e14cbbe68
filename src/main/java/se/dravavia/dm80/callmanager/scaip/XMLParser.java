/*
 * Checks incoming SCAIP XML bodies and pulls out their fields by plain string search. validate
 * first normalises the declaration and the mrq start tag, then checks the text against the XSD
 * read from scaip-schema.xml in the working directory. collectMessageDetails copies tag values
 * from decodedBody into the ScaipMessage. analyseExactError then classifies the fault from those
 * fields and the raw bracket counts, so it relies on collectMessageDetails having run first.
 */
package se.dravavia.dm80.callmanager.scaip;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.decoders.scaip.ScaipMessage;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.scaip.ScaipProtocol;

public class XMLParser {
	SttLogger logger;
	javax.xml.parsers.SAXParserFactory factory;
	javax.xml.validation.SchemaFactory schemaFactory;

	public XMLParser(SttLogger logger, DbApi dbApi) {
		this.logger = logger;
		factory = SAXParserFactory.newInstance();
	}

	/**
	 * Replaces the text from the first startMarker up to and including the first character of the
	 * next endMarker. With a one-character end marker such as ">" that is the whole opening tag.
	 * If either marker is absent, the input comes back unchanged.
	 */
	private String replaceTag(String xml, String startMarker, String endMarker, String replacementString) {
		int startPosOfMrq = xml.indexOf(startMarker);
		if (startPosOfMrq != -1) {
			int stopPosOfMrq = xml.indexOf(endMarker, startPosOfMrq);
			if (stopPosOfMrq != -1) {
				String startPart = xml.substring(0, startPosOfMrq);
				String endPart = xml.substring(stopPosOfMrq + 1, xml.length());

				xml = startPart + replacementString + endPart;
			}
		}
		return xml;
	}

	/**
	 * Forces a version 1.0 UTF-8 declaration, prepending one when none exists, and rewrites the
	 * first "<mrq" start tag to a fixed default namespace, dropping any attributes it had.
	 */
	private String fixXMLMessage(String xml) {
		if (xml.startsWith("<?xml")) {
			xml = replaceTag(xml, "<?xml", ">", "<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		} else {
			xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml;
		}
		xml = replaceTag(xml, "<mrq", ">", "<mrq xmlns=\"http://www.hi.se/2012/XScaipXML\">");

		return xml;
	}

	/**
	 * replaceTag keeps the end marker only from its second character on, so everything between the
	 * first "</crd>" and the following "</mrq>" is dropped: "<crd>1</crd><stc>2</stc></mrq>"
	 * becomes "<crd>1</crd></mrq>".
	 */
	private String fixTwoStcXMLMessage(String xml) {
		xml = replaceTag(xml, "</crd>", "</mrq>", "</crd><");
		return xml;
	}

	private StreamSource fetchXmlSource(String message) {

		try {
			InputStream instr = new ByteArrayInputStream(message.getBytes("UTF-8"));
			Reader reader = new InputStreamReader(instr, "UTF-8");
			StreamSource source = new StreamSource(reader);
			return source;

		} catch (UnsupportedEncodingException e) {

			logger.error(e.getMessage());
			return null;
		}
	}

	private javax.xml.validation.Validator getValidator(Source source) throws SAXException {
		// The schema is compiled anew on every call, so each validate parses the schema file
		// again.
		SchemaFactory factory =
				SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		Schema schema = factory.newSchema(source);
		Validator validator = schema.newValidator();
		// Incoming messages must not pull in external DTDs or schemas
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		return validator;
	}

	/**
	 * Returns false when the schema or the message fails to parse or validate. A missing schema
	 * file surfaces as an IOException instead.
	 */
	public boolean validate(String xmlMessage) throws IOException {
		logger.debug("validate start");
		xmlMessage = fixXMLMessage(xmlMessage);
		xmlMessage = fixTwoStcXMLMessage(xmlMessage);

		factory.setNamespaceAware(true);

		schemaFactory =
				javax.xml.validation.SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

		// The path is resolved against the process working directory, and the finally block closes
		// the reader whether validation passes or not.
		FileInputStream fis = new FileInputStream("./scaip-schema.xml");
		Reader reader = new InputStreamReader(fis, "UTF-8");
		StreamSource source = new StreamSource(reader);

		try {

			javax.xml.validation.Validator validator = getValidator(source);
			logger.debug("Analyserar: " + xmlMessage);
			validator.validate(fetchXmlSource(xmlMessage));
		} catch (SAXException e) {

			logger.warn("XML is invalid");
			logger.warn("reason: " + e.getLocalizedMessage());
			logger.debug("validate end");
			return false;
		} finally {
			reader.close();
		}
		return true;
	}

	/**
	 * Null means getXmlStringValue found no tag, while "" means the tag was present with no text.
	 * This method treats both as empty; mandatoryTagMissing treats only null as missing.
	 */
	private boolean mandatoryTagEmpty(String input) {
		if (input == null || input.equals("")) {
			return true;
		}
		return false;
	}

	private boolean mandatoryTagMissing(String input) {
		if (input == null) {
			return true;
		}
		return false;
	}

	public ScaipMessage analyseExactError(ScaipMessage msg) {
		logger.debug("Analysing error");
		// Equal, non-zero counts of '<' and '>' pass as a tag structure. "<ref>1</ref" has two '<'
		// but one '>', so it is marked INVALID_FORMAT.
		if (checkCorrectTagStructureExist(msg)) {
			analyzeContentAndSetErrorType(msg);
		} else {
			msg.messageHasError = true;
			msg.messageErrorNumber = ScaipProtocol.INVALID_FORMAT;
		}
		return msg;
	}

	private boolean checkCorrectTagStructureExist(ScaipMessage msg) {
		int openOccurance = numberOfOccurances(msg.decodedBody, "<");
		int closeOccurance = numberOfOccurances(msg.decodedBody, ">");
		if (openOccurance == closeOccurance && openOccurance != 0) {
			return true;
		} else {
			return false;
		}
	}

	private void analyzeContentAndSetErrorType(ScaipMessage msg) {
		// Checks run in priority order: reference first, then whether cid and dty are present,
		// then whether cid or mty is empty, then digit-only content. Only the first failure is
		// recorded. When nothing fails, messageHasError is left as it was.
		if (mandatoryTagMissing(msg.reference)) {
			logger.warn("Reference missing");
			msg.messageHasError = true;
			msg.messageErrorNumber = ScaipProtocol.REFERENCE_MISSING;
			msg.reference = "0";
		} else if (mandatoryTagEmpty(msg.reference) || !containsValidCharactersMinMaxLength(msg.reference, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", 1, 16)) {
			logger.warn("Reference missing");
			msg.messageHasError = true;
			msg.messageErrorNumber = ScaipProtocol.REFERENCE_MISSING;
			msg.reference = "0";
		} else {
			boolean error = false;
			error |= mandatoryTagMissing(msg.controllerID);
			error |= mandatoryTagMissing(msg.deviceType);
			if (error) {
				logger.warn("One or more mandatory tags are missing");
				msg.messageHasError = true;
				msg.messageErrorNumber = ScaipProtocol.MANDATORY_TAG_MISSING;
			} else if (mandatoryTagEmpty(msg.controllerID) || mandatoryTagEmpty(msg.messageType)) {

				msg.messageHasError = true;
				msg.messageErrorNumber = ScaipProtocol.WRONG_DATA_CONTENT;
			} else {
				// cid must be 1 to 16 digits and dty 1 to 4 digits, so "12A" or a five-digit
				// device type gives WRONG_DATA_CONTENT.
				if (containsValidCharactersMinMaxLength(msg.controllerID, "0123456789", 1, 16) && containsValidCharactersMinMaxLength(msg.deviceType, "0123456789", 1, 4)) {
				} else {
					msg.messageHasError = true;
					msg.messageErrorNumber = ScaipProtocol.WRONG_DATA_CONTENT;
				}
			}
		}
	}

	private boolean containsValidCharactersMinMaxLength(String input, String testString, int minLength, int maxLength) {
		// A null input would throw here; the callers above reach this method only after null
		// checks. Each character must occur in testString: "ab12" passes the alphanumeric set,
		// while "ab-1" fails on '-'.
		if (input.length() < minLength || input.length() > maxLength) {
			return false;
		} else {
			for (int i = 0; i < input.length(); i++) {
				String c = new String();
				c += input.charAt(i);
				if (!testString.contains(c)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Takes the text between the first startMarker and the first endMarker after it: "<ref>12</ref>" gives
	 * "12". Returns null when either marker is absent.
	 */
	private String getXmlStringValue(String inputMessage, String startMarker, String endMarker) {
		int start = inputMessage.indexOf(startMarker);
		int stop = inputMessage.indexOf(endMarker, start + startMarker.length());
		int lengthStartMarker = startMarker.length();
		String messageIdValue;
		if (stop == -1 || start == -1) {
			messageIdValue = null;
		} else {
			messageIdValue = inputMessage.substring(start + lengthStartMarker, stop);
		}
		return messageIdValue;
	}

	private LinkedList<String> getXmlStringValues(String inputMessage, String startMarker, String endMarker) {
		LinkedList<String> list = new LinkedList<String>();
		String value = null;
		if (inputMessage == null || startMarker == null || endMarker == null || startMarker.length() == 0 || endMarker.length() == 0) {

		} else {
			while (true) {
				// Each pass takes the first start/end pair, then cuts the text just after that end
				// marker. So "<crd>1</crd><crd>2</crd>" yields ["1", "2"] in document order, and
				// null or empty arguments give an empty list.
				int start = inputMessage.indexOf(startMarker);
				int end = inputMessage.indexOf(endMarker, start + startMarker.length());
				int lengthStartMarker = startMarker.length();
				int lengthEndMarker = endMarker.length();
				if (end == -1 || start == -1) {

					break;
				}
				value = inputMessage.substring(start + lengthStartMarker, end);
				list.add(value);
				inputMessage = inputMessage.substring(end + lengthEndMarker);

			}
		}
		return list;
	}

	public ScaipMessage collectMessageDetails(ScaipMessage msg) {
		// Only the first occurrence of each single-valued tag is read, and an absent tag leaves
		// its field null; crd alone is collected as a list.
		msg.reference = getXmlStringValue(msg.decodedBody, "<ref>", "</ref>");
		msg.controllerID = getXmlStringValue(msg.decodedBody, "<cid>", "</cid>");
		msg.deviceType = getXmlStringValue(msg.decodedBody, "<dty>", "</dty>");
		msg.messageType = getXmlStringValue(msg.decodedBody, "<mty>", "</mty>");
		msg.statusCode = getXmlStringValue(msg.decodedBody, "<stc>", "</stc>");
		msg.callHandling = getXmlStringValue(msg.decodedBody, "<cha>", "</cha>");
		msg.callerIds = getXmlStringValues(msg.decodedBody, "<crd>", "</crd>");
		msg.geoCoordinates = getXmlStringValue(msg.decodedBody, "<geo>", "</geo>");
		logger.debug("msg.callerId = " + msg.callerIds);
		// A missing mty defaults to "ME", and the error flag is cleared so the message starts
		// without an error.
		if (msg.messageType == null) {
			msg.messageType = "ME";
		}
		msg.messageHasError = false;
		return msg;
	}

	private int numberOfOccurances(String content, String search) {
		if (content == null || search == null) {
			return 0;
		} else {
			// Counts the characters lost when every match is removed. For a one-character search
			// this equals the number of matches; for longer ones it is the matches times the
			// search length.
			int count = content.length() - content.replace(search, "").length();
			return count;
		}
	}

}
