/*
 * Adapts the alarm handler interface to a CommonAlarmHandling instance. setup builds that handler
 * and prepares it with the incoming message and channels, and handleAlarm then runs it in
 * find-receiver-and-call-receiver mode. Both fields are set by setup, so setup must run before
 * handleAlarm.
 */
package se.dravavia.dm80.callmanager.everything;

import java.io.IOException;
import java.sql.SQLException;
import java.util.InvalidPropertiesFormatException;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.DefaultAsteriskServer;

import se.dravavia.dm80.callmanager.scaip.AlarmHandlingBehaviour;
import se.dravavia.dm80.common.AlarmHandlerInterface;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.GenericMessage;

public class CommonAlarmHandlerImpl implements AlarmHandlerInterface {
    /**
     * Stays null if setup was never called or the constructor threw; handleAlarm then fails and
     * returns false.
     */
    private CommonAlarmHandling commonAlarmHandler = null;
    private SttLogger logger = null;

    /**
     * Configuration, IO and SQL errors are logged and reported as false instead of being thrown.
     */
    public boolean setup(SttLogger logger, DbApi dbApi, DefaultAsteriskServer asteriskServer, GenericMessage incomingMessage, AsteriskChannel incomingChannel, AgiChannel currentAgiChannel, String incomingChannelName) {
        // Stays false when any caught exception skips the assignment below.
        boolean setupOk = false;
        this.logger = logger;
        try {
            commonAlarmHandler = new CommonAlarmHandling(logger, dbApi, asteriskServer, true);
            // Passes the handler's own managerConnection back into its setup, so the constructor
            // must have filled it first.
            setupOk = commonAlarmHandler.setup(incomingMessage, incomingChannel, currentAgiChannel, incomingChannelName, true, commonAlarmHandler.managerConnection);
            // Prints the result and the connection's string form with no separator between them.
            logger.debug("commonAlarmHandler.setup " + setupOk + commonAlarmHandler.managerConnection);
        } catch (InvalidPropertiesFormatException e) {
            logger.error(e.getMessage());
        } catch (IOException e) {
            logger.error(e.getMessage());
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
        return setupOk;
    }

    /**
     * Any exception from handling becomes false, including the one raised when setup never created
     * the handler.
     */
    public boolean handleAlarm() {
        // The initial true is overwritten on every path.
        boolean handled = true;
        AlarmHandlingBehaviour behaviour = new AlarmHandlingBehaviour();
        behaviour.setAlarmHandlingBehaviour(AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_AND_CALL_RECEIVER);
        try {
            handled = commonAlarmHandler.handleAlarm(behaviour);
        } catch (Exception e) {
            // logger is still null if setup was never called.
            if (logger != null) {
                logger.error("handleAlarm: " + e);
            }
            handled = false;
        }
        return handled;
    }

    /**
     * Always returns false; no teardown work is done here.
     */
    public boolean teardown() {
        return false;
    }
}
