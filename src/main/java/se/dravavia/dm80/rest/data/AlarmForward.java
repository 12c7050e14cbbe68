/*
 * Mutable bean for one forwarded alarm: its own numeric id, the parent and child alarm ids as
 * strings, who sent it and which user it goes to.
 */
package se.dravavia.dm80.rest.data;

public class AlarmForward {

    /**
     * Numeric, unlike the string alarm ids below, and 0 until set.
     */
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    private String ParentAlarmId;

    public String getParentAlarmId() {
        return ParentAlarmId;
    }

    public void setParentAlarmId(String parentAlarmId) {
        ParentAlarmId = parentAlarmId;
    }

    private String ChildAlarmId;

    public String getChildAlarmId() {
        return ChildAlarmId;
    }

    public void setChildAlarmId(String childAlarmId) {
        ChildAlarmId = childAlarmId;
    }

    private String SentBy;

    public String getSentBy() {
        return SentBy;
    }

    public void setSentBy(String sentBy) {
        SentBy = sentBy;
    }

    private String SendToUser;

    public String getSendToUser() {
        return SendToUser;
    }

    public void setSendToUser(String sendToUser) {
        SendToUser = sendToUser;
    }

}
