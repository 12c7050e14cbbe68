/*
 * Parses the IP destination's alarmPriority parameter, falling back to priority 2 through
 * intOrDefault. The default timeout is 60, and the default for using a timeout is false. Without
 * an alarmPriority parameter the field keeps Java's int default of 0, not 2.
 */
package se.dravavia.dm80.generalserver;

import org.jetbrains.annotations.Nullable;

import se.dravavia.dm80.common.queue.MessageInfo;

public class IpDestinationInfo extends MessageInfo {
    public int alarmPriority;
    private static final int DEFAULT_ALARM_PRIORITY = 2;

    public IpDestinationInfo(String destination){
        super(destination);

    }

    @Override
    protected void readCustomParameter(String name, @Nullable String value) {
        if (name.equalsIgnoreCase("alarmPriority")) {
            alarmPriority = intOrDefault(value, DEFAULT_ALARM_PRIORITY);
        }
    }

    @Override
    protected int getDefaultTimeout() {
        return 60;
    }

    @Override
    protected boolean getDefaultUseTimeout() {
        return false;
    }
}
