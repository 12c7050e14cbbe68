/*
 * Parses GPRS destination parameters into public fields read by the code that sends the message.
 * Flag parameters are set by their presence alone and their values are ignored. Passthrough also
 * forces alarmNr to "-1".
 */
package se.dravavia.dm80.generalserver;

import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.common.queue.MessageInfo;

public class GprsDestinationInfo extends MessageInfo {
    public String alarmNr;
    public boolean passthrough;

    public boolean beginAllocation;
    public boolean endAllocationByThisLastMessage;
    public boolean endAllocationWithoutMessage;

    public GprsDestinationInfo(String destination){
        super(destination);
        // alarmNr has no initializer, so a value assigned while super(destination) ran is kept;
        // only a field that is still null becomes empty.
        if (alarmNr == null) alarmNr = "";
    }
    @Override
    protected void readCustomParameter(String name, @Nullable String value) {
        // Names compare without regard to case, and unknown names are ignored.
        if (name.equalsIgnoreCase("alarmNr")) {
            alarmNr = stringOrDefault(value, "");
        }
        else if (name.equalsIgnoreCase("beginAllocation")) {
            beginAllocation = true;
        }
        else if (name.equalsIgnoreCase("endAllocationByThisLastMessage")) {
            endAllocationByThisLastMessage = true;
        }
        else if (name.equalsIgnoreCase("endAllocationWithoutMessage")) {
            endAllocationWithoutMessage = true;
        }
        else if (name.equalsIgnoreCase("Passthrough")) {
            passthrough = true;
            // A later alarmNr parameter would overwrite this "-1", because the last assignment
            // wins.
            alarmNr = "-1";
        }
    }

    @Override
    protected int getDefaultTimeout() {
        return 60;
    }
}
