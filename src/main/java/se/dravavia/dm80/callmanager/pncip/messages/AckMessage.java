/*
 * Acknowledgement message that carries an OK or FAIL response and an optional reason text. It
 * dispatches itself to the matching MessageProcessor overload.
 */
package se.dravavia.dm80.callmanager.pncip.messages;

import se.dravavia.dm80.callmanager.pncip.types.MessageAckResponse;

public class AckMessage extends Message {

    private MessageAckResponse ackResponse;
    private String reason;

    public AckMessage(String serverId, long tag, MessageAckResponse ackResponse, String reason) {
        super(serverId, tag);

        // The response element must have held ok or fail; a missing or unrecognised value arrives
        // as UNKNOWN and is refused here.
        if(ackResponse == MessageAckResponse.UNKNOWN) {
            throw new IllegalArgumentException("ACK response is unknown");
        }

        this.ackResponse = ackResponse;
        this.reason = reason;
    }

    public MessageAckResponse getAckResponse() {
        return this.ackResponse;
    }

    public String getReason() {
        return this.reason;
    }

    @Override
    public void processWith(MessageProcessor handler) throws InterruptedException {
        handler.process(this);
    }
}
