/*
 * Heartbeat message that carries only the server ID and tag, and routes itself to its processor
 * overload.
 */
package se.dravavia.dm80.callmanager.pncip.messages;

public class HeartbeatMessage extends Message {

    public HeartbeatMessage(String serverId, long tag) {
        super(serverId, tag);
    }

    @Override
    public void processWith(MessageProcessor handler) throws InterruptedException {
        handler.process(this);
    }
}
