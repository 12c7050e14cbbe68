/*
 * Connects a SCAIP alarm call arriving over AGI to the shared CommonAlarmHandling engine. The
 * constructor resolves the incoming Asterisk channel and creates the engine. makeAlarmMessage
 * decodes the SCAIP message. setup prepares the engine and records the outcome in setupOk.
 * handleAlarm runs the engine only if that recorded setup succeeded, then empties the MeetMe
 * conference. Callers must therefore call setup before handleAlarm. Without it, setupOk stays
 * false and no alarm is handled.
 */
package se.dravavia.dm80.callmanager.scaip;

import java.io.IOException;
import java.sql.SQLException;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.CommandAction;

import se.dravavia.dm80.callmanager.everything.AsteriskAnalogChannel;
import se.dravavia.dm80.callmanager.everything.CommonAlarmHandling;
import se.dravavia.dm80.callmanager.everything.CommonAlarmHandlingListener;
import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.decoders.ScaipDecoder;
import se.dravavia.dm80.common.decoders.scaip.ScaipMessage;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.messages.MessageException;

public class BridgeToCommonAlarmHandler {

    private SttLogger logger;
    /**
     * Written by setup and read by handleAlarm. It stays false until setup succeeds, so skipping
     * setup makes handleAlarm log an error and return false.
     */
    boolean setupOk;
    CommonAlarmHandling commonAlarmHandler;
    DbApi dbApi;
    /**
     * Used both as the conference passed to the engine in setup and as the conference emptied
     * after handling. An empty value makes setup fail.
     */
    String meetmeconferencename;
    DefaultAsteriskServer asteriskServer;
    private AsteriskChannel incomingChannel;
    private String incomingIpPort;

    /*
     * Initialize any class wide stuff
     */
    public BridgeToCommonAlarmHandler(SttLogger logger, DbApi dbApi, DefaultAsteriskServer asteriskServer, AgiChannel agiChannel, String meetmeConferenceName, String incomingIpPort, int scaipAgainstPNC) throws IOException, SQLException {


        this.logger = logger;
        this.setupOk = false;
        this.dbApi = dbApi;
        this.meetmeconferencename = meetmeConferenceName; // Our fixed voice conference channel
        this.asteriskServer = asteriskServer;
        this.incomingIpPort = incomingIpPort;

        String incomingChannelName = agiChannel.getName();
        // The engine is created once per bridge instance and reused across setup, the resource
        // checks and handleAlarm.
        commonAlarmHandler = new CommonAlarmHandling(logger, dbApi,asteriskServer,true);
        // Looks up the live channel object by the AGI channel's name, so the engine can work on
        // the same call that triggered the script.
        incomingChannel = AsteriskAnalogChannel.getChannelFromAsteriskServer(incomingChannelName,asteriskServer,logger);

    }

    /*
     * Converts a SCAIP message to a common alarm message
     */
    public GenericMessage makeAlarmMessage(AgiRequest agiRequest, ScaipMessage msg, int languageId, AlarmHandlingBehaviour serverBehaviour) {

        // Decode it
        GenericMessage alarmMessage = null;

        // Translate the server alarm mode to the CommonAlarmHandling style mode
        int mode = 0; // Default mode

        this.logger.debug("Bridge.makeAlarmMessage: ref="+msg.reference+", dty="+msg.deviceType+", cid="+msg.controllerID);
        AlarmHandlingBehaviour.AlarmHandlingBehaviourMode alarmHandlingMode = serverBehaviour.getAlarmHandlingBehaviour();
        if (alarmHandlingMode.equals(AlarmHandlingBehaviour.AlarmHandlingBehaviourMode.FIND_RECEIVER_AND_CALL_RECEIVER_AND_MOBILE_CALLBACK)) mode=1;
        this.logger.debug("MODE: "+mode+" "+serverBehaviour.getAlarmHandlingBehaviour());

        try {
            alarmMessage = ScaipDecoder.decodeAlarmMessage(logger, msg, languageId,  dbApi,mode);
            // Copies the decoded voice mode back onto the SCAIP message, so later response
            // building sees whether the alarm carries voice.
            msg.isVoice = alarmMessage.getVoiceMode();
        } catch (SQLException e) {
            this.logger.warn("SQL exception while decoding alarm message", e);
        } catch (SttException e) {
            this.logger.warn("STT exception while decoding alarm message", e);
        } catch (MessageException e) {
            this.logger.warn("Message exception while  decoding alarm message", e);
        }
        // Null when any of the three decode exceptions was caught. Callers must check for null
        // before passing the result to setup.
        return alarmMessage;

    }

    /*
      * Setup for handling an alarm.
      *
      * Returns true on OK and false otherwise!
      *
      */
    public boolean setup(GenericMessage alarmMessage,AgiChannel agiChannel) throws SQLException {

        // The engine's verdict is stored first. A missing conference name then overrides it, so an
        // empty name always yields false even if the engine accepted the alarm.
        setupOk = commonAlarmHandler.setup(alarmMessage,incomingChannel,agiChannel,meetmeconferencename,true);
        if (meetmeconferencename.equals("")) {
            logger.warn("No meetme conference available");
            setupOk = false;
        }
        return setupOk;
    }

    public boolean resourcesAvailableToHandleAlarm()
    {

        // The result comes straight from the engine's step-wise online check. resourcesAvailable
        // below returns the same call.
        boolean result = commonAlarmHandler.checkForPTOnlineInSteps();
        return result;
    }

    /**
     * Start handling alarm
     *
     * @return true if the alarm was handled successfully
     */
    public boolean handleAlarm(AgiRequest agiRequest, AgiChannel agiChannel, DefaultAsteriskServer asteriskServer, GenericMessage alarmMessage,
            CommonAlarmHandlingListener listener, AlarmHandlingBehaviour serverBehaviour)
    {
        boolean larmAlarmHandledSuccessfully = false;

        try {

            // The listener is attached before the setupOk check, so it is registered even when
            // handling is skipped.
            commonAlarmHandler.setEventListener(listener);

            if (setupOk) {

                larmAlarmHandledSuccessfully = commonAlarmHandler.handleAlarm(serverBehaviour);

            } else {
                logger.error("Setup() misslyckades, eller ej k\ufffdrd.");
            }

            // The conference is emptied whether or not handling ran or succeeded. Only an
            // exception thrown earlier in the try block skips it.
            ManagerConnection managerConnection = asteriskServer.getManagerConnection();
            // Lift out all users
            kickAllUsersFromConference(managerConnection, this.meetmeconferencename, logger);

        }
        catch (Exception e) {
            logger.error(e.getMessage());
            e.printStackTrace();
        }


        return larmAlarmHandledSuccessfully;
    }

    /*
     * Kicks all users out of the given MeetMe conference
     */
    private void kickAllUsersFromConference(ManagerConnection managerConnection, String incomingChannelName, SttLogger logger)
    {
        logger.info("Kicking all users from conference");
        // The parameter receives the conference name from handleAlarm. It is placed into the
        // Asterisk CLI command "MeetMe kick <name> all".
        CommandAction ca = new CommandAction("MeetMe kick "+incomingChannelName+" all");
        try {
            // Waits up to 10000 ms for the manager response. Each failure is only logged, so the
            // caller continues regardless.
            managerConnection.sendAction(ca, 10000L);
        } catch (TimeoutException te) {
            logger.error("Timeout exception, command failed because: "+te.getMessage());
        } catch (IOException ie) {
            logger.error("IOException exception, command failed because: "+ie.getMessage());
        } catch (IllegalStateException is) {
            logger.error("IllegalStateException because: "+is.getMessage());
        } catch (IllegalArgumentException iae) {
            logger.error("IllegalArgumentException because: "+iae.getMessage());
        }

    }

    public boolean resourcesAvailable()
    {
        return commonAlarmHandler.checkForPTOnlineInSteps();
    }

}
