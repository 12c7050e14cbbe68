/*
 * Handler with one overload per message type. Each subclass's processWith calls the overload for
 * its own class, so callers need no instanceof checks.
 */
package se.dravavia.dm80.callmanager.pncip.messages;

public interface MessageProcessor {

    void process(ControlMessage msg) throws InterruptedException;

    void process(AckMessage msg) throws InterruptedException;

    void process(ProgramMessage msg) throws InterruptedException;

    void process(AlarmMessage msg) throws InterruptedException;

    void process(LogMessage msg) throws InterruptedException;

    void process(HeartbeatMessage msg) throws InterruptedException;
}
