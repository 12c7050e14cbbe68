/*
 * Routes one alarm call onward to an outgoing gateway line and supervises the call until it ends.
 * handleActionObject drives the sequence: it allocates a phone line through DbApi, looks up that
 * line's Asterisk channel name and builds the matching SlaveProtocol in getProtocolObject. It then
 * redirects the call through CommonAlarmHandling in dialDestination and, once linked, polls DTMF,
 * MeetMe and hangup events in handleCallInProgress before releasing the line. onManagerEvent runs
 * on whichever thread delivers manager events and fills the meetMeJoinEvents queue, which the call
 * loop drains. The managerConnection field is refreshed from CommonAlarmHandling at the start of
 * each handleActionObject and read later by getProtocolObject and cleanUp.
 */
package se.dravavia.dm80.callmanager.everything;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.HangupCause;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.event.DtmfEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.MeetMeJoinEvent;
import org.asteriskjava.manager.event.MeetMeLeaveEvent;

import se.dravavia.dm80.common.AsteriskConferenceFunctions;
import se.dravavia.dm80.common.PersistantQueueApi;
import se.dravavia.dm80.common.actions.ActionGateway;
import se.dravavia.dm80.common.actions.ActionGeneric;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.AlarmLog;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.messages.GenericMessage;
import se.dravavia.dm80.common.protocolencoders.AlarmTransferStatus;
import se.dravavia.dm80.common.protocolencoders.DisconnectCommandStatus;
import se.dravavia.dm80.common.protocolencoders.MeetmeHelper;
import se.dravavia.dm80.common.protocolencoders.SlaveProtocol;
import se.dravavia.dm80.common.protocolencoders.antenna.AntennaDatabaseApi;
import se.dravavia.dm80.common.protocolencoders.antenna.AntennaSlave;
import se.dravavia.dm80.common.protocolencoders.antenna.Call;
import se.dravavia.dm80.common.protocolencoders.antenna.DbWrapper;
import se.dravavia.dm80.common.protocolencoders.antenna.P100DatabaseApi;
import se.dravavia.dm80.common.protocolencoders.antenna.P100Slave;
import se.dravavia.dm80.common.protocolencoders.antenna.TTNewDatabaseApi;
import se.dravavia.dm80.common.protocolencoders.antenna.TTNewSlave;

/**
 * Gateway actionen...
 */
class Gateway implements ManagerEventListener {

    private SttLogger logger;
    /**
     * Overwritten from cah.managerConnection on every handleActionObject call. getProtocolObject
     * and cleanUp read this field rather than a parameter, so they depend on that assignment
     * having run first.
     */
    private ManagerConnection managerConnection; //Förs in i dialOut-arbetet

    /**
     * The join-event queue is created here, so onManagerEvent can append from the first event
     * onward.
     */
    Gateway(SttLogger sttLogger) {
        logger = sttLogger;
        initEventListener();
    }

    /**
     * Passed to StringConstructor in handleCallInProgress as the per-character receive timeout for
     * DTMF digits.
     */
    private int ANTENNA_DTMF_RECEIVE_CHAR_TIMEOUT_MS = 200;
    /**
     * Shared between the manager-event thread, which appends in onManagerEvent, and the call loop,
     * which removes in bothUsersJoined; both synchronize on the list itself.
     */
    private LinkedList<MeetMeJoinEvent> meetMeJoinEvents;

    private void initEventListener(){
        meetMeJoinEvents = new LinkedList<MeetMeJoinEvent>();
    }

    /**
     * Only MeetMeJoinEvent instances are queued; every other event type is ignored here. Leave and
     * DTMF events are fetched from CommonAlarmHandling instead.
     */
    public void onManagerEvent(ManagerEvent event)
    {
        if(event instanceof MeetMeJoinEvent)
        {
            if(meetMeJoinEvents != null){
                // Locks the same monitor as bothUsersJoined, so an add cannot interleave with the
                // remove on the other thread.
                synchronized (meetMeJoinEvents){
                    meetMeJoinEvents.add((MeetMeJoinEvent) event);
                }
            }
        }
    }

    //Gateway
    List<ActionGateway> getActionIdsInSteplist(List<ActionGeneric> stepList){
        // Returns the ActionGateway steps of the list in their original order; other action types
        // are skipped. A gateway step with a null or empty phone number is still added and only
        // causes an error log, so callers can receive actions that have no number to dial.
        List<ActionGateway> actionList = new LinkedList<>();
        for (int n = 0; n < stepList.size(); n++)
        {
            boolean numberMissing = false;
            ActionGeneric action = stepList.get(n);

            if ( action instanceof ActionGateway )
            {
                String number;
                number = ((ActionGateway) action).getPhoneNumber();
                actionList.add((ActionGateway)action);

                // Null and empty are both treated as a missing number; any other text, including
                // blanks, counts as present.
                if (number != null){
                    if (number.equalsIgnoreCase("")) { numberMissing = true; }
                }else{
                    numberMissing = true;
                }
                if (numberMissing){
                    logger.error("ERROR: Telefonnummer saknas i konfiguration f\ufffdr Gateway ("+action.getActionName()+")");
                }
            }
        }
        return actionList;
    }

    /**
     * allocateOutgoingPhoneline
     */
    private String allocateOutgoingPhoneline(int sequenceTimeout, DbApi dbApi, GenericMessage alarmMessage, boolean useInternalAlarmLog, AlarmLog internalAlarmLog)
    {
        // Returns the allocated line ID, or an empty string when no line is free or the database
        // call fails. handleActionObject treats the empty string as "no line" and skips dialing.
        String phoneLineID;
        // Deadline handed to the database for the allocation: corrected current time plus
        // sequenceTimeout plus a margin of 60. For example, a sequenceTimeout of 120 gives now +
        // 180.
        long allocationTimeoutSecs = dbApi.getCorrectedCurrentDateTimeLong() + sequenceTimeout + 60;

        try {
            phoneLineID = dbApi.allocateOutgoingPhoneLine(alarmMessage.getAlarmCode(), alarmMessage.getAlarmSerialNumber(), allocationTimeoutSecs);
        } catch (SQLException e) {
            logger.error("Gateway: allocateOutgoingPhoneline() fail: ",e);
            // An SQL failure is reported the same way as "all lines busy", and no alarm-log status
            // is registered in that case.
            return "";
        }

        if(useInternalAlarmLog)
        {
            String status = "";
            // The internal alarm log records either the allocated line ID or the text "All busy"
            // when the allocation came back empty.
            if (phoneLineID.equals("")){ status = "All busy"; }else{ status = phoneLineID; }
            try {
                internalAlarmLog.registerPhoneLineAllocationStatus(dbApi, status);
            } catch (SQLException e) {
                logger.error("Gateway: allocateOutgoingPhoneline() - internalAlarmLog call failed", e);
            }
        }
        return phoneLineID;
    }

    /**
     * An empty ID means nothing was allocated, so no database call is made. An SQL failure is only
     * logged, never thrown. On a linked call this method runs twice: once from cleanUp and once at
     * the end of handleActionObject.
     */
    public void deAllocateOutgoingPhoneline(String phonelineID, DbApi dbApi){
        try {
            if (phonelineID.equals("")==false){
                dbApi.deAllocatePhoneLine(phonelineID);
            }
        } catch (SQLException e) {
            logger.error("Gateway:deAllocateOutgoingPhoneline() - Failed to deallocate outgoing phoneline", e);
        }
    }

    /**
     * Redirects the incoming channel to the action's phone number through cah.dialOut_main on the
     * allocated outgoing line. Only REDIRECT_LINKED_OK passes through unchanged; every other
     * result from dialOut_main is reported as REDIRECT_FAILED. CALL_FAILED is returned only when
     * mc is null. An SQLException turns into REDIRECT_FAILED.
     */
    public CommonAlarmHandling.RedirectCallState dialDestination(ManagerConnection mc, CommonAlarmHandling cah, ActionGateway actionObj, GenericMessage alarmMessage, int sequenceTimeout, int currentProtocol, List<Integer> logList, PersistantQueueApi queueApi, DbApi dbApi, AsteriskChannel incomingChannel, boolean useInternalAlarmLog, AlarmLog internalAlarmLog, String outgoingPhonelineID)
    {
        try
        {
            if(mc!=null)
            {
                // An empty PT action ID is passed to dialOut_main on this path.
                String alarmReceiverPtActionId="";

                CommonAlarmHandling.RedirectCallState callState = cah.dialOut_main(  mc, incomingChannel,
                                                                            actionObj.getPhoneNumber(),
                                                                            logList, outgoingPhonelineID, alarmReceiverPtActionId,
                                                                            useInternalAlarmLog, internalAlarmLog, alarmMessage);
                if(callState==CommonAlarmHandling.RedirectCallState.REDIRECT_LINKED_OK)
                {
                    // The answered time is logged only for a linked call, and only when the
                    // internal alarm log is in use.
                    if(useInternalAlarmLog == true)
                    {
                        internalAlarmLog.registerAlarmAnsweredTime(dbApi);
                    }

                    return CommonAlarmHandling.RedirectCallState.REDIRECT_LINKED_OK;
                }
                else
                {
                    return CommonAlarmHandling.RedirectCallState.REDIRECT_FAILED;
                }
            }
        }
        catch(SQLException e)
        {
            logger.error("Gateway:dialDestination() failed.", e);
            return CommonAlarmHandling.RedirectCallState.REDIRECT_FAILED;
        }
        return CommonAlarmHandling.RedirectCallState.CALL_FAILED;
    }

    /**
     * handleActionObject
     */
    public CommonAlarmHandling.ResultHandleStepActions handleActionObject
                                        (   CommonAlarmHandling cah, ActionGateway actionObject,
                                            List<String> ptActionIds, GenericMessage alarmMessage,
                                            int sequenceTimeout, int incomingAlarmProtocolID, List<Integer> logList,
                                            PersistantQueueApi queueApi, DbApi dbApi,
                                            AsteriskChannel incomingChannel, String incomingChannelName,
                                            boolean useInternalAlarmLog, AlarmLog internalAlarmLog,
                                            boolean no_polarity_switch,
                                            int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs,
                                            long MAXSPEECHTIME_MINUTES) throws SQLException
    {
        // Must run before getProtocolObject and cleanUp, which read the field instead of taking
        // the connection as a parameter.
        managerConnection = cah.managerConnection;

        SlaveProtocol protocolObj = null;
        String outgoingPhonelineID="";
        String outgoingChannelName = "";

        //Default = Larm EJ klart. Om vi lyckas signalera klart - returnera som klar
        boolean alarmHandled = false;

        //Flagga som rundar av funktionen om man känner sig nöjd
        boolean errorOccurredExitFunction = false;


        logger.info("Gateway:");
        logger.info("Outgoing Phonenumber: " + actionObject.getPhoneNumber() );
        logger.info("Outgoing protocolID: "+actionObject.getProtocolID());

        // Both status objects are handed to the protocol slave, which updates them during the
        // call. handleCallInProgress reads them at the end to decide whether the alarm counts as
        // handled.
        AlarmTransferStatus alarmTransferStatus = new AlarmTransferStatus(logger);
        DisconnectCommandStatus disconnectCommandStatus = new DisconnectCommandStatus();

        //Allokera telefonlinje för utgående samtal
        outgoingPhonelineID = allocateOutgoingPhoneline(sequenceTimeout, dbApi, alarmMessage, useInternalAlarmLog, internalAlarmLog);
        // With no line there is nothing to release. The method still goes through
        // deAllocateOutgoingPhoneline, which ignores the empty ID, and through dialOut_cleanup
        // before returning ALARM_HANDLING_FAILED.
        if(outgoingPhonelineID.equals("")){
            logger.warn("Gateway:handleActionObject() - No outgoing phoneline available right now.");
            errorOccurredExitFunction = true;
        }

        //Hämta kanalnamnet för den korrekta telefonlinjen att lyssna efter
        if(errorOccurredExitFunction==false)
        {
            try {
                outgoingChannelName = dbApi.getAsteriskChannelName(outgoingPhonelineID);
            } catch (SQLException e) {
                // The line is released before rethrowing because the exception skips the release
                // at the end of this method.
                deAllocateOutgoingPhoneline(outgoingPhonelineID, dbApi);
                throw e;
            }
            // Any exception from getProtocolObject, such as an unsupported protocol ID, only sets
            // the exit flag. The line is then released by the normal end-of-method path.
            try{
                //Instantiera protokollobject
                protocolObj = getProtocolObject(actionObject, managerConnection, incomingChannelName, logger, no_polarity_switch, incomingChannel, incomingAlarmProtocolID, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs, outgoingPhonelineID, dbApi, outgoingChannelName, alarmTransferStatus, disconnectCommandStatus);
            }catch(Exception e){ //Kunde ej instantiera protokollobject
                logger.warn("Failed to find Outgoing protocol: " + e.getMessage());
                errorOccurredExitFunction = true;
            }
        }

        //Use Asteriskklassen för att koppla om en kanal
        if (errorOccurredExitFunction == false){
            logger.debug("dial out gateway");

            //Do this before the actual redirect command is sent to Asterisk
            cah.dialOut_init();
        }

        // Reaching this block means protocolObj was built and a line is held, because either
        // failure above sets the exit flag.
        if ( errorOccurredExitFunction == false)
        {
            CommonAlarmHandling.RedirectCallState callStatus
                            = dialDestination( managerConnection, cah, actionObject, alarmMessage, sequenceTimeout, incomingAlarmProtocolID, logList, queueApi, dbApi, incomingChannel, useInternalAlarmLog, internalAlarmLog, outgoingPhonelineID);

            // Only a linked call enters the supervision loop; any other redirect result counts as
            // a failed attempt.
            if ( callStatus == CommonAlarmHandling.RedirectCallState.REDIRECT_LINKED_OK )
            {
                try {
                    alarmHandled = handleCallInProgress(cah, incomingChannel, incomingChannelName, outgoingPhonelineID,
                            managerConnection, dbApi, protocolObj,
                            alarmMessage.getGeneralAlarmType(),
                            alarmMessage.getAlarmCode(),
                            no_polarity_switch, incomingAlarmProtocolID,
                            DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs,
                            outgoingChannelName, alarmTransferStatus,
                            MAXSPEECHTIME_MINUTES, disconnectCommandStatus);  //Antal minuter

                } catch (SQLException e) {
                    // An SQL failure during the call leaves alarmHandled false, so the step
                    // reports ALARM_HANDLING_FAILED.
                    logger.error("Gateway: handleCallInProgress failed",e);
                    errorOccurredExitFunction = true;
                }
            } else {
                logger.error("Gateway:handleActionObject() - failed to dial!");
                errorOccurredExitFunction = true;
                // protocolObj is non-null here, since the exit flag was still false when dialing
                // began.
                protocolObj.shutdown();

                try {
                    logger.info("Waiting 3 secs to allow Asterisk to hangup the outgoing line properly");
                    // The pause comes before the line is released at the end of the method, giving
                    // Asterisk time to hang up the outgoing channel first.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


        // Runs on every path except the SQLException rethrown while looking up the channel name,
        // including paths where dialOut_init was never called.
        deAllocateOutgoingPhoneline(outgoingPhonelineID, dbApi);
        cah.dialOut_cleanup(managerConnection);


        // The step result depends only on alarmHandled, which is set solely by
        // handleCallInProgress.
        if(alarmHandled == true)
        {
            return CommonAlarmHandling.ResultHandleStepActions.ALARM_HANDLED;
        }
        else
        {
            return CommonAlarmHandling.ResultHandleStepActions.ALARM_HANDLING_FAILED;
        }

    }



    /**
     * Skapar protokollobjektet för den utgående gateway-actionens protokoll.
     * @throws Exception om protokollet inte stöds
     */
    private SlaveProtocol getProtocolObject(ActionGateway obj, ManagerConnection mc, String alarmChannelName, SttLogger logger, boolean no_polarity_switch, AsteriskChannel alarmChannel, int alarmChannelProtocolID, int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs, String outgoingPhonelineID, DbApi dbApi, String outgoingChannelName, AlarmTransferStatus alarmTransferStatus, DisconnectCommandStatus disconnectCommandStatus) throws Exception
    {
        // Selects the slave by the outgoing action's protocol ID: 2 gives AntennaSlave, 3 gives
        // P100Slave and 8 gives TTNewSlave. IDs 1 and 4 and any other value throw. Each supported
        // case first initialises a Call with the managerConnection field and both channel names,
        // then wraps dbApi in the protocol's own DbWrapper.
        logger.debug("getProtocolObject............................. " + obj.getProtocolID());
        //Instantiera rätt protokollobject
        switch (obj.getProtocolID())
        {
            case 1:
                throw new Exception("Stt Protocol not supported");
            case 4:
                throw new Exception("Ipacs Protocol not supported");
            case 2:
                logger.info("Outgoing protocol: Antenna " + alarmChannelName);
                Call call = new Call();
                call.init(managerConnection, logger, outgoingChannelName, alarmChannelName, dbApi);
                DbWrapper dbWrapper = new AntennaDatabaseApi(dbApi);
                // The Antenna and P100 slaves receive the incoming alarm protocol ID, while the
                // TTNew case below passes the outgoing action's protocol ID in that position.
                return new AntennaSlave(managerConnection, dbWrapper, alarmChannelName, logger, call, no_polarity_switch, alarmChannel, alarmChannelProtocolID, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs, alarmTransferStatus, disconnectCommandStatus);
            case 3:
            {
                logger.debug("P100Protocol.PROTOCOL_ID_Tx4 before new call");
                Call asteriskCall = new Call();
                logger.debug("P100Protocol.PROTOCOL_ID_Tx4 before call.init");
                asteriskCall.init(managerConnection, logger, outgoingChannelName, alarmChannelName, dbApi);
                logger.debug("P100Protocol.PROTOCOL_ID_Tx4 after call.init");
                DbWrapper dbWrapper_p100 = new P100DatabaseApi(dbApi);
                return new P100Slave(managerConnection, dbWrapper_p100, alarmChannelName, logger, asteriskCall, no_polarity_switch, alarmChannel, alarmChannelProtocolID, DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs, alarmTransferStatus, disconnectCommandStatus);
            }
            case 8:
            {
                logger.debug("TTNewProtocol.PROTOCOL_ID_Tx4 before new call");
                Call asteriskCall = new Call();
                logger.debug("TTNewProtocol.PROTOCOL_ID_Tx4 before call.init");
                asteriskCall.init(managerConnection, logger, outgoingChannelName, alarmChannelName, dbApi);
                logger.debug("TTNewProtocol.PROTOCOL_ID_Tx4 after call.init");
                DbWrapper dbWrapper_ttnew = new TTNewDatabaseApi(dbApi);
                return new TTNewSlave(managerConnection, dbWrapper_ttnew, alarmChannelName, logger, asteriskCall, no_polarity_switch, alarmChannel, obj.getProtocolID(), DTMF_lengthOfDTMFTone, DTMF_timeBetweenTonesInMs, alarmTransferStatus, disconnectCommandStatus);
            }

            default:
                throw new Exception("Unknown protocolID (" + obj.getProtocolID() + "), Protocol not supported");

        }
    }

    /**
     * Join flags for the current call, keyed by MeetMe user number. They accumulate across polls
     * because bothUsersJoined only reads one event at a time.
     */
    private class JoinedUsers{
        public boolean user1Joined = false;
        public boolean user2Joined = false;
        public JoinedUsers(){

        }
    }

    /**
     * Consumes at most one queued join event per call, taken from the head of the queue. An event
     * for another conference is removed and dropped. It returns true only on a poll that dequeues
     * a matching event while user 2 is marked joined. Example: join events for users 1 and then 2
     * make the first poll return false and the second return true; later polls with an empty queue
     * return false again.
     */
    private boolean bothUsersJoined(String meetmeRoomName, int meetmeJoinTimeoutSecs, JoinedUsers usersjoined){
        synchronized (meetMeJoinEvents){
            if(meetMeJoinEvents.size()>0){
                MeetMeJoinEvent newEvent = meetMeJoinEvents.remove();
                if(newEvent.getMeetMe().equals(meetmeRoomName)){
                    int userNum = newEvent.getUserNum();
                    if(userNum==1)
                        usersjoined.user1Joined = true;

                    if(userNum==2)
                        usersjoined.user2Joined = true;


                    if(usersjoined.user2Joined){
                        logger.debug("Both users arrived in meetme!");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Hanterar ett uppkopplat samtal tills det avslutas.
     * @return true om larmet överförts till mottagaren (och, vid inkommande kanal, disconnect-kommandot utförts)
     */
    private boolean handleCallInProgress(
            CommonAlarmHandling cah, AsteriskChannel incomingChannel,
            String incomingChannelName, String outgoingPhonelineID, ManagerConnection managerConnection,
            DbApi dbApi, SlaveProtocol protocolObj, int generalAlarmType,
            String alarmCode, boolean no_polarity_switch, int incomingProtocolID,
            int DTMF_lengthOfDTMFTone, int DTMF_timeBetweenTonesInMs,
            String outgoingChannelName, AlarmTransferStatus alarmTransferStatus,
            long MAXSPEECHTIME_MINUTES, DisconnectCommandStatus disconnectCommandStatus
                            ) throws SQLException
    {
        // Two-level state loop. The inner loop supervises the linked call and sets a terminal
        // state; the next pass of the outer loop reaches that state's case and ends. Success is
        // decided afterwards from the transfer and disconnect status objects.
        CommonAlarmHandling.RedirectCallState callState = CommonAlarmHandling.RedirectCallState.REDIRECT_LINKED_OK;
        String hangupReason;
        Date callStopDateTime = null;
        // Used only to log the call length after cleanup.
        Date callStartDateTime = new Date();
        boolean callSuccess = false;
        boolean linkedCallInProgress = true;
        boolean isAlarmDetailsSentToReceiver = false;
        HangupCause incomingChannelHangupCause=null;

        //Abstraktion av detta för oberoende av nya protokollen
        StringConstructor stringConstructor = new StringConstructor(logger, ANTENNA_DTMF_RECEIVE_CHAR_TIMEOUT_MS);
        String receivedDtmfString;

        //Join variabler
        int MEETME_JOIN_TIMEOUT_SECS = 30;
        String meetmeRoomName = "";

        // The conference is named after the incoming channel. A null or empty incoming name falls
        // back to the outgoing channel before conversion through MeetmeHelper.
        meetmeRoomName = incomingChannelName;
        if(incomingChannelName==null){
            meetmeRoomName = outgoingChannelName;
        }else if(incomingChannelName.equals("")){
            meetmeRoomName = outgoingChannelName;
        }
        meetmeRoomName = MeetmeHelper.makeMeetmeConfNameFromChannelName(meetmeRoomName);
        JoinedUsers joinedUsers = new JoinedUsers();
        boolean bothUsersArrivedInMeetme = false;
        // Stays -1 until both users have been seen joining the conference.
        int CarelineMeetmeUserNumber = -1;

        //Should not be possible to use this object between different calls, so we focus on one call only here
        while(linkedCallInProgress)
        {
            switch(callState)
            {
                case REDIRECT_LINKED_OK:
                    boolean continueCall = true;

                    //Nuvarande tid + MAXSPEECHTIME_MINUTES
                    long maxSpeechTimeMillis = System.currentTimeMillis()+(MAXSPEECHTIME_MINUTES*60L*1000L);
                    while(continueCall == true)
                    {

                        //Kolla om båda meetme-användarna har kommit med i konferensen...
                        bothUsersArrivedInMeetme = bothUsersJoined(meetmeRoomName, MEETME_JOIN_TIMEOUT_SECS, joinedUsers);
                        if(bothUsersArrivedInMeetme == true){

                            //Bestäm vilket nummer carelinen har i konferensen
                            CarelineMeetmeUserNumber = getCarelinePhoneMeetmeUserNumber(joinedUsers);
                            // Can fire more than once in a call, because bothUsersJoined returns
                            // true for each further matching join event that arrives after user 2
                            // is marked.
                            protocolObj.afterCallIsUpAndBridgedDo(CarelineMeetmeUserNumber);
                        }

                        //Fetch next dtmf-event in FIFO order from the CommonAlarmHandling asterisk event listener thread:
                        DtmfEvent d = cah.getDtmfEvent();
                        if(d!=null)
                        {
                            logger.debug("Digit received at system-millis="+System.currentTimeMillis()+": "+d.getDigit());

                            //Process received char
                            stringConstructor.processNewChar(d.getDigit());
                        }

                        //If a string was received, print it out
                        receivedDtmfString = stringConstructor.getStringReceived();
                        if( !receivedDtmfString.equals(""))
                        {
                            logger.debug("Tog emot: "+receivedDtmfString);
                        }



                        //Handle received data
                        try{
                            //Handle the string received and check for known events
                            protocolObj.handleProtocolData(receivedDtmfString, generalAlarmType, alarmCode);
                        }catch(Exception e){
                            // A protocol error is logged and the loop continues; it does not end
                            // the call.
                            logger.error("Protokollobjectet kunde inte hantera emottagna str\ufffdngen pga: ", e);
                        }

                        //Meetme - if carepig or PT hangup
                        if(continueCall==true)
                        {
                            // A leave from either the incoming or the outgoing conference ends the
                            // call as REMOTE_CHANNEL_HUNGUP, whichever side left. Leave events for
                            // any other conference are consumed and ignored.
                            MeetMeLeaveEvent newEvent = cah.getMeetMeLeaveEvent();
                            if(newEvent!=null)
                            {
                                String conferenceName		 = newEvent.getMeetMe();
                                newEvent.getChannel();

                                boolean incomingAlarmLeftConference = conferenceName.equalsIgnoreCase(MeetmeHelper.makeMeetmeConfNameFromChannelName(incomingChannelName));
                                boolean remotePartyLeftConference = conferenceName.equalsIgnoreCase(MeetmeHelper.makeMeetmeConfNameFromChannelName(outgoingChannelName));

                                if(incomingAlarmLeftConference || remotePartyLeftConference)
                                {
                                    hangupReason = "Any channel involved has left the conference (hung up), breaking call.";
                                    logger.info(hangupReason);
                                    continueCall = false;
                                    callState = CommonAlarmHandling.RedirectCallState.REMOTE_CHANNEL_HUNGUP;
                                }

                            }
                        }

                        //Kolla om TT hangupat under samtalets gång.
                        if(continueCall==true && incomingChannel!=null)
                        {
                            // A non-null hangup cause is taken as the incoming channel having hung
                            // up. The conference named after that channel is then emptied so the
                            // other party is dropped too.
                            incomingChannelHangupCause = incomingChannel.getHangupCause();
                            if(incomingChannelHangupCause != null)
                            {
                                hangupReason = "TT hung up, aborting callhandling.";
                                logger.info(hangupReason);

                                //Bryt konferensen genom kicka alla
                                String meetmeConf = MeetmeHelper.makeMeetmeConfNameFromChannelName(incomingChannelName);
                                AsteriskConferenceFunctions.kickAllUsersFromConference(managerConnection, meetmeConf,logger);

                                callState = CommonAlarmHandling.RedirectCallState.INCOMING_CHANNEL_HUNGUP;
                                continueCall = false;
                            }
                        }


                        // Checked even when an earlier check already stopped the call. If both
                        // happen in the same pass, MAX_SPEECH_TIME_REACHED wins because it is
                        // assigned last.
                        if(System.currentTimeMillis() > maxSpeechTimeMillis)
                        {
                            hangupReason = "MAXSPEECHTIME reached, ending call automatically!";
                            logger.info(hangupReason);

                            //Bryt konferensen genom kicka alla
                            String meetmeConf = meetmeRoomName;
                            AsteriskConferenceFunctions.kickAllUsersFromConference(managerConnection, meetmeConf,logger);

                            continueCall = false;
                            callState = CommonAlarmHandling.RedirectCallState.MAX_SPEECH_TIME_REACHED;
                        }


                        if( continueCall == true ) //Extra skydd och systemvänlighet
                        {
                            try {
                                // A 1 ms pause between polls, skipped on the pass that ends the
                                // call.
                                Thread.sleep(1);
                            } catch (InterruptedException e) { }
                        }
                    }
                    break;
                // This state and the two hangup states below are the only terminal states the
                // inner loop sets, and each one ends the outer loop.
                case MAX_SPEECH_TIME_REACHED:
                    logger.info("MAX_SPEECH_TIME_REACHED");
                    linkedCallInProgress = false;
                    break;
                case INCOMING_CHANNEL_HUNGUP:
                    logger.info("INCOMING_CHANNEL_HUNGUP");
                    linkedCallInProgress = false;
                    break;
                case REMOTE_CHANNEL_HUNGUP:
                    logger.info("REMOTE_CHANNEL_HUNGUP");
                    linkedCallInProgress = false;
                    break;
                // This method only ever assigns REDIRECT_LINKED_OK or the three states above, so
                // these logging-only cases are not reached here. If one were, linkedCallInProgress
                // would stay true and the outer loop would keep repeating.
                case ANSWER_BY_DTMF:
                    logger.warn("Unhandled case ANSWER_BY_DTMF");
                    break;
                case ASTERISK_REDIRECTING_CALL:
                    logger.warn("Unhandled case ASTERISK_REDIRECTING_CALL");
                    break;
                case CALL_FAILED:
                    logger.error("Could not make outgoing phonecall. Faulty configuration of asterisk?");
                    linkedCallInProgress = false;
                    break;
                case PT_OFFLINE_TOO_LONG_DURING_CALL:
                    logger.warn("Unhandled case PT_OFFLINE_TOO_LONG_DURING_CALL");
                    break;
                case REDIRECT_FAILED:
                    logger.warn("Unhandled case REDIRECT_FAILED");
                    break;
                case REDIRECT_TIMEOUT:
                    logger.warn("Unhandled case REDIRECT_TIMEOUT");
                    break;
                default:
                    logger.warn("Unhandled case default");
                    break;
            }
        }


        //At this point the call is considered finished; clean up.

        logger.info("gateway cleanup - ending");

        //Bryt konferensen genom kicka alla
        AsteriskConferenceFunctions.kickAllUsersFromConference(managerConnection, meetmeRoomName, logger);

        // Releases the line, shuts down the protocol and ends the dial-out supervision.
        // handleActionObject then releases the line and calls dialOut_cleanup again after this
        // method returns.
        cleanUp(dbApi, outgoingPhonelineID, protocolObj, cah);
        // Clears only this method's parameter, which shadows the field; the managerConnection
        // field keeps its value.
        managerConnection = null;

        callStopDateTime = new Date();
        if(callStartDateTime != null && callStopDateTime != null)
        {
            // Integer division truncates. For example, 65400 ms is logged as 65 seconds.
            long msDiff = callStopDateTime.getTime() - callStartDateTime.getTime();
            logger.info("Samtalsl\ufffdngd: " + (msDiff/1000) +" sekunder");
        }
        incomingChannelHangupCause=null;

        // Success does not depend on which hangup ended the call, only on the two status objects
        // the protocol slave updated. With an incoming channel, both the transfer and the
        // disconnect command must be confirmed; without one, the transfer alone is enough.
        if(incomingChannel != null)
        {
            /*
             * Case found with CARESMS where the Disconnect command is not even sent to the receiver AND the
             * incoming alarm call is not manually hung up over Telnet hangup command before the hangup phrase is received.
             * We do need to verify that both conditions have been fulfilled before allowing the incoming alarm call to be
             * cleared and moved to a successful state.
             */
            if(alarmTransferStatus.isSentToReceiver()==true && disconnectCommandStatus.isExecuted()==true)
            {
                callSuccess = true;
            }
        }
        else
        {
            //This is for CARESMS
            if(alarmTransferStatus.isSentToReceiver()==true)
            {
                callSuccess = true;
            }
        }

        return callSuccess;
    }

    /** carepighandling:
     * pt meetme user = 1 (first participant)
     * carepig meetme user = 2 (2:nd participant)
     */
    private int getCarelinePhoneMeetmeUserNumber(JoinedUsers joinedUsers) {
        // Gives 2 only when both users have joined and 1 in every other case, including when
        // neither has. Called after bothUsersJoined returns true, which requires user 2, so the
        // answer is 2 if user 1 was seen first and 1 otherwise.
        int carelineMeetmeUserNum = 1;

        if(joinedUsers.user1Joined==true && joinedUsers.user2Joined==true)
            carelineMeetmeUserNum = 2;

        if(joinedUsers.user1Joined==false && joinedUsers.user2Joined==true)
            carelineMeetmeUserNum = 1;

        if(joinedUsers.user1Joined==true && joinedUsers.user2Joined==false)
            carelineMeetmeUserNum = 1;

        return carelineMeetmeUserNum;
    }

    /**
     * Tolerates a null protocolObj or cah. dialOut_cleanup is passed the managerConnection field,
     * not the value handleCallInProgress was given.
     */
    private void cleanUp(DbApi dbApi, String outgoingPhonelineID, SlaveProtocol protocolObj, CommonAlarmHandling cah)
    {
        //DE ALLOCATE THE USED PHONELINE (OUTGOING)
        deAllocateOutgoingPhoneline(outgoingPhonelineID, dbApi);

        //Stoppa protokollens inneboende arbete
        if (protocolObj != null){
            protocolObj.shutdown();
        }

        //Stoppa call-handlings oversight-tråd
        if (cah != null){
            cah.dialOut_cleanup(managerConnection);
        }

    }

}
