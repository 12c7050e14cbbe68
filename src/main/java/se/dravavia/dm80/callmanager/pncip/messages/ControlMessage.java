/*
 * Control message with a sub function, a session and an optional parameter. It dispatches to its
 * MessageProcessor overload.
 */
package se.dravavia.dm80.callmanager.pncip.messages;

import se.dravavia.dm80.callmanager.pncip.types.MessageSubFunction;

public class ControlMessage extends Message {

    private MessageSubFunction subFunction;
    private String session;
    private String parameter;

    public ControlMessage(String serverId, long tag, MessageSubFunction subFunction, String parameter, String session) {
        super(serverId, tag);

        // Both checks run after super, so a null serverId is reported first. The sub function must
        // be talk or clear, and a session is required, while the parameter may be null.
        if(subFunction == MessageSubFunction.UNKNOWN) {
            throw new IllegalArgumentException("Unknown sub function");
        }
        if(session == null) {
            throw new IllegalArgumentException("Session is null");
        }

        this.subFunction = subFunction;
        this.parameter = parameter;
        this.session = session;
    }

    public MessageSubFunction getSubFunction() {
        return this.subFunction;
    }

    public String getSession() {
        return this.session;
    }

    public String getParameter() {
        return this.parameter;
    }

    @Override
    public void processWith(MessageProcessor handler) throws InterruptedException {
        handler.process(this);
    }
}
