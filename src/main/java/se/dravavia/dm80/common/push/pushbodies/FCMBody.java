/*
 * Mutable message envelope holding recipient, priority, time to live, message id and a PushData
 * payload.
 */
package se.dravavia.dm80.common.push.pushbodies;

@SuppressWarnings({"WeakerAccess", "unused"})
public class FCMBody {
    public String      to;
    public String      priority;
    public int         time_to_live;
    public String      message_id;
    public PushData    data;
}
