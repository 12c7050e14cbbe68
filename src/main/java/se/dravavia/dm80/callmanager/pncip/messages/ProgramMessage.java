package se.dravavia.dm80.callmanager.pncip.messages;

/**
 * Program request carrying a parameter name and the value to set. Both may be null.
 */
public class ProgramMessage extends Message {

    private String parameter;
    private String value;

    public ProgramMessage(String serverId, long tag, String parameter, String value) {
        super(serverId, tag);
        this.parameter = parameter;
        this.value = value;
    }

    public String getParameter() {
        return parameter;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void processWith(MessageProcessor handler) throws InterruptedException {
        handler.process(this);
    }
}
