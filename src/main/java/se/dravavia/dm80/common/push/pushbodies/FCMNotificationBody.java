/*
 * Holds a title and a body text as public mutable fields.
 */
package se.dravavia.dm80.common.push.pushbodies;

@SuppressWarnings({"WeakerAccess", "unused"})
public class FCMNotificationBody {
    public              String              title;
    public              String              body;
}
