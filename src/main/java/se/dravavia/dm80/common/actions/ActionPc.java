/*
 * PC action whose type code is chosen by the caller, so one class serves several codes. Besides
 * the base fields it holds an alarm-headers flag, an IP channel number, a log group, a
 * log-searches flag and a port. The setters take any int or boolean without checks. Unset ints
 * read 0 and unset flags false.
 */
package se.dravavia.dm80.common.actions;

public class ActionPc extends ActionGeneric {
    private boolean alarmHeaders;
    private int ipChannelNumber;
    private int logGroup;
    private boolean logSearches;
    private int port;

    public ActionPc(int actionType) {
        this.actionType = actionType;
    }

    public int getIpChannelNumber() {
        return ipChannelNumber;
    }

    public int getLogGroup() {
        return logGroup;
    }

    public int getPort() {
        return port;
    }

    /**
     * The getter uses the "has" prefix instead of "is", unlike isLogSearches below.
     */
    public boolean hasAlarmHeaders() {
        return alarmHeaders;
    }

    public boolean isLogSearches() {
        return logSearches;
    }

    public void setAlarmHeaders(boolean alarmHeaders) {
        this.alarmHeaders = alarmHeaders;
    }

    public void setIpChannelNumber(int ipChannelNumber) {
        this.ipChannelNumber = ipChannelNumber;
    }

    public void setLogGroup(int logGroup) {
        this.logGroup = logGroup;
    }

    public void setLogSearches(boolean logSearches) {
        this.logSearches = logSearches;
    }

    /**
     * Any int is accepted, including values outside the TCP/UDP port range 0–65535.
     */
    public void setPort(int port) {
        this.port = port;
    }
}
