/*
 * Base class for parsed messages. It requires a server ID, stores the tag as unsigned 32-bit, and
 * leaves processWith to subclasses for dispatch.
 */
package se.dravavia.dm80.callmanager.pncip.messages;

public abstract class Message {
    private String serverId;
    private long tag;

    public Message(String serverId, long tag) {

        if (serverId == null) {
            throw new IllegalArgumentException("server ID is null");
        }
        this.serverId = serverId;
        // The mask keeps the tag unsigned 32-bit even when a caller passes a negative or wider
        // value; for example, -1 becomes 4294967295.
        this.tag = tag & 0xFFFFFFFFL;
    }

    abstract public void processWith(MessageProcessor handler) throws InterruptedException;

    public String getServerId() {
        return this.serverId;
    }

    public long getTag() {
        return this.tag;
    }

}
