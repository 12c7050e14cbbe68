/*
 * Parses one XML message document through SAX callbacks and turns it into the matching Message
 * subclass. startElement and endElement keep a stack of recognised tags, so the parser can check
 * nesting and reject a root that is not message or a nested message. characters reads the text
 * inside the innermost tag into per-document fields. After parsing, toMessage picks the subclass
 * from the function field and passes it the collected fields. startDocument clears all state, so
 * each parse, and each new instance, starts from empty fields.
 */
package se.dravavia.dm80.callmanager.pncip;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import se.dravavia.dm80.callmanager.pncip.messages.AckMessage;
import se.dravavia.dm80.callmanager.pncip.messages.AlarmMessage;
import se.dravavia.dm80.callmanager.pncip.messages.ControlMessage;
import se.dravavia.dm80.callmanager.pncip.messages.HeartbeatMessage;
import se.dravavia.dm80.callmanager.pncip.messages.LogMessage;
import se.dravavia.dm80.callmanager.pncip.messages.Message;
import se.dravavia.dm80.callmanager.pncip.messages.ProgramMessage;
import se.dravavia.dm80.callmanager.pncip.types.MessageAckResponse;
import se.dravavia.dm80.callmanager.pncip.types.MessageFunction;
import se.dravavia.dm80.callmanager.pncip.types.MessageProtocol;
import se.dravavia.dm80.callmanager.pncip.types.MessageSubFunction;
import se.dravavia.dm80.callmanager.pncip.types.MessageTag;

public class XmlParser extends DefaultHandler {

    /**
     * Holds the open elements, innermost on top; it is empty before the root opens and again after
     * the root closes.
     */
    private Stack<MessageTag> tagStack;
    private MessageFunction messageFunction;
    private MessageSubFunction messageSubFunction;
    private String messageServerId;
    /**
     * Holds the tag value as an unsigned 32-bit number in a long; it is 0 until a tag element is
     * read.
     */
    private long messageTag;
    private String messageSession;
    private String messageParameter;
    private MessageAckResponse messageAckResponse;
    private String messageValue;
    private String messageReason;
    /**
     * Set by the SAX parser so that each SAXParseException can report where in the input the
     * problem was found.
     */
    private Locator locator;

    /**
     * Matches ignoring case, so "Message" gives MESSAGE. UNKNOWN's identifier is null and
     * equalsIgnoreCase(null) is false, so no name can select UNKNOWN by matching. The other
     * stringTo* helpers below work the same way on their own enums.
     */
    private MessageTag stringToMessageTag(String name) {

        if(name == null) {
            return MessageTag.UNKNOWN;
        }

        for (MessageTag tag : MessageTag.values()) {
            if (name.equalsIgnoreCase(tag.getIdentifier())) {
                return tag;
            }
        }

        return MessageTag.UNKNOWN;
    }

    private MessageFunction stringToFunction(String name) {

        if(name == null) {
            return MessageFunction.UNKNOWN;
        }

        for (MessageFunction fun : MessageFunction.values()) {
            if (name.equalsIgnoreCase(fun.getIdentifier())) {
                return fun;
            }
        }

        return MessageFunction.UNKNOWN;
    }

    private MessageProtocol stringToProtocol(String name) {

        if(name == null) {
            return MessageProtocol.UNKNOWN;
        }

        for (MessageProtocol prot : MessageProtocol.values()) {
            if (name.equalsIgnoreCase(prot.getIdentifier())) {
                return prot;
            }
        }

        return MessageProtocol.UNKNOWN;
    }

    private MessageAckResponse stringToAckResponse(String name) {

        if(name == null) {
            return MessageAckResponse.UNKNOWN;
        }

        for (MessageAckResponse ackRsp : MessageAckResponse.values()) {
            if (name.equalsIgnoreCase(ackRsp.getIdentifier())) {
                return ackRsp;
            }
        }

        return MessageAckResponse.UNKNOWN;
    }

    private MessageSubFunction stringToSubFunction(String name) {

        if(name == null) {
            return MessageSubFunction.UNKNOWN;
        }

        for (MessageSubFunction subFun : MessageSubFunction.values()) {
            if (name.equalsIgnoreCase(subFun.getIdentifier())) {
                return subFun;
            }
        }

        return MessageSubFunction.UNKNOWN;
    }


    /**
     * Resets the fields here so that toMessage works on a new instance before any parse has run.
     */
    public XmlParser() throws SAXException {
        startDocument();
    }

    @Override
    public void startDocument() throws SAXException {
        // Every field is reset so that no value from an earlier document carries over into the
        // next message.
        tagStack = new Stack<MessageTag>();
        messageFunction = MessageFunction.UNKNOWN;
        messageSubFunction = MessageSubFunction.UNKNOWN;
        messageServerId = null;
        messageTag = 0;
        messageSession = null;
        messageParameter = null;
        messageAckResponse = MessageAckResponse.UNKNOWN;
        messageValue = null;
        messageReason = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        MessageTag tag = stringToMessageTag(qName);

        //the first tag must be message
        if(tagStack.isEmpty()){
            // The root must be message; for example, a root <ack> maps to UNKNOWN and is rejected.
            if(tag != MessageTag.MESSAGE) {
                throw new SAXParseException("Expected message tag, but got: " + qName, locator);
            }
        } else if(tag == MessageTag.MESSAGE) {
            // Any message element below the root is rejected. Tags with unrecognised names are
            // still pushed as UNKNOWN, so their closing tags can be matched.
            throw new SAXParseException("Found embedded message tag", locator);
        }

        tagStack.push(tag);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        MessageTag tag = stringToMessageTag(qName);

        // The closing name must map to the same enum value as the top of the stack; popping the
        // root empties the stack, and toMessage relies on that.
        if(tagStack.peek() == tag)
            tagStack.pop();
        else
            throw new SAXParseException("Unexpected closing tag: expected " + tagStack.peek() + " got " + tag, locator);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        // Text before the root opens or after it closes has no element to belong to and is
        // rejected.
        if (tagStack.isEmpty())
            throw new SAXParseException("Encountered characters out of tags", locator);

        String payload = new String(ch, start, length);

        //No characters are allowed for message tag
        switch (tagStack.peek()) {
            // Any characters directly inside message are rejected, including whitespace between
            // its child elements.
            case MESSAGE:
                throw new SAXParseException("The tag " + messageFunction + " does not support payload characters", locator);
            case VERSION:
                if (!payload.equalsIgnoreCase("1.0.0")) {
                    throw new SAXParseException("Unsupported message version", locator);
                }
                break;
            case FUNCTION:
                // The function name must be known. Once it is set, it also selects the subclass in
                // toMessage.
                MessageFunction tempFunction = stringToFunction(payload);
                if (tempFunction == MessageFunction.UNKNOWN) {
                    throw new SAXParseException("Invalid function name: " + payload, locator);
                }
                // A second function element with a known name fails here, because the field is no
                // longer UNKNOWN.
                if (messageFunction != MessageFunction.UNKNOWN) {
                    throw new SAXParseException("Encountered multiple function fields", locator);
                }
                messageFunction = tempFunction;
                break;
            case PARAMETER:
                messageParameter = payload;
                break;
            case PROTOCOL:
                // The protocol is only checked against the known identifiers; its value is not
                // stored.
                if (stringToProtocol(payload) == MessageProtocol.UNKNOWN) {
                    throw new SAXParseException("Invalid protocol name: " + payload, locator);
                }
                break;
            case SERVERID:
                messageServerId = payload;
                break;
            case SESSION:
                messageSession = payload;
                break;
            case SUBFUNCTION:
                // An unrecognised sub function is stored as UNKNOWN here, and ControlMessage
                // rejects it later.
                messageSubFunction = stringToSubFunction(payload);
                break;
            case TAG:
                // The result is masked to its low 32 bits: "4294967297" gives 1, and "-1" gives
                // 4294967295.
                messageTag = Long.parseLong(payload);
                messageTag = messageTag & 0xFFFFFFFFL;
                break;

            case VALUE:
                messageValue = payload;
                break;
            case RESPONSE:
                messageAckResponse = stringToAckResponse(payload);
                break;
            case REASON:
                messageReason = payload;
                break;
        }
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    public Message toMessage() throws SAXException {

        // Returns null while elements are still open, because the document has not yet been read
        // to the closing message tag.
        if (!tagStack.isEmpty()) {
            return null;
        }
        try {
            // There is no case for UNKNOWN, so a document without a function element reaches the
            // return null below.
            switch (messageFunction) {
                case ACK:
                    return new AckMessage(messageServerId, messageTag, messageAckResponse, messageReason);
                case ALARM:
                    return new AlarmMessage(messageServerId, messageTag);
                case CONTROL:
                    return new ControlMessage(messageServerId, messageTag, messageSubFunction, messageParameter, messageSession);
                case HEARTBEAT:
                    return new HeartbeatMessage(messageServerId, messageTag);
                case LOG:
                    return new LogMessage(messageServerId, messageTag);
                case PROGRAM:
                    return new ProgramMessage(messageServerId, messageTag, messageParameter, messageValue);
            }
        } catch (IllegalArgumentException e) {
            // Validation failures from the message constructors, such as a missing serverid or
            // session, come back to the caller as SAXException with the same text.
            throw new SAXException(e.getMessage());
        }
        return null;
    }
}
